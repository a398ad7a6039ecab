package com.lanteza.wms.netconnection;

import java.util.HashMap;
import java.util.Map;

/**
 * the handlers of the calls waiting for a result, by invoke id
 */
public class NetConnectionCallResults
{
	private int nextId;
	private Map<Double, INetConnectionCallResult> handlers = new HashMap<Double, INetConnectionCallResult>();

	public NetConnectionCallResults(int firstId)
	{
		nextId = firstId;
	}

	public synchronized double add(INetConnectionCallResult handler)
	{
		double id = nextId++;
		handlers.put(id, handler);
		return id;
	}

	// the handler waiting for this id, taken out; null if none
	public synchronized INetConnectionCallResult remove(double id)
	{
		return handlers.remove(id);
	}
}
