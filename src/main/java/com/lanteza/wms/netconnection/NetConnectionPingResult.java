package com.lanteza.wms.netconnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * the pings waiting for an answer: id to {start time since the connection began, clock when sent}
 */
public class NetConnectionPingResult
{
	public static final long PING_TIMEOUT = 10000;

	private Map<Integer, long[]> times = new HashMap<Integer, long[]>();
	private Map<Integer, INetConnectionPingResult> handlers = new HashMap<Integer, INetConnectionPingResult>();

	public synchronized boolean exists(int pingId)
	{
		return times.containsKey(pingId);
	}

	public synchronized void add(long startTime, int pingId, INetConnectionPingResult handler)
	{
		times.put(pingId, new long[] {startTime, System.currentTimeMillis()});
		handlers.put(pingId, handler);
	}

	// gives the ping's elapsed time to its handler and returns it; -1 for an unknown id
	public long handleResult(INetConnection conn, int pingId, boolean isResult)
	{
		long[] time;
		INetConnectionPingResult handler;
		synchronized(this)
		{
			time = times.remove(pingId);
			handler = handlers.remove(pingId);
		}
		if (time == null)
			return -1;

		long elapsed = System.currentTimeMillis() - time[1];
		if (handler != null)
			handler.onResult(conn, pingId, elapsed, isResult);
		return elapsed;
	}

	public void checkPingTimeout(INetConnection conn, long pingTime)
	{
		ArrayList<Integer> late = new ArrayList<Integer>();
		synchronized(this)
		{
			for (Map.Entry<Integer, long[]> entry : times.entrySet())
			{
				if (pingTime - entry.getValue()[0] > PING_TIMEOUT)
					late.add(entry.getKey());
			}
		}
		for (Integer pingId : late)
			handleResult(conn, pingId, false);
	}
}
