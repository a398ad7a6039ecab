/*
 * Checks the library's byte helpers. RTPPacket and PacketFragmentList join fragment slices into
 * one array, RolloverLong extends a wrapping counter, and MultiMap counts values per key.
 * DebugUtils produces hex dumps and Format.duration produces clock strings. Fragments name a slice
 * of the two small arrays, first and second, by offset and length.
 */
package com.lanteza.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.dratero.sexlogcam.video.utils.Format;
import com.lanteza.wms.rtp.depacketizer.RTPPacket;

import org.junit.Test;

public class ByteAssemblyTest
{
	/**
	 * Slices used below: first at offset 1, length 3 gives 1, 2, 3, and at offset 4, length 1
	 * gives 9.
	 */
	private final byte[] first = {9, 1, 2, 3, 9};
	private final byte[] second = {4, 5};

	@Test
	public void rtpPacketAndFragmentListAssembleTheirBytes()
	{
		RTPPacket packet = new RTPPacket(7, 9000);
		packet.addFragment(new PacketFragment(second, 0, 2));
		// Inserting at index 0 puts 1, 2, 3 ahead of 4, 5, for a size of 5.
		packet.addFragment(0, new PacketFragment(first, 1, 3));
		assertEquals(5, packet.getSize());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, packet.toArray());
		// getBytes(4) stops after four bytes. On the clone, a limit of 100, beyond the size, just
		// returns all five.
		assertArrayEquals(new byte[] {1, 2, 3, 4}, packet.getBytes(4));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, packet.clone().getBytes(100));

		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(second, 0, 2));
		list.addPacketFragment(0, new PacketFragment(first, 1, 3));
		PacketFragmentList all = new PacketFragmentList();
		all.addPacketFragments(list);
		all.addPacketFragment(new PacketFragment(first, 4, 1));
		assertEquals(6, all.size());
		assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 9}, all.toByteArray());
	}

	@Test
	public void wholeAndPartialBuffers()
	{
		RTPPacket packet = new RTPPacket();
		assertNull(packet.toArray());
		assertNull(packet.getBytes(10));
		packet.addFragment(new PacketFragment(second, 0, 2));
		// A single fragment covering its whole array makes toArray return that array itself. The
		// partial fragment that follows gets a new two-byte array.
		assertSame(second, packet.toArray());
		packet.clearFragments();
		packet.addFragment(new PacketFragment(first, 0, 2));
		assertArrayEquals(new byte[] {9, 1}, packet.toArray());

		PacketFragmentList list = new PacketFragmentList();
		assertEquals(0, list.toByteArray().length);
		list.addPacketFragment(new PacketFragment(second, 0, 2));
		assertSame(second, list.toByteArray());
		// toByteArray(true) yields the same bytes; only the contents are compared here.
		assertArrayEquals(second, list.toByteArray(true));
		list.addPacketFragment(new PacketFragment(first, 0, 2));
		// Index 2 is past the two fragments and gives null rather than throwing.
		assertNull(list.removeFragment(2));
		assertEquals(2, list.removeFragment(0).getLen());
		assertArrayEquals(new byte[] {9, 1}, list.toByteArray());
		list.clearFragment();
		assertEquals(0, list.size());
	}

	@Test
	public void rolloverCarriesThePassedWraps()
	{
		RolloverLong tc = new RolloverLong(8);
		// With 8 bits the counter wraps at 256, and each value becomes the nearest one, to the
		// previous result, with the same low bits. 5 after 200 gives 256 + 5 = 261, and 250 after
		// 261 steps back to 250. 20 then gives 276, and setAbs sets 456 outright. 10 then gives
		// 512 + 10 = 522, and 100 gives 612.
		long[] seen = {tc.set(200), tc.set(5), tc.set(250), tc.set(20), tc.setAbs(0x1C8), tc.set(10), tc.set(100)};
		assertArrayEquals(new long[] {200, 261, 250, 276, 456, 522, 612}, seen);
		RolloverLong wide = new RolloverLong(32);
		wide.set(0xFFFFFFF0L);
		// With 32 bits, 0x10 just after 0xFFFFFFF0 lands in the next wrap.
		assertEquals(0x100000010L, wide.set(0x10));
	}

	@Test
	public void multiMapCountsValuesPerKey()
	{
		MultiMap<String, Integer> map = new MultiMap<String, Integer>();
		// put returns how many values the key holds after the insert.
		assertEquals(1, map.put("a", 1));
		assertEquals(2, map.put("a", 2));
		map.put("b", 3);
		assertEquals("[1, 2]", map.get("a").toString());
		// size counts keys, not values.
		assertEquals(2, map.size());
		assertEquals(1, map.keySize("b"));
		map.remove("b");
		assertEquals(0, map.keySize("b"));
	}

	@Test
	public void dumpsAndDurations()
	{
		assertEquals("01 ab ff ", DebugUtils.formatBytesShort(new byte[] {1, (byte)0xAB, (byte)0xFF}));
		// A length past the end of the array is cut to the bytes present, so only 0x41 and 0x42
		// are dumped, with their characters.
		assertEquals("41 42  AB\n", DebugUtils.formatBytes(new byte[] {0x40, 0x41, 0x42}, 1, 5));
		byte[] row = new byte[17];
		java.util.Arrays.fill(row, (byte)'z');
		String dump = DebugUtils.formatBytes(row);
		// Sixteen bytes fill a row, so 17 bytes take two lines. Past column 48 the row shows its
		// characters in two groups of eight.
		assertEquals(2, dump.split("\n").length);
		assertEquals(" zzzzzzzz zzzzzzzz", dump.split("\n")[0].substring(48));
		assertEquals("7a  z\n", dump.split("\n", 2)[1]);

		assertEquals("01:02:05", Format.duration(3725000));
		// Milliseconds are cut to whole seconds, and hours appear only when nonzero. 100 hours
		// takes three digits.
		assertEquals("02:05", Format.duration(125999));
		assertEquals("100:00:00", Format.duration(360000000L));
	}
}
