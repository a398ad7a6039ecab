package com.lanteza.wms.amf;

/**
 * AMF0 ECMA array: an object written with its entry count first
 */
public class AMFDataMixedArray extends AMFDataObj
{
	public int getType()
	{
		return 8;
	}
}
