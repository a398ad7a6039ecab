/*
 * An AMF0 object of named values kept in insertion order. serialize writes the marker, then each
 * name and value, then the empty name and end marker 9 that AMFData.readEntries stops at.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * AMF0 object: named values in the order they were put
 */
public class AMFDataObj extends AMFData
{
	protected Map<String, AMFData> entries = new LinkedHashMap<String, AMFData>();

	public void put(String name, AMFData value)
	{
		entries.put(name, value);
	}

	public int getType()
	{
		return 3;
	}

	public Object getValue()
	{
		return entries;
	}

	void serialize(DataOutputStream out) throws IOException
	{
		out.writeByte(getType());
		// The ECMA array subclass reports type 8, so it also gets an entry count.
		if (getType() == 8)
			out.writeInt(entries.size());
		for (Map.Entry<String, AMFData> entry : entries.entrySet())
		{
			writeString(out, entry.getKey());
			entry.getValue().serialize(out);
		}
		out.writeShort(0);
		out.writeByte(9);
	}
}
