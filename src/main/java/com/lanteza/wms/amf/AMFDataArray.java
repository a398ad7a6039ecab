/*
 * An AMF0 strict array: an ordered list written as marker 10, a 4-byte count, then each item in
 * turn. AMFDataList extends it to hold the values of one message.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * AMF0 strict array
 */
public class AMFDataArray extends AMFData
{
	protected List<AMFData> items = new ArrayList<AMFData>();

	public void add(AMFData item)
	{
		items.add(item);
	}

	public AMFData get(int index)
	{
		return items.get(index);
	}

	public int size()
	{
		return items.size();
	}

	public int getType()
	{
		return 10;
	}

	public Object getValue()
	{
		return items;
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(10);
		out.writeInt(items.size());
		for (AMFData item : items)
			item.serialize(out);
	}
}
