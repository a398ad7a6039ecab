package com.lanteza.wms.protocol.wowz;

import com.lanteza.util.BufferUtils;

import java.io.IOException;
import java.io.OutputStream;

/**
 * the WOWZ framing: each message is one frame, a header then its bytes. Header: flags, type,
 * cid (1 byte, 2 with 0x01), size (2, 4 with 0x02), timecode (relative 1, 4 with 0x04; absolute
 * with 0x08: 4, 8 with 0x04), src (1, 4 with 0x10). Flag 0x20 marks a protocol frame (start, info).
 */
public class WOWZSession
{
	private int version;
	private boolean started = false;
	private long msgCount = 0;
	private long msgBytes = 0;
	private long infoCount = 0;
	private long infoTime = System.currentTimeMillis();
	private long infoIndex = 0;

	public WOWZSession(int version, int type)
	{
		this.version = version;
	}

	// widths of cid, size, timecode and src under these flags
	private static int[] widths(int flags)
	{
		int tc = (flags & 0x08) != 0 ? ((flags & 0x04) != 0 ? 8 : 4) : ((flags & 0x04) != 0 ? 4 : 1);
		return new int[] {(flags & 0x01) != 0 ? 2 : 1, (flags & 0x02) != 0 ? 4 : 2, tc, (flags & 0x10) != 0 ? 4 : 1};
	}

	// reads a header at buf[off]: returns its length, or -1 when fewer than len bytes hold it
	public int readHeader(WOWZHeader header, byte[] buf, int off, int len)
	{
		if (len < WOWZUtils.MIN_HEADER_SIZE)
			return -1;
		int[] w = widths(buf[off]);
		if (len < 2 + w[0] + w[1] + w[2] + w[3])
			return -1;

		header.flags = buf[off];
		header.type = buf[off+1] & 0xFF;
		int pos = off + 2;
		header.cid = BufferUtils.byteArrayToInt(buf, pos, w[0]);
		pos += w[0];
		header.size = BufferUtils.byteArrayToInt(buf, pos, w[1]);
		pos += w[1];
		header.timecode = BufferUtils.byteArrayToLong(buf, pos, w[2]);
		pos += w[2];
		header.src = BufferUtils.byteArrayToInt(buf, pos, w[3]);
		pos += w[3];
		header.isTimecodeAbs = (header.flags & 0x08) != 0;
		header.isProtocol = (header.flags & 0x20) != 0;
		return pos - off;
	}

	// the header (its flags already set by updateFlags) and len bytes of buf
	public int writeData(OutputStream out, WOWZHeader header, byte[] buf, int off, int len) throws IOException
	{
		byte[] head = new byte[WOWZUtils.MAX_HEADER_SIZE];
		int[] w = widths(header.flags);
		head[0] = header.flags;
		head[1] = (byte)header.type;
		int pos = 2;
		BufferUtils.intToByteArray(header.cid, head, pos, w[0]);
		pos += w[0];
		BufferUtils.intToByteArray(header.size, head, pos, w[1]);
		pos += w[1];
		BufferUtils.longToByteArray(header.timecode, head, pos, w[2]);
		pos += w[2];
		BufferUtils.intToByteArray(header.src, head, pos, w[3]);
		pos += w[3];

		out.write(head, 0, pos);
		out.write(buf, off, len);
		if (!header.isProtocol)
		{
			msgCount++;
			msgBytes += pos + len;
		}
		return pos + len;
	}

	// the start message, once, before the first frame
	public int sendStart(OutputStream out) throws IOException
	{
		if (started)
			return 0;
		started = true;
		WOWZProtocolMsgStart msg = new WOWZProtocolMsgStart();
		msg.version = version;
		return sendProtocolMsg(out, msg, WOWZProtocolMsgStart.SIZE);
	}

	// an info message every SENDMSGINFO_MSG_INTERVAL messages or SENDMSGINFO_TIME_INTERVAL ms
	public int sendStop(OutputStream out) throws IOException
	{
		int count = 0;
		long now = System.currentTimeMillis();
		if (msgCount - infoCount >= WOWZUtils.SENDMSGINFO_MSG_INTERVAL || now - infoTime >= WOWZUtils.SENDMSGINFO_TIME_INTERVAL)
		{
			WOWZProtocolMsgInfo msg = new WOWZProtocolMsgInfo();
			msg.version = version;
			msg.index = infoIndex++;
			msg.time = now;
			msg.bytes = msgBytes;
			msg.count = msgCount;
			infoCount = msgCount;
			infoTime = now;
			count = sendProtocolMsg(out, msg, WOWZProtocolMsgInfo.SIZE);
		}
		out.flush();
		return count;
	}

	private int sendProtocolMsg(OutputStream out, WOWZProtocolMsgBase msg, int size) throws IOException
	{
		byte[] buf = new byte[size];
		msg.serialize(buf, 0);
		WOWZHeader header = new WOWZHeader();
		header.size = size;
		header.isProtocol = true;
		header.updateFlags();
		return writeData(out, header, buf, 0, size);
	}

	// one message in chunk form (cid byte, timecode 3, size 3, type 1, src 4, then its bytes) as a frame
	public int wrapWrite(OutputStream out, byte[] buf, int off, int len) throws IOException
	{
		if (len < 12)
			return 0;
		WOWZHeader header = new WOWZHeader();
		header.cid = buf[off] & 0x3F;
		header.timecode = BufferUtils.byteArrayToLong(buf, off+1, 3);
		header.isTimecodeAbs = true;
		header.size = len - 12;
		header.type = buf[off+7] & 0xFF;
		header.src = BufferUtils.byteArrayToInt(buf, off+8, 4);
		header.updateFlags();
		return sendStart(out) + writeData(out, header, buf, off+12, len-12) + sendStop(out);
	}
}
