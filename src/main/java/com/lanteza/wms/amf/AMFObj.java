/*
 * Holds per-channel state, indexed by chunk channel id. NetConnectionProcessData creates one the
 * first time a channel is seen and keeps the running absolute timecode here, so that relative
 * timecodes can be added to it.
 */
package com.lanteza.wms.amf;

/**
 * the state of one chunk channel: what was last sent or received on it
 */
public class AMFObj
{
	private int id;
	private int objectEncoding;
	private boolean isNew = true;
	private int size = 0;
	private int type = 0;
	private long timecode = 0;
	/**
	 * The sum of the timecodes seen on this channel; a frame with an absolute timecode replaces
	 * it.
	 */
	private long absTimecode = 0;
	private int src = 0;

	public AMFObj(int id, int objectEncoding)
	{
		this.id = id;
		this.objectEncoding = objectEncoding;
	}

	public int getId()
	{
		return id;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public boolean isNew()
	{
		return isNew;
	}

	public void setNew(boolean isNew)
	{
		this.isNew = isNew;
	}

	public void setSize(int size)
	{
		this.size = size;
	}

	public void setType(int type)
	{
		this.type = type;
	}

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public long getAbsTimecodeLong()
	{
		return absTimecode;
	}

	public void setAbsTimecodeLong(long absTimecode)
	{
		this.absTimecode = absTimecode;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}
}
