/*
 * Base of the AMF0 value tree: parse reads one value by its marker byte and recurses into objects
 * and arrays, and each subclass writes itself back with serialize. The string and U29 helpers are
 * shared by both the reading and the writing side.
 */
package com.lanteza.wms.amf;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * one AMF0 value; getType gives its AMF0 marker (2 a string, 8 a mixed array)
 */
public abstract class AMFData
{
	public static final int DATA_TYPE_STRING = 2;

	public abstract int getType();

	public abstract Object getValue();

	abstract void serialize(DataOutputStream out) throws IOException;

	public static AMFDataContextSerialize createContextSerialize(int objectEncoding)
	{
		AMFDataContextSerialize context = new AMFDataContextSerialize();
		context.setTargetEncoding(objectEncoding);
		return context;
	}

	/**
	 * Leaves the buffer just past the value; null and undefined (5 and 6) both become an empty
	 * item, and unhandled markers throw.
	 */
	static AMFData parse(ByteBuffer in)
	{
		int marker = in.get() & 0xFF;
		switch (marker)
		{
			case 0:
				return new AMFDataItem(in.getDouble());
			case 1:
				return new AMFDataItem(in.get() != 0);
			case 2:
				return new AMFDataItem(readString(in, in.getShort() & 0xFFFF));
			case 3:
				return readEntries(new AMFDataObj(), in);
			case 5:
			case 6:
				return new AMFDataItem();
			case 8:
				in.getInt(); // the count is only a hint: the entries end with the end marker
				return readEntries(new AMFDataMixedArray(), in);
			case 10:
				AMFDataArray array = new AMFDataArray();
				for (int count = in.getInt(); count > 0; count--)
					array.add(parse(in));
				return array;
			case 11:
				Date date = new Date((long)in.getDouble());
				in.getShort(); // time zone, unused
				return new AMFDataItem(date);
			case 12:
				return new AMFDataItem(readString(in, in.getInt()));
			case 17:
				// switch to AMF3: only its byte array is read
				if (in.get() == 12)
				{
					// The U29 header holds the length shifted left by one above an inline flag
					// bit, so a header of 0x0B gives 5 bytes.
					byte[] bytes = new byte[readU29(in) >> 1];
					in.get(bytes);
					return new AMFDataItem(bytes);
				}
				break;
		}
		throw new IllegalArgumentException("AMF0 marker not read: " + marker);
	}

	static String readString(ByteBuffer in, int length)
	{
		byte[] bytes = new byte[length];
		in.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	static void writeString(DataOutputStream out, String value) throws IOException
	{
		byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
		out.writeShort(bytes.length);
		out.write(bytes);
	}

	static AMFDataObj readEntries(AMFDataObj obj, ByteBuffer in)
	{
		while (true)
		{
			String name = readString(in, in.getShort() & 0xFFFF);
			// The end marker 9 is only peeked until it is confirmed, so an entry with an empty
			// name still parses.
			if (name.length() == 0 && in.get(in.position()) == 9)
			{
				in.get();
				return obj;
			}
			obj.put(name, parse(in));
		}
	}

	static int readU29(ByteBuffer in)
	{
		int value = 0;
		// Reads up to three 7-bit groups, each with a continuation bit, then a full fourth byte;
		// for example, 0x81 0x00 reads as 128.
		for (int i = 0; i < 3; i++)
		{
			int b = in.get() & 0xFF;
			value = (value << 7) | (b & 0x7F);
			if (b < 0x80)
				return value;
		}
		return (value << 8) | (in.get() & 0xFF);
	}

	static void writeU29(DataOutputStream out, int value) throws IOException
	{
		// Values over 21 bits take the 4-byte form, while smaller ones write only the groups they
		// need; for example, 300 writes 0x82 0x2C.
		if (value > 0x1FFFFF)
		{
			out.writeByte(0x80 | (value >> 22) & 0x7F);
			out.writeByte(0x80 | (value >> 15) & 0x7F);
			out.writeByte(0x80 | (value >> 8) & 0x7F);
			out.writeByte(value);
			return;
		}
		for (int shift = 14; shift > 0; shift -= 7)
		{
			if ((value >> shift) != 0)
				out.writeByte(0x80 | (value >> shift) & 0x7F);
		}
		out.writeByte(value & 0x7F);
	}
}
