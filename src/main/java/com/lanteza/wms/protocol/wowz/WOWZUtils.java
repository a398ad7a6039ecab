/*
 * Collects shared constants for message ids, info directions, responses, versions, header sizes
 * and default intervals. Its helpers detect a version by matching 64 bytes against a stored
 * handshake, and read the protocol or session from an output stream when that stream is an
 * IConnectionOutputStream, falling back to a fixed value otherwise.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.wms.netconnection.NetConnectionHandshake;
import com.lanteza.wms.transport.model.IConnectionOutputStream;

import java.io.OutputStream;

public class WOWZUtils
{
	public static final String TAG = "WOWZSession";

	public static final int PROTOCOL_MSG_UNKNOWN = -1;
    public static final int PROTOCOL_MSG_START = 0x01;
    public static final int PROTOCOL_MSG_INFO = 0x02;
    
    //info msg
    public static final int PROTOCOL_MSG_INFO_DIRECTION_SEND = 0x01;
    public static final int PROTOCOL_MSG_INFO_DIRECTION_RECV = 0x02;

    public static final int PROTOCOL_MSGRESPONSE_OK = 0;
    public static final int PROTOCOL_MSGRESPONSE_ERROR = 1;
    public static final int PROTOCOL_MSGRESPONSE_KILLCONNECTION = 2;

	//version constants
	public static final int VERSION_NOTSUPPORTED = 0;
	public static final int VERSION_1 = 1;

	public static final int TYPE_SERVER = 0;
	public static final int TYPE_CLIENT = 0;

	//Transport constants
	public static final int MIN_HEADER_SIZE = 7;
	public static final int MAX_HEADER_SIZE = 20;
	public static final int MIN_FIRSTCHUNK_SIZE = 512;

	/**
	 * Defaults for the send intervals of WOWZProtocolMsgStart.
	 */
	public static final int SENDMSGINFO_MSG_INTERVAL = 250; 
	public static final int SENDMSGINFO_TIME_INTERVAL = 2500; 

	/**
	 * Compares 64 bytes from offset with the stored client handshake and returns
	 * VERSION_NOTSUPPORTED at the first mismatch; data must hold at least offset + 64 bytes, or
	 * the loop throws ArrayIndexOutOfBoundsException.
	 */
	public static int getWOWZClientVersion(byte[] data, int offset)
	{
		// compare the first 64 bytes of data with the hard coded handshake
		for (int ii=0; ii < 64; ii++)
		{
			if (NetConnectionHandshake.clientHandshakeRTMPFLASH10_wowz1[ii] != data[offset+ii])
			{
				return VERSION_NOTSUPPORTED;
			}
		}

		return VERSION_1;
	}

	/**
	 * Same 64-byte check as the client version, against the other stored handshake.
	 */
	public static int getWOWZServerVersion(byte[] data, int offset)
	{
		// compare the first 64 bytes of data with the hard coded handshake
		for (int ii=0; ii < 64; ii++)
		{
			if (NetConnectionHandshake.clientHandshakeRTMPFMS3_wowz1[ii] != data[offset+ii])
			{
				return VERSION_NOTSUPPORTED;
			}
		}

		return VERSION_1;
	}


	/**
	 * Any other stream, including null since instanceof is false for null, gets protocol 4.
	 */
	public static int getProtocol(OutputStream outputStream)
	{
		if (outputStream instanceof IConnectionOutputStream)
			return ((IConnectionOutputStream)outputStream).getProtocol();
		
		return 4;
	}
	
	/**
	 * Gives null for null or non-connection streams, so callers must check the result.
	 */
	public static WOWZSession getWOWZSession(OutputStream outputStream)
	{
		if (outputStream instanceof IConnectionOutputStream)
			return ((IConnectionOutputStream)outputStream).getWOWZSession();
		
		return null;
	}

}
