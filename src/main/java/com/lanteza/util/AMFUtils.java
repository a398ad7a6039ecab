/*
 * Converts an array of plain Java objects into AMF data values, one per element in the same order.
 * Each element is matched by type in a fixed order: null, boxed numbers, dates, booleans, strings,
 * byte arrays and buffers, then values that are already AMF data; anything else becomes a string
 * item from its toString.
 */
package com.lanteza.util;

import android.util.Log;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;

import java.nio.ByteBuffer;
import java.util.Date;

public class AMFUtils
{
	public static final String TAG = "AMFUtils";

	public static AMFData[] convertParams(Object[] oparams)
	{
		// Stays null when the input is null or empty, so callers get null rather than an empty
		// array.
		AMFData aparams[] = null;

		if (oparams != null && oparams.length > 0 )
		{
			aparams = new AMFData[oparams.length];
			for (int i = 0; i < oparams.length; i++)
			{
				Object oparam = oparams[i];
				try
				{
					// The specific Number subclasses are tested before the generic Number branch,
					// so a Long keeps its long constructor while, for example, a BigDecimal falls
					// through to a double; Float is widened to double, Short and Byte to int.
					if (oparam == null)
						aparams[i] = new AMFDataItem();
					else if (oparam instanceof Double)
						aparams[i] = new AMFDataItem(((Double)oparam).doubleValue());
					else if (oparam instanceof Float)
						aparams[i] = new AMFDataItem(((Float)oparam).doubleValue());
					else if (oparam instanceof Long)
						aparams[i] = new AMFDataItem(((Long)oparam).longValue());
					else if (oparam instanceof Integer)
						aparams[i] = new AMFDataItem(((Integer)oparam).intValue());
					else if (oparam instanceof Short)
						aparams[i] = new AMFDataItem(((Short)oparam).intValue());
					else if (oparam instanceof Byte)
						aparams[i] = new AMFDataItem(((Byte)oparam).intValue());
					else if (oparam instanceof Number)
						aparams[i] = new AMFDataItem(((Number)oparam).doubleValue());
					else if (oparam instanceof Date)
						aparams[i] = new AMFDataItem((Date)oparam);
					else if (oparam instanceof Boolean)
						aparams[i] = new AMFDataItem(((Boolean)oparam).booleanValue());
					else if (oparam instanceof String)
						aparams[i] = new AMFDataItem((String)oparam);
					else if (oparam instanceof StringBuffer)
						aparams[i] = new AMFDataItem(((StringBuffer)oparam).toString());
					else if (oparam instanceof byte[])
						aparams[i] = new AMFDataItem((byte[])oparam);
					else if (oparam instanceof ByteBuffer)
						aparams[i] = new AMFDataItem(((ByteBuffer)oparam).array());
					else if (oparam instanceof AMFData)
						aparams[i] = (AMFData)oparam;
					else
						aparams[i] = new AMFDataItem(oparam.toString());
				}
				catch (Exception e)
				{
		    		// A failed conversion does not stop the loop; the slot gets a string item from
		    		// FLVUtils.replace, and the log line carries the parameter's class name and
		    		// the exception text.
		    		aparams[i] = new AMFDataItem(FLVUtils.replace(4, ""));
		    		Log.e(Base64.split("BICSsaey", 1443),Base64.split("", -10) + oparam.getClass().getName() + FLVUtils.replace(6, "&=") + e.toString());
				}	    			
			}
		}

		return aparams;
	}
	
}
