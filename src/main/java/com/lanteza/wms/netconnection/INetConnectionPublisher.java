package com.lanteza.wms.netconnection;

import java.io.OutputStream;

public interface INetConnectionPublisher
{
	// called after each exchange to write what is ready to publish
	void play(INetConnection conn, OutputStream out, long[] dataInfo);
}
