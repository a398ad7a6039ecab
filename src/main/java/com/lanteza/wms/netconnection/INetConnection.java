/*
 * The connection state that the frame reader needs: handshake progress, bytes carried over between
 * reads, the WOWZ session that parses headers, the per-channel AMFObj list, streams by source id,
 * pending call results and ping bookkeeping.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;

public interface INetConnection
{
	int getHandshake();

	void setHandshake(int val);

	INetConnectionCallResult getHandshakeResult();

	/**
	 * NetConnectionProcessData puts this incomplete tail in front of the next read, clearing it
	 * before parsing.
	 */
	byte[] getLeftOverData();

	void setLeftOverData(byte[] src, int off, int len);

	void clearLeftOverData();

	void setProtocol(int protocol);

	WOWZSession getWowzSession();

	void setWowzSession(WOWZSession wowzSession);

	int getObjectEncoding();

	AMFObj getResponseAMFObj(int id);

	/**
	 * A raw list indexed by channel id, which the reader pads with nulls.
	 */
	List getReqAMFObjs();

	int getSendChunkSize();

	void setReceiveChunkSize(int chunkSize);

	ResponseFunctions getRespFunctions();

	INetConnectionPublisher getPublishHandler();

	NetConnectionCallResults getCallResults();

	void handleCallback(RequestFunction reqFn);

	MediaStreamMap getStreams();

	void handlePingResult(int pingID, boolean isResult);

	void checkPingTimeout();

	void checkLastIdlePing();

	void setLastValidateTime(long val);

	void packetComplete();

	long incrementTotalInBytes(long val);

	long getTotalInBytes();

	long getNextConfirmBytesReceived();

	long incrementNextConfirmBytesReceived();
}
