/*
 * A view of len bytes of a buffer, starting at an offset.
 */
package com.lanteza.util;

public interface IPacketFragment
{
	byte[] getBuffer();

	int getOffset();

	int getLen();
}
