/*
 * Buffers one message whose total size is known up front. addData appends pieces at the fill
 * position until getMissing reaches zero, and the absolute timecode and sequence number travel
 * with the data.
 */
package com.lanteza.wms.amf;

/**
 * one media or data message (type 8 audio, 9 video, 18 or 15 data), filled piece by piece
 */
public class AMFPacket
{
	private int type;
	private int src;
	private int size;
	private byte[] data;
	private int filled = 0;
	private long absTimecode = 0;
	private long seq = 0;

	public AMFPacket(int type, int src, int size)
	{
		this.type = type;
		this.src = src;
		this.size = size;
		this.data = new byte[size];
	}

	/**
	 * The length comes before the offset in the arguments; a piece larger than getMissing makes
	 * arraycopy throw.
	 */
	public void addData(byte[] buffer, int len, int offset)
	{
		System.arraycopy(buffer, offset, data, filled, len);
		filled += len;
	}

	public int getMissing()
	{
		return size - filled;
	}

	public int getType()
	{
		return type;
	}

	public int getSize()
	{
		return size;
	}

	public byte[] getData()
	{
		return data;
	}

	public int getFirstByte()
	{
		return data[0] & 0xFF;
	}

	public int getSecondByte()
	{
		return data[1] & 0xFF;
	}

	public long getAbsTimecode()
	{
		return absTimecode;
	}

	public void setAbsTimecode(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public long getSeq()
	{
		return seq;
	}

	public void setSeq(long seq)
	{
		this.seq = seq;
	}
}
