/*
 * Gives the object encoding and the per-channel AMFObj for an id.
 */
package com.lanteza.wms.client;

import com.lanteza.wms.amf.AMFObj;

public interface IClient
{
	int getObjectEncoding();

	AMFObj getResponseAMFObj(int id);
}
