package com.lanteza.wms.transport.model;

import com.lanteza.wms.protocol.wowz.WOWZSession;

/**
 * implemented by the session's OutputStream: tells the writers the framing to use
 */
public interface IConnectionOutputStream
{
	int getProtocol();

	WOWZSession getWOWZSession();
}
