package com.lanteza.wms.protocol.wowz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class WOWZProtocolTest
{
	@Test
	public void startAndInfoMessagesRoundTrip()
	{
		WOWZProtocolMsgStart start = new WOWZProtocolMsgStart();
		start.version = 1;
		start.flags = 0xABCDEF;
		start.sendMsgInterval = 100;
		start.recvTimeInterval = 0x7FFFFFFF;
		byte[] buf = new byte[3 + WOWZProtocolMsgStart.SIZE];
		assertEquals(buf.length, start.serialize(buf, 3));
		WOWZProtocolMsgStart s = WOWZProtocolMsgStart.parse(buf, 3, WOWZProtocolMsgStart.SIZE);
		assertEquals("1 11259375 1 100 2500 250 2147483647", s.version + " " + s.flags + " " + s.msgId + " "
				+ s.sendMsgInterval + " " + s.sendTimeInterval + " " + s.recvMsgInterval + " " + s.recvTimeInterval);

		WOWZProtocolMsgInfo info = new WOWZProtocolMsgInfo();
		info.direction = 2;
		info.index = 0x123456789AL;
		info.bytes = Long.MAX_VALUE;
		info.count = 7;
		buf = new byte[WOWZProtocolMsgInfo.SIZE];
		assertEquals(39, info.serialize(buf, 0));
		WOWZProtocolMsgInfo i = WOWZProtocolMsgInfo.parse(buf, 0, buf.length);
		assertEquals("2 2 78187493530 -1 9223372036854775807 7", i.msgId + " " + i.direction + " " + i.index + " "
				+ i.time + " " + i.bytes + " " + i.count);
		assertEquals(2, WOWZProtocolMsgBase.parse(buf, 0, 6).msgId);
	}

	@Test
	public void shortMessagesAreNotParsed()
	{
		byte[] buf = new byte[40];
		assertNull(WOWZProtocolMsgBase.parse(buf, 0, 5));
		assertNull(WOWZProtocolMsgStart.parse(buf, 0, 21));
		assertNull(WOWZProtocolMsgInfo.parse(buf, 0, 38));
	}

	private static int flags(int cid, int size, long timecode, boolean abs, int src, boolean protocol)
	{
		WOWZHeader h = new WOWZHeader();
		h.cid = cid;
		h.size = size;
		h.timecode = timecode;
		h.isTimecodeAbs = abs;
		h.src = src;
		h.isProtocol = protocol;
		h.updateFlags();
		return h.flags;
	}

	@Test
	public void headerFlagsMarkWhatNeedsWideFields()
	{
		assertEquals(0, flags(0xFF, 0xFFFF, 0xFF, false, 0xFF, false));
		assertEquals(0x01, flags(0x100, 0, 0, false, 0, false));
		assertEquals(0x02, flags(0, 0x10000, 0, false, 0, false));
		assertEquals(0x04, flags(0, 0, 0x100, false, 0, false));
		assertEquals(0x08, flags(0, 0, 0xFFFFFFFFL, true, 0, false));
		assertEquals(0x0C, flags(0, 0, 0x100000000L, true, 0, false));
		assertEquals(0x10, flags(0, 0, 0, false, 0x100, false));
		assertEquals(0x3F, flags(0x100, 0x10000, 0x100000000L, true, 0x100, true));
	}
}
