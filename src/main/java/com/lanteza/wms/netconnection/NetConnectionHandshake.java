package com.lanteza.wms.netconnection;

/**
 * the fixed handshake blocks (1536 bytes: time 0, a version, a filler); the first 64 bytes of
 * each mark a WOWZ client or server (WOWZUtils.getWOWZClientVersion, getWOWZServerVersion)
 */
public class NetConnectionHandshake
{
	public static final byte[] clientHandshakeRTMPFLASH10_wowz1 = block(10, 0x57);
	public static final byte[] clientHandshakeRTMPFMS3_wowz1 = block(3, 0x5A);

	private static byte[] block(int version, int seed)
	{
		byte[] block = new byte[1536];
		block[4] = (byte)version;
		for (int i = 8; i < block.length; i++)
		{
			seed = seed * 1103515245 + 12345;
			block[i] = (byte)(seed >>> 16);
		}
		return block;
	}

	// the client's answer: the server's block at data[offset] echoed back
	public static byte[] generateWOWZClientHandshake(byte[] data, int offset)
	{
		byte[] answer = new byte[1536];
		System.arraycopy(data, offset, answer, 0, answer.length);
		return answer;
	}
}
