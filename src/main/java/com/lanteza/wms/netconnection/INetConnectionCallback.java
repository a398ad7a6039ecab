/*
 * Receives a called function with its parameter list on a connection.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.request.RequestFunction;

public interface INetConnectionCallback
{
	void onCallback(INetConnection conn, RequestFunction function, AMFDataList params);
}
