/*
 * Extends the base prefix with four 4-byte intervals: send message count, send time, receive
 * message count and receive time. Send defaults come from the WOWZUtils constants; the receive
 * defaults are the literals 250 and 2500, which equal those same constant values. Both serialize
 * and deserialize walk the prefix first and then the intervals in declaration order.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;

public class WOWZProtocolMsgStart extends WOWZProtocolMsgBase
{
	public static final String TAG = "";
	 
	/**
	 * 6 prefix bytes + 4 ints of 4 bytes = 22 bytes.
	 */
	public static final int SIZE = WOWZProtocolMsgBase.SIZE+16; //bytes
	public int sendMsgInterval = WOWZUtils.SENDMSGINFO_MSG_INTERVAL;
	public int sendTimeInterval = WOWZUtils.SENDMSGINFO_TIME_INTERVAL;
	public int recvMsgInterval = 250;
	public int recvTimeInterval = 2500;
	
	public WOWZProtocolMsgStart()
    {
		super();
		// Marks the prefix with the start id so the serialized bytes identify this payload.
		this.msgId = WOWZUtils.PROTOCOL_MSG_START;
    }

    public String toString()
    {
    	return Base64.split("", 369) + sendMsgInterval + Base64.split("", 903) + sendTimeInterval +
    			FLVUtils.replace(141, "") + recvMsgInterval + Base64.split("", 26) + recvTimeInterval;
    }
    
	/**
	 * Writes the prefix via super, then the four ints in field order, returning offset + 22.
	 */
	public int serialize(byte[] buffer, int offset)
	{
		offset = super.serialize(buffer, offset);		
		BufferUtils.intToByteArray(sendMsgInterval, buffer, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(sendTimeInterval, buffer, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(recvMsgInterval, buffer, offset, 4);
		offset+=4;
		BufferUtils.intToByteArray(recvTimeInterval, buffer, offset, 4);
		offset+=4;
		return offset;
	}
	
	public int deserialize(byte[] buffer, int offset)
	{
		offset = super.deserialize(buffer, offset);

		sendMsgInterval = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset+=4;
		sendTimeInterval = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset+=4;
		recvMsgInterval = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset+=4;
		recvTimeInterval = BufferUtils.byteArrayToInt(buffer, offset, 4);
		offset+=4;
		return offset;
	}

	/**
	 * Returns null when fewer than 22 bytes are given; otherwise a new message decoded from
	 * offset.
	 */
	public static WOWZProtocolMsgStart parse(byte[] data, int offset, int size)
    {
		if (size < SIZE)
			return null;
		
		WOWZProtocolMsgStart wowzaProtocolMsg = new WOWZProtocolMsgStart();
		wowzaProtocolMsg.deserialize(data, offset);
		return wowzaProtocolMsg;	
    }
	
}
