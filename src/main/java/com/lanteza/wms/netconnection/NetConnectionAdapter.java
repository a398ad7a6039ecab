/*
 * Drives one connection through its transport events: onConnect sends the client handshake, and
 * onMessage first completes the server handshake. After that, onMessage passes received bytes to
 * request processing and flushes everything queued on the connection. State lives on the
 * INetConnection, chiefly the handshake state and leftover bytes, so each onMessage call resumes
 * where the previous one stopped.
 */
package com.lanteza.wms.netconnection;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class NetConnectionAdapter
{
	public static final String TAG = "NetConnectionAdapter";
	
	public static void onConnect(IConnectionSession session, INetConnection conn)
	{
		// 1537 bytes: a leading 3 followed by the constant handshake block copied in from index 1,
		// which must fit in the remaining 1536 bytes.
		byte[] clientHandshake = new byte[1537];
	    // hand shake
	    clientHandshake[0] = 3;
	    System.arraycopy(NetConnectionHandshake.clientHandshakeRTMPFLASH10_wowz1, 0, clientHandshake, 1, NetConnectionHandshake.clientHandshakeRTMPFLASH10_wowz1.length);
	    session.write(clientHandshake);
	    conn.setHandshake(1);
	}
	
	
	public static void onMessage(IConnectionSession session, INetConnection conn)
	{
		int size = session.getDataLenth();

        int handshakeState = conn.getHandshake();
        if(handshakeState == 1)
        {
            if (size == 0)
            	return;
            
            byte[] data = readSessionData(conn, session);
            // The server reply needs 3073 bytes; anything shorter, including earlier leftover
            // prepended by readSessionData, is stored back, and the call returns to wait for more
            // input without flushing output.
            if (data.length < 3073)
            {
                conn.setLeftOverData(data, 0, data.length);
                return;
            }

            int version = WOWZUtils.getWOWZServerVersion(data, 1);
            // Protocol 4 and one shared WOWZSession are set on both the connection and the
            // transport session.
            if (version >= WOWZUtils.VERSION_1)
            {
            	WOWZSession wowzSession = new WOWZSession(version, WOWZUtils.TYPE_CLIENT);
                conn.setProtocol(4);
                conn.setWowzSession(wowzSession);
                session.setProtocol(4);
                session.setWowzSession(wowzSession);
                
                // send wowz return hand shake
                byte[] wowzClientHandshake = NetConnectionHandshake.generateWOWZClientHandshake(data, 1);
                session.write(wowzClientHandshake);
                // bytes after the handshake are left-over data, processed below
                if (data.length > 3073)
                    conn.setLeftOverData(data, 3073, data.length - 3073);
                
                INetConnectionCallResult h = conn.getHandshakeResult();
                if (h != null)
                    h.onResult(conn, null, null);
            }
            else
            {
                // For older versions the session is closed here, yet the state still moves to 2
                // below.
                Log.w(Base64.split("", -58), "WOWZ protocol is not available. Not talking to Wowza Media Server 3.5 or greater");
                session.close();
            }
            
            handshakeState = 2;
            conn.setHandshake(handshakeState);
            // Example: 3100 bytes read gives size 27, stored as leftover and processed right away;
            // exactly 3073 gives 0, so only the outgoing flush below runs.
            size = version >= WOWZUtils.VERSION_1 ? data.length - 3073 : 0;
        }
		
		if (size > 0)
        {
			conn.setLastValidateTime(System.currentTimeMillis());

            List list = new ArrayList();
            NetConnectionProcessData.processNextRequest(conn, session, list);
            if(list.size()>0) {
            	Log.e(Base64.split("", 6), Base64.split("", -3)+list.size());
            }
            
            conn.packetComplete();

            conn.checkPingTimeout();
            conn.checkLastIdlePing();

            // The threshold moves by one step for each message whose total input exceeds it.
            if (conn.getTotalInBytes() > conn.getNextConfirmBytesReceived())
            {
                conn.incrementNextConfirmBytesReceived();
                byte[] b = new byte[] {};
                ResponseFunction resp = new ResponseFunction(conn);
                resp.addBytes(b);
                conn.getRespFunctions().add(resp);
            }
            
            conn.setLastValidateTime(System.currentTimeMillis());
        }
        
        // Runs on every call that gets past the handshake check, so calls and pings queued on the
        // connection go out here.
        OutputStream output = session.getOutputStream();

        // Only bytes counted by respFunctions.output are added to the total, and the final cast
        // requires conn to be a NetConnection.
        int outCount = 0;

        ResponseFunctions respFunctions = conn.getRespFunctions();
        if (respFunctions.isPending())
        {
        	outCount += respFunctions.output(output, conn.getSendChunkSize());
        }
        
        // run publisher
        INetConnectionPublisher publisher = conn.getPublishHandler();
        // The publisher writes to the same output after the queued responses, and its bytes are
        // not counted in outCount.
        if (publisher != null)
        {
        	long[] dataInfo = new long[8];
        	publisher.play(conn, output, dataInfo);
        }

        ((NetConnection)conn).incrementTotalOutBytes(outCount);
	}
	
	public static void onException(IConnectionSession session, INetConnection conn, Throwable cause)
	{
		cause.printStackTrace();
        session.close();
	}

	public static void onDisconnect(IConnectionSession session, INetConnection conn)
	{
		
	}
	
	/**
	 * Consumes leftover bytes exactly once by clearing them, and any held cid, before reading,
	 * then returns them followed by all bytes currently available on the session.
	 */
	private static byte[] readSessionData(INetConnection conn, IConnectionSession session)
	{
		byte[] leftOverData = conn.getLeftOverData();
		conn.clearLeftOverData();
		
		byte[] data = null;
		int size = session.getDataLenth();
		
		if (leftOverData != null)
        {
            data = new byte[leftOverData.length + size];
            System.arraycopy(leftOverData, 0, data, 0, leftOverData.length);
            session.getData(data, leftOverData.length, size);
        }
        else
        {
            data = new byte[size];
            session.getData(data, 0, size);
        }
		
		return data;
	}
}
