/*
 * Extends the base prefix with an info payload: one direction byte and then four 8-byte longs,
 * index, time, bytes and count. serialize and deserialize both handle the base prefix first and
 * then these fields in the same fixed order, so any change to one must be mirrored in the other to
 * keep the two in step.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;

public class WOWZProtocolMsgInfo extends WOWZProtocolMsgBase
{
	public static final String TAG = "";
	 
	/**
	 * 6 prefix bytes + 1 direction byte + 4 longs of 8 bytes = 39 bytes.
	 */
	public static final int SIZE = WOWZProtocolMsgBase.SIZE+33; //bytes
	
	public int direction = WOWZUtils.PROTOCOL_MSG_INFO_DIRECTION_SEND; //1 = SEND, 2 = RECV
	public long index = 0;
	public long time = -1;
	public long bytes = 0;
	public long count = 0;

	
	public WOWZProtocolMsgInfo()
    {
		super();
		// Marks the prefix with the info id so a reader of the serialized bytes can tell which
		// payload follows.
		this.msgId = WOWZUtils.PROTOCOL_MSG_INFO;
    }
    
    public String toString()
    {
    	return Base64.split("", 3) + direction + FLVUtils.replace(109, "") + index + Base64.split("", 2115) + time + Base64.split("", 6) + bytes + FLVUtils.replace(4, "") + count;
    }
    
	public int serialize(byte[] buffer, int offset)
	{
		offset = super.serialize(buffer, offset);		
		BufferUtils.intToByteArray(direction, buffer, offset, 1);
		offset+=1;
		BufferUtils.longToByteArray(index, buffer, offset, 8);
		offset+=8;
		BufferUtils.longToByteArray(time, buffer, offset, 8);
		offset+=8;
		BufferUtils.longToByteArray(bytes, buffer, offset, 8);
		offset+=8;
		BufferUtils.longToByteArray(count, buffer, offset, 8);
		offset+=8;
		return offset;
	}
	
	/**
	 * Reads the fields back in the order serialize wrote them and returns offset + 39.
	 */
	public int deserialize(byte[] buffer, int offset)
	{
		offset = super.deserialize(buffer, offset);

		direction = BufferUtils.byteArrayToInt(buffer, offset, 1);
		offset+=1;
		index = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		time = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		bytes = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		count = BufferUtils.byteArrayToLong(buffer, offset, 8);
		offset+=8;
		return offset;
	}

	/**
	 * Needs at least 39 bytes; a buffer holding only the 6-byte prefix gives null here, though the
	 * base parse would accept it.
	 */
	public static WOWZProtocolMsgInfo parse(byte[] data, int offset, int size)
    {
		if (size < SIZE)
			return null;
		
		WOWZProtocolMsgInfo wowzaProtocolMsg = new WOWZProtocolMsgInfo();
		wowzaProtocolMsg.deserialize(data, offset);
		return wowzaProtocolMsg;	
    }

}
