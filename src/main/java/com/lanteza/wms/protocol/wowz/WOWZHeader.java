/*
 * Holds one header's fields and derives a flags byte from them, so updateFlags must be rerun after
 * cid, size, timecode, isTimecodeAbs, src or isProtocol change.
 */
package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;

public class WOWZHeader
{
	public static final String TAG = "";
    
	public byte flags = 0;	//8-bits
	public int type = 0;
	public int cid = 0;
	public int size = 0;
	public long timecode = 0;
	public boolean isTimecodeAbs = false;
	
	public boolean isProtocol = false; //NET (0), PROTOCOL (1)
	public int src = 0;
	
	public WOWZHeader()
    {
		super();
    }
    
    public String toString() {
    	return FLVUtils.replace(130, "") + flags + FLVUtils.replace(561, "") + type + FLVUtils.replace(3, "") + cid + FLVUtils.replace(6, "") + size + FLVUtils.replace(183, "") + isTimecodeAbs + Base64.split("", 23) + timecode;
    }
    
	public void updateFlags()
	{
    	// Rebuilds flags from zero so no bit from an earlier call survives; e.g. cid 300 and
    	// relative timecode 300 give 0x01|0x04 = 0x05.
    	flags = 0;
    	
    	if (cid > 0xFF) {
    		flags|=0x01;
    	}

    	if (size > 0xFFFF) {
    		flags|=0x02;
    	}

    	// Absolute timecodes set 0x08 and add 0x04 only above 32 bits, while relative ones add
    	// 0x04 above one byte.
    	if (isTimecodeAbs) {
    		flags|=0x08;
    		if (timecode > 0xFFFFFFFFL)
        		flags|=0x04;
    	}
    	else {
    		if( timecode > 0xFF) {
    			flags|=0x04;
    		}
    	}
    	
    	if (src > 0xFF)
    		flags|=0x10;
    	
    	if (isProtocol)
    		flags|=0x20;

	}
	       
}
