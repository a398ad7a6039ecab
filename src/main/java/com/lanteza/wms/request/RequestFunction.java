package com.lanteza.wms.request;

import com.lanteza.wms.amf.AMFDataList;

/**
 * a message received from the server: its AMF values, the name first
 */
public class RequestFunction
{
	private AMFDataList message;

	public RequestFunction(AMFDataList message)
	{
		this.message = message;
	}

	public AMFDataList getMessage()
	{
		return message;
	}
}
