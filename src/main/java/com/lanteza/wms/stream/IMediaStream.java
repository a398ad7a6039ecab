/*
 * Contract for one media stream on a net connection. It covers callbacks for status and
 * play-status messages and callbacks registered by command name, which handleCallback dispatches
 * from a received RequestFunction. It also covers a numeric src, assembly of audio, video and data
 * packets, metadata and codec-config packets built for a timecode, publish-ready flags and a
 * write-lock object.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

import java.util.List;

public interface IMediaStream
{
	AMFObj getRespAMFDataObj();

	INetConnection getNetConnection();

	void setNetConnection(INetConnection netConnection);

	void unregisterOnStatus(IMediaStreamCallback callback);

	void registerOnStatus(IMediaStreamCallback callback);

	void unregisterOnPlayStatus(IMediaStreamCallback callback);

	void registerOnPlayStatus(IMediaStreamCallback callback);

	void unregisterCallback(String command);

	void registerCallback(String command, IMediaStreamCallback callback);

	void handleCallback(RequestFunction fnMessage);

	/**
	 * MediaStreamMap keys a connection's streams by this src value.
	 */
	int getSrc();

	void setSrc(int src);

	List<AMFPacket> getPlayPackets();

	long getAudioTC();

	long getVideoTC();

	void startAudioPacket(long timecode, int size);

	/**
	 * Each start call gives a packet's timecode and total size. The add calls then pass the bytes
	 * as data, length and offset, with length before offset.
	 */
	void addAudioData(byte[] data, int len, int offset);

	void startVideoPacket(long timecode, int size);

	void addVideoData(byte[] data, int len, int offset);

	void startDataPacket(long timecode, int size);

	void addDataData(byte[] data, int len, int offset);

	AMFPacket getOnMetaData(long timecode);

	AMFPacket getAudioCodecConfigPacket(long timecode);

	AMFPacket getVideoCodecConfigPacket(long timecode);

	boolean isPublishVideoReady();

	boolean isPublishAudioReady();

	void setPublishVideoReady(boolean b);

	void setPublishAudioReady(boolean b);

	Object getWriteLock();

	IApplicationInstance getAppInstance();

	IClient getClient();
}
