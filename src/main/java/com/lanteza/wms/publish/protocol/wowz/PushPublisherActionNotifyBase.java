/*
 * Gives empty bodies for each publish and connection callback declared here, so a listener can
 * extend it and override only the events it cares about. Every method ignores its arguments and
 * returns at once.
 */
package com.lanteza.wms.publish.protocol.wowz;

import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

public class PushPublisherActionNotifyBase implements IPushPublisherActionNotify
{
	/**
	 * Any call, even with null arguments, has no effect unless a subclass overrides it.
	 */
	public void onConnectStart(INetConnection netConnection) {}
	public void onConnect(INetConnection netConnection, RequestFunction function, AMFDataList params) {}
	public void onConnectSuccess(INetConnection netConnection) {}
	public void onConnectFailure(INetConnection netConnection) {}
	public void onStreamCreate(INetConnection netConnection, RequestFunction function, AMFDataList params) {}
	public void onStreamOnPlayStatus(INetConnection netConnection, RequestFunction function, AMFDataList params) {}
	public void onStreamOnStatus(INetConnection netConnection, RequestFunction function, AMFDataList params) {}
	public void onPublish(INetConnection netConnection) {}
	public void onUnPublish(INetConnection netConnection) {}
	public void onHandshakeResult(INetConnection netConnection, RequestFunction function, AMFDataList params) {}
}
