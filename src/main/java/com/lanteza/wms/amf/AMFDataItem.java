/*
 * Holds one scalar AMF0 value, with its marker as the type. Each constructor fixes the type, and
 * the no-argument constructor gives null (5). serialize writes the marker and payload that
 * AMFData.parse reads back.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * a single AMF0 value: null, number, boolean, string, date, or bytes (an AMF3 byte array)
 */
public class AMFDataItem extends AMFData
{
	private int type = 5;
	private Object value = null;

	public AMFDataItem()
	{
	}

	public AMFDataItem(double value)
	{
		this.type = 0;
		this.value = value;
	}

	public AMFDataItem(boolean value)
	{
		this.type = 1;
		this.value = value;
	}

	public AMFDataItem(String value)
	{
		this.type = 2;
		this.value = value;
	}

	public AMFDataItem(Date value)
	{
		this.type = 11;
		this.value = value;
	}

	public AMFDataItem(byte[] value)
	{
		this.type = 17;
		this.value = value;
	}

	public int getType()
	{
		return type;
	}

	public Object getValue()
	{
		return value;
	}

	void serialize(DataOutputStream out) throws IOException
	{
		switch (type)
		{
			case 0:
				out.writeByte(0);
				out.writeDouble((Double)value);
				break;
			case 1:
				out.writeByte(1);
				out.writeBoolean((Boolean)value);
				break;
			case 2:
				byte[] text = ((String)value).getBytes(StandardCharsets.UTF_8);
				// A string over 65535 UTF-8 bytes no longer fits a 2-byte length, so it goes out
				// as a long string (marker 12) with a 4-byte length.
				if (text.length > 0xFFFF)
				{
					out.writeByte(12);
					out.writeInt(text.length);
				}
				else
				{
					out.writeByte(2);
					out.writeShort(text.length);
				}
				out.write(text);
				break;
			case 11:
				out.writeByte(11);
				out.writeDouble(((Date)value).getTime());
				out.writeShort(0);
				break;
			case 17:
				byte[] bytes = (byte[])value;
				out.writeByte(17);
				out.writeByte(12);
				// The AMF3 byte-array header is the length shifted left with the low bit set to
				// mark an inline value, so 5 bytes give a U29 of 11.
				writeU29(out, (bytes.length << 1) | 1);
				out.write(bytes);
				break;
			default:
				out.writeByte(5);
		}
	}
}
