/*
 * Turns a counter that wraps at 2^bits into a growing long. An upper-half input moves it to state
 * 2, and a drop below lowerThreshold then marks a wrap (state 0). A later mid-range input adds
 * 2^bits to highBits.
 */
package com.lanteza.util;

public class RolloverLong
{
	private int bits;
	
	private long upperThreshold;
	private long lowerThreshold;
	private long mask;
	
	private int state = 1;
	private long value = 0;
	private long highBits = 0;
	
	public RolloverLong(int bits)
	{
		this.bits = bits;
		upperThreshold = 0x1l << (bits-1);
		lowerThreshold = 0x1l << (bits/2); // divide by 2
		mask = (0x1l << bits) - 1l;
	}
	
	public long get()
	{
		return value;
	}
	
	public void setHighBits(long highBits)
	{
		this.highBits = highBits;
	}
	
	public long setAbs(long input)
	{
		return set(input & mask);
	}
	
	/**
	 * With bits 16, inputs 65000, 10, 65530 and 300 give 65000, 65546, 65530 and 65836.
	 */
	public long set(long input)
	{
		switch(state)
		{
			case 0:
				if(input >= lowerThreshold && input < upperThreshold)
				{
					highBits += 1l << bits;
					state = 1;
				}
				break;
			case 1:
				if(input >= upperThreshold)
				{
					state = 2;
				}
				break;
			case 2:
				if (input < lowerThreshold)
				{
					state = 0;
				}
				break;
		}
		
		// in state 0 a low input has already wrapped past the current high bits
		switch(state)
		{
			case 0:
				if(input >= upperThreshold)
				{
					value = highBits + input;
				}
				else
				{
					value = highBits + (0x1l << bits) + input;
				}
				break;
			case 1:
				value = highBits + input;
				break;
			case 2:
				value = highBits + input;
				break;
		}

		return value;
	}
	
	@Override
	public String toString()
	{
		return value+"";
	}
}
