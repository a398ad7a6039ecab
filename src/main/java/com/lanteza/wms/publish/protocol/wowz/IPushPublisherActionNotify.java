/*
 * Listener hooks for the stages of a push publish on a net connection: connect start, connect
 * request, success or failure, stream creation, stream status and play-status messages, publish,
 * unpublish and handshake result. Hooks that carry a message get the RequestFunction with its AMF
 * parameters.
 */
package com.lanteza.wms.publish.protocol.wowz;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

public interface IPushPublisherActionNotify
{
	void onConnectStart(INetConnection netConnection);

	void onConnect(INetConnection netConnection, RequestFunction function, AMFDataList params);

	void onConnectSuccess(INetConnection netConnection);

	void onConnectFailure(INetConnection netConnection);

	void onStreamCreate(INetConnection netConnection, RequestFunction function, AMFDataList params);

	void onStreamOnPlayStatus(INetConnection netConnection, RequestFunction function, AMFDataList params);

	void onStreamOnStatus(INetConnection netConnection, RequestFunction function, AMFDataList params);

	void onPublish(INetConnection netConnection);

	void onUnPublish(INetConnection netConnection);

	void onHandshakeResult(INetConnection netConnection, RequestFunction function, AMFDataList params);
}
