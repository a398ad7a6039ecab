package com.lanteza.wms.transport.model;

import com.lanteza.wms.protocol.wowz.WOWZSession;

import java.io.OutputStream;

/**
 * the caller's transport under a NetConnection: bytes received and not yet taken, and the way out
 */
public interface IConnectionSession
{
	int getDataLenth();

	// moves len received bytes into buf at off
	void getData(byte[] buf, int off, int len);

	void write(byte[] buf);

	// an OutputStream that is also an IConnectionOutputStream
	OutputStream getOutputStream();

	void setProtocol(int protocol);

	void setWowzSession(WOWZSession wowzSession);

	void close();
}
