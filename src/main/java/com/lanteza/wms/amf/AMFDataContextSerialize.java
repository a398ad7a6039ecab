package com.lanteza.wms.amf;

/**
 * the object encoding the receiver asked for; values are still written as AMF0, which an AMF3
 * message carries after its leading zero byte
 */
public class AMFDataContextSerialize
{
	private int targetEncoding = 0;

	public void setTargetEncoding(int targetEncoding)
	{
		this.targetEncoding = targetEncoding;
	}
}
