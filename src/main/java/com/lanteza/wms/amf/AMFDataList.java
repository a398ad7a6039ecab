package com.lanteza.wms.amf;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * the AMF0 values of one message, one after another
 */
public class AMFDataList extends AMFDataArray
{
	public AMFDataList()
	{
	}

	public AMFDataList(byte[] data, int offset, int length)
	{
		ByteBuffer in = ByteBuffer.wrap(data, offset, length);
		try
		{
			while (in.hasRemaining())
				add(parse(in));
		}
		catch (RuntimeException e)
		{
			// a value cut short or of a kind not read ends the list
		}
	}

	public void set(int index, AMFData item)
	{
		items.set(index, item);
	}

	public AMFData remove(int index)
	{
		return items.remove(index);
	}

	public String getString(int index)
	{
		Object value = get(index).getValue();
		return value instanceof String ? (String)value : null;
	}

	public byte[] serialize(AMFDataContextSerialize context, byte[] header)
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try
		{
			if (header != null)
				out.write(header);
			for (AMFData item : items)
				item.serialize(out);
		}
		catch (IOException e)
		{
			// a byte array stream throws none
		}
		return bytes.toByteArray();
	}
}
