package com.lanteza.util;

/**
 * stands for the hidden strings: the text is handed back as it is, nothing is decoded
 */
public class Base64
{
	public static String split(String value, int key)
	{
		return value;
	}
}
