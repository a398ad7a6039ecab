package com.lanteza.wms.netconnection;

public interface INetConnectionPingResult
{
	// isResult false: no answer came within NetConnectionPingResult.PING_TIMEOUT
	void onResult(INetConnection conn, int pingId, long elapsed, boolean isResult);
}
