/*
 * Encodes and decodes a 6-byte message prefix: one byte of version, three bytes of flags and two
 * bytes of msgId, in that order, at an offset the caller chooses. Subclasses run these methods
 * first and continue from the offset they return, so the prefix layout is shared by every message
 * built on it.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;

public class WOWZProtocolMsgBase
{
	public static final String TAG = "";
	
	public static final int SIZE = 6; //bytes
	public int version = 0; //8bits //0-255
	public int flags = 0; //24bits
	/**
	 * Stays -1 until a subclass constructor or deserialize sets it.
	 */
	public int msgId = -1; //16bits

    public String toString()
    {
    	return (Base64.split("", 54) + version + FLVUtils.replace(-21, "") + flags + Base64.split("", 3843) + msgId);
    }
    
	/**
	 * Returns offset + 6, the position where a subclass writes its own fields.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		BufferUtils.intToByteArray(version, buffer, offset, 1);
		offset+=1;
		BufferUtils.intToByteArray(flags, buffer, offset, 3);
		offset+=3;
		BufferUtils.intToByteArray(msgId, buffer, offset, 2);
		offset+=2;
		return offset;
	}
	
	public int deserialize(byte[] buffer, int offset)
	{
		version = BufferUtils.byteArrayToInt(buffer, offset, 1);
		offset+=1;
		flags = BufferUtils.byteArrayToInt(buffer, offset, 3);
		offset+=3;
		msgId = BufferUtils.byteArrayToInt(buffer, offset, 2);
		offset+=2;
		return offset;
	}
	
	/**
	 * Returns null when size is below six bytes; otherwise a new message decoded from offset.
	 */
	public static WOWZProtocolMsgBase parse(byte[] data, int offset, int size)
    {
		if (size < SIZE)
			return null;
		
		WOWZProtocolMsgBase wowzaProtocolMsg = new WOWZProtocolMsgBase();
		wowzaProtocolMsg.deserialize(data, offset);
		return wowzaProtocolMsg;	
    }

	
}
