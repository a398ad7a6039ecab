/*
 * Reads and writes unsigned big-endian integers of a chosen byte width inside a byte array.
 */
package com.lanteza.util;

/**
 * big-endian numbers of 1 to 8 bytes at an offset of a byte array
 */
public class BufferUtils
{
	public static void longToByteArray(long value, byte[] buffer, int offset, int size)
	{
		// The loop fills from the last byte backward, so bits above size*8 are dropped; for
		// example, 0x1234 with size 1 writes 0x34.
		for (int i = size - 1; i >= 0; i--)
		{
			buffer[offset + i] = (byte)value;
			value >>>= 8;
		}
	}

	public static void intToByteArray(int value, byte[] buffer, int offset, int size)
	{
		longToByteArray(value, buffer, offset, size);
	}

	public static long byteArrayToLong(byte[] buffer, int offset, int size)
	{
		long value = 0;
		for (int i = 0; i < size; i++)
			value = (value << 8) | (buffer[offset + i] & 0xFF);
		return value;
	}

	public static int byteArrayToInt(byte[] buffer, int offset, int size)
	{
		return (int)byteArrayToLong(buffer, offset, size);
	}
}
