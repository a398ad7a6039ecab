/*
 * Exercises NetConnection against a peer over loopback, and without a socket by feeding it
 * hand-built frames. frame writes a WOWZHeader and body, command serializes AMF0 arguments, and
 * pong builds a ping reply body. feed hands one read's bytes to
 * NetConnectionProcessData.processNextRequest through a stub session. Handlers record into got,
 * which tests check for order and content; JUnit makes a new instance per test, so conn and got
 * start fresh each time.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.example.NetConnectionExample;
import com.lanteza.peerstub.MediaServerPeer;
import com.lanteza.util.AMFUtils;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.transport.model.IConnectionOutputStream;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class NetConnectionTest
{
	private final NetConnection conn = new NetConnection();
	private final List<Object> got = new ArrayList<Object>();

	@Test(timeout = 30000)
	public void connectsCallsAndPingsThroughThePeer() throws IOException
	{
		// Port 0 asks the system for a free port, which getPort reads back.
		MediaServerPeer peer = new MediaServerPeer(0, true);
		peer.start();
		List<Object> results = NetConnectionExample.talk(peer.getPort());

		assertEquals(3, results.size());
		AMFDataList connected = (AMFDataList)results.get(0);
		// The connect reply should carry 1.0 at index 1, the properties at index 2 and the extra
		// argument at index 3.
		assertEquals(1.0, connected.get(1).getValue());
		assertEquals("{app=live}", MediaServerPeer.show(connected.get(2)));
		assertEquals("user", connected.getString(3));
		AMFDataList summed = (AMFDataList)results.get(1);
		assertEquals("sum", summed.getString(0));
		// Index 2 is not checked, and the argument 2 comes back as the double 2.0.
		assertEquals(Arrays.asList(2.0, 2.0, 3.5, "three", true), Arrays.asList(summed.get(1).getValue(),
				summed.get(3).getValue(), summed.get(4).getValue(), summed.get(5).getValue(), summed.get(6).getValue()));
		assertTrue((Long)results.get(2) >= 0);
	}

	@Test(timeout = 30000)
	public void refusesAServerBlockWithoutTheMarker() throws IOException
	{
		MediaServerPeer peer = new MediaServerPeer(0, false);
		peer.start();
		NetConnectionExample.SocketSession session = new NetConnectionExample.SocketSession(new Socket(InetAddress.getLoopbackAddress(), peer.getPort()));
		conn.setHandshakeResult((c, f, p) -> got.add("handshake"));
		NetConnectionAdapter.onConnect(session, conn);
		// There is no deadline here: the loop ends only when the socket closes, and the test
		// timeout bounds it.
		while (session.poll())
			NetConnectionAdapter.onMessage(session, conn);

		// The handshake stops at stage 2 with no WOWZSession, and the handshake handler never
		// runs.
		assertNull(conn.getWowzSession());
		assertEquals(2, conn.getHandshake());
		assertTrue(got.isEmpty());
	}

	@Test
	public void headerWidensEachFieldUnderItsFlag() throws IOException
	{
		WOWZSession session = new WOWZSession(1, 0);
		long[][] cases = {
			// cid, size, timecode, absolute, src, protocol, header length
			{3, 10, 5, 0, 1, 0, WOWZUtils.MIN_HEADER_SIZE},
			{300, 10, 5, 0, 1, 0, 8},
			{3, 70000, 5, 0, 1, 0, 9},
			{3, 10, 300, 0, 1, 0, 10},
			{3, 10, 300, 1, 1, 0, 10},
			{3, 10, 1L << 33, 1, 1, 0, 14},
			{3, 10, 5, 0, 300, 0, 10},
			{3, 10, 5, 0, 1, 1, 7},
			{300, 70000, 1L << 33, 1, 70000, 0, WOWZUtils.MAX_HEADER_SIZE},
		};
		for (long[] c : cases)
		{
			WOWZHeader out = new WOWZHeader();
			out.cid = (int)c[0];
			out.size = (int)c[1];
			out.timecode = c[2];
			out.isTimecodeAbs = c[3] == 1;
			out.src = (int)c[4];
			out.isProtocol = c[5] == 1;
			out.type = 20;
			out.updateFlags();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			// An empty body makes the returned count the header length alone.
			assertEquals(c[6], session.writeData(bytes, out, new byte[0], 0, 0));

			WOWZHeader in = new WOWZHeader();
			byte[] b = bytes.toByteArray();
			// One byte short, readHeader returns -1 instead of reading a partial header.
			assertEquals(-1, session.readHeader(in, b, 0, b.length - 1));
			// With all the bytes it returns the same length, and every field, flags included,
			// matches the written header.
			assertEquals(c[6], session.readHeader(in, b, 0, b.length));
			assertArrayEquals(fields(out), fields(in));
		}
	}

	@Test
	public void assemblesFramesSplitAcrossReads() throws IOException
	{
		conn.call("echo", (c, f, p) -> got.add(p.getString(3)));
		MediaStream stream = new MediaStream();
		conn.getStreams().put(1, stream);
		// The three frames are a result for invoke id 1, an absolute audio timecode of 1000 on src
		// 1, and a relative one of 40.
		byte[] all = concat(frame(3, 20, 0, 0, true, command("", 1.0, null, "done")),
				frame(4, 8, 1, 1000, true, new byte[] {(byte)0xAF, 1, 2}),
				frame(4, 8, 1, 40, false, new byte[] {(byte)0xAF, 1, 3}));
		// Fed five bytes at a time with the last byte held back, so frames cross read boundaries
		// and the final frame stays incomplete.
		for (int i = 0; i < all.length - 1; i += 5)
			feed(Arrays.copyOfRange(all, i, Math.min(i + 5, all.length - 1)));
		assertEquals(Arrays.asList("done"), got);
		// The relative frame is not yet whole, so the timecode is still 1000 and its bytes wait as
		// leftover data.
		assertEquals(1000, stream.getAudioTC());
		assertNotNull(conn.getLeftOverData());

		feed(Arrays.copyOfRange(all, all.length - 1, all.length));
		// The last byte completes the frame: 1000 + 40 gives 1040, and nothing is left over.
		assertEquals(1040, stream.getAudioTC());
		assertNull(conn.getLeftOverData());
		// The count covers every byte fed, including those held over between reads.
		assertEquals(all.length, conn.getTotalInBytes());
	}

	@Test
	public void resultsFindTheirHandlersByInvokeId() throws IOException
	{
		conn.call("a", (c, f, p) -> got.add("a:" + p.getString(3)));
		conn.call("b", (c, f, p) -> got.add("b:" + p.getString(3)));
		conn.registerCallback("note", (c, f, p) -> got.add("note:" + p.getString(3)));
		MediaStream stream = new MediaStream();
		stream.registerCallback("note", (s, f, p) -> got.add("stream:" + p.getString(3)));
		conn.getStreams().put(1, stream);
		// Results arrive in reverse order of the calls, and each reaches the handler with the
		// matching invoke id. The named command goes to the connection's callback, and the one on
		// src 1 goes to the stream's callback.
		feed(concat(frame(3, 20, 0, 0, true, command("", 2.0, null, "B")),
				frame(3, 20, 0, 0, false, command("", 1.0, null, "A")),
				frame(3, 20, 0, 0, false, command("note", 1.0, null, "again")),
				frame(5, 20, 1, 0, true, command("note", 0.0, null, "S"))));
		assertEquals(Arrays.asList("b:B", "a:A", "note:again", "stream:S"), got);
	}

	@Test
	public void pingsAreAnsweredByIdOrTimeOut() throws IOException
	{
		INetConnectionPingResult handler = (c, pingId, elapsed, isResult) -> got.add(pingId + ":" + isResult + ":" + (elapsed >= 0));
		int id = conn.ping(handler);
		// A reply with the wrong id is ignored.
		feed(frame(2, 4, 0, 0, true, pong(id + 1)));
		assertTrue(got.isEmpty());
		feed(frame(2, 4, 0, 0, true, pong(id)));
		assertEquals(Arrays.asList(id + ":true:true"), got);

		NetConnectionPingResult pings = new NetConnectionPingResult();
		pings.add(100, 7, handler);
		// add takes the send time, the id and the handler. A check exactly PING_TIMEOUT after
		// sending keeps the ping, and one millisecond later it expires, calling the handler with
		// isResult false.
		pings.checkPingTimeout(conn, 100 + NetConnectionPingResult.PING_TIMEOUT);
		assertTrue(pings.exists(7));
		pings.checkPingTimeout(conn, 101 + NetConnectionPingResult.PING_TIMEOUT);
		assertFalse(pings.exists(7));
		assertEquals(Arrays.asList(id + ":true:true", "7:false:true"), got);
	}

	@Test
	public void publishStreamsTakeFreedSlotsFirst()
	{
		MediaStream a = new MediaStream();
		MediaStream b = new MediaStream();
		MediaStream c = new MediaStream();
		conn.addPublishStreams(a);
		conn.addPublishStreams(b);
		// The first publish stream takes index 5 and the second index 8. Each uses three
		// consecutive ids for data, audio and video, so b gets 8, 9 and 10.
		assertEquals(5, conn.getRespAFMIndex(a));
		assertEquals(8, conn.getRespAMFDataObj(b).getId());
		assertEquals(9, conn.getRespAMFAudioObj(b).getId());
		assertEquals(10, conn.getRespAMFVideoObj(b).getId());

		conn.removePublishStreams(a);
		assertEquals(-1, conn.getRespAFMIndex(a));
		assertNull(conn.getRespAMFAudioObj(a));
		conn.addPublishStreams(c);
		// Removing a frees its slot, so c takes index 5 instead of a new one, while b stays at 8.
		assertEquals(5, conn.getRespAFMIndex(c));
		assertEquals(8, conn.getRespAFMIndex(b));
	}

	@Test
	public void broadcastSendsTheBufferFromPositionToLimit()
	{
		// Collects what ResponseFunction writes in memory, reporting protocol 4 and its own
		// WOWZSession.
		class Out extends ByteArrayOutputStream implements IConnectionOutputStream
		{
			private final WOWZSession session = new WOWZSession(1, 0);

			public int getProtocol()
			{
				return 4;
			}

			public WOWZSession getWOWZSession()
			{
				return session;
			}
		}
		Out slice = new Out();
		Out whole = new Out();
		ResponseFunction resp = new ResponseFunction(conn);
		// The slice holds bytes 2, 3, 4 and starts at array offset 1. Its output must equal
		// writing those three bytes directly.
		resp.createBroadcastMessage(ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5}, 1, 3).slice());
		resp.write(slice, 0);
		resp.setMessageBytes(new byte[] {2, 3, 4});
		resp.write(whole, 0);
		assertArrayEquals(whole.toByteArray(), slice.toByteArray());
	}

	private static long[] fields(WOWZHeader h)
	{
		// Flattens a header into longs so the written and read headers compare in one assertion;
		// the booleans become 1 or 0.
		return new long[] {h.flags, h.type, h.cid, h.size, h.timecode, h.src, h.isTimecodeAbs ? 1 : 0, h.isProtocol ? 1 : 0};
	}

	private static byte[] frame(int cid, int type, int src, long timecode, boolean abs, byte[] body) throws IOException
	{
		WOWZHeader h = new WOWZHeader();
		h.cid = cid;
		h.type = type;
		h.src = src;
		h.timecode = timecode;
		h.isTimecodeAbs = abs;
		h.size = body.length;
		// updateFlags derives the flags from the fields set above, so it has to come after them
		// and before writing.
		h.updateFlags();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new WOWZSession(1, 0).writeData(out, h, body, 0, body.length);
		return out.toByteArray();
	}

	private static byte[] command(Object... values)
	{
		AMFDataList list = new AMFDataList();
		for (AMFData value : AMFUtils.convertParams(values))
			list.add(value);
		return list.serialize(AMFData.createContextSerialize(0), null);
	}

	private static byte[] pong(int id)
	{
		// Six bytes: a two-byte event type with 7 in the low byte, then the 4-byte ping id from
		// offset 2.
		byte[] b = new byte[6];
		b[1] = 7;
		BufferUtils.intToByteArray(id, b, 2, 4);
		return b;
	}

	private static byte[] concat(byte[]... parts)
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	// hands the connection one read's bytes
	private void feed(byte[] read)
	{
		// Each read gets a new WOWZSession. Partial frames survive between reads only as conn's
		// leftover data.
		conn.setWowzSession(new WOWZSession(1, 0));
		NetConnectionProcessData.processNextRequest(conn, new IConnectionSession()
		{
			public int getDataLenth()
			{
				return read.length;
			}

			// This stub always copies from the start of read, so it serves one request for the
			// whole read.
			public void getData(byte[] buf, int off, int len)
			{
				System.arraycopy(read, 0, buf, off, len);
			}

			public void write(byte[] buf)
			{
			}

			public OutputStream getOutputStream()
			{
				return null;
			}

			public void setProtocol(int protocol)
			{
			}

			public void setWowzSession(WOWZSession wowzSession)
			{
			}

			public void close()
			{
			}
		}, new ArrayList());
	}
}
