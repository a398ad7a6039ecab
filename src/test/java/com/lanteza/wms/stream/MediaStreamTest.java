package com.lanteza.wms.stream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.request.RequestFunction;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class MediaStreamTest
{
	private static final byte[] AAC_CONFIG = {(byte)0xAF, 0x00, 0x12, 0x10};
	private static final byte[] AUDIO = {(byte)0xAF, 0x01, 0x21, 0x22};
	private static final byte[] AVC_CONFIG = {0x17, 0x00, 0, 0, 0, 1};
	private static final byte[] VIDEO = {0x27, 0x01, 0, 0, 0, 9};

	// sends a packet in two pieces, as the chunks of a message come
	private static void send(MediaStream ms, int type, long tc, byte[] data)
	{
		int half = data.length / 2;
		if (type == 8)
		{
			ms.startAudioPacket(tc, data.length);
			ms.addAudioData(data, half, 0);
			ms.addAudioData(data, data.length - half, half);
		}
		else if (type == 9)
		{
			ms.startVideoPacket(tc, data.length);
			ms.addVideoData(data, half, 0);
			ms.addVideoData(data, data.length - half, half);
		}
		else
		{
			ms.startDataPacket(tc, data.length);
			ms.addDataData(data, half, 0);
			ms.addDataData(data, data.length - half, half);
		}
	}

	private static byte[] amf(AMFData... items)
	{
		AMFDataList list = new AMFDataList();
		for (AMFData item : items)
			list.add(item);
		return list.serialize(AMFData.createContextSerialize(0), null);
	}

	// the onMetaData name is a hidden string, so it is the empty name here
	private static final byte[] ON_METADATA = amf(new AMFDataItem(""), new AMFDataItem(""), new AMFDataMixedArray());

	private static String played(MediaStream ms)
	{
		StringBuilder out = new StringBuilder();
		long seq = ms.getPlayPackets().isEmpty() ? 0 : ms.getPlayPackets().get(0).getSeq();
		for (AMFPacket p : ms.getPlayPackets())
		{
			assertEquals(seq++, p.getSeq());
			out.append(p.getType() == 8 ? " A" : p.getType() == 9 ? " V" : " D").append(p.getAbsTimecode());
		}
		return out.toString().trim();
	}

	@Test
	public void assemblesKeepsConfigsAndInterleavesByTimecode()
	{
		MediaStream ms = new MediaStream();
		send(ms, 8, 0, AAC_CONFIG);
		send(ms, 9, 0, AVC_CONFIG);
		send(ms, 18, 0, ON_METADATA);
		send(ms, 8, 10, AUDIO);
		send(ms, 9, 20, VIDEO);
		send(ms, 8, 30, AUDIO);
		send(ms, 9, 40, VIDEO);
		assertEquals("A10 V20", played(ms));
		send(ms, 18, 25, amf(new AMFDataItem("onCuePoint")));
		send(ms, 8, 50, AUDIO);
		assertEquals("A10 V20 D25 A30", played(ms));
		send(ms, 8, 60, AAC_CONFIG);
		send(ms, 9, 70, VIDEO);
		assertEquals("A10 V20 D25 A30 V40 A50", played(ms));
		assertEquals(1, ms.getPlayPackets().get(0).getSeq());
		assertEquals(0, ms.getAudioCodecConfigPacket(59).getAbsTimecode());
		assertEquals(60, ms.getAudioCodecConfigPacket(60).getAbsTimecode());
		assertEquals(0x12, ms.getAudioCodecConfigPacket(60).getData()[2]);
		assertEquals(0, ms.getOnMetaData(1000).getAbsTimecode());
	}

	@Test
	public void partialPacketsWaitForTheirLastPiece()
	{
		MediaStream ms = new MediaStream();
		ms.startAudioPacket(0, 4);
		ms.addAudioData(AAC_CONFIG, 3, 0);
		assertNull(ms.getAudioCodecConfigPacket(0));
		// a continuation restarts the timecode, not the packet
		ms.startAudioPacket(5, 4);
		ms.addAudioData(AAC_CONFIG, 1, 3);
		assertEquals(5, ms.getAudioCodecConfigPacket(5).getAbsTimecode());
		assertEquals(0x10, ms.getAudioCodecConfigPacket(5).getData()[3]);
		assertNull(ms.getAudioCodecConfigPacket(4));
	}

	@Test
	public void bookkeepingKeepsTheLatestAndTrims()
	{
		MediaStream ms = new MediaStream();
		for (int tc = 0; tc < 25; tc++)
			send(ms, 9, tc, AVC_CONFIG);
		assertNull(ms.getVideoCodecConfigPacket(4));
		assertEquals(24, ms.getVideoCodecConfigPacket(100).getAbsTimecode());
		// the one found is the latest at or before the timecode
		send(ms, 18, 0, ON_METADATA);
		send(ms, 18, 0, ON_METADATA);
		send(ms, 18, 80, ON_METADATA);
		assertEquals(80, ms.getOnMetaData(90).getAbsTimecode());

		ms = new MediaStream();
		ms.setPacketsListMaxSize(3);
		ms.setPacketsListMaxWaiting(2);
		for (int tc = 0; tc < 100; tc += 10)
			send(ms, 8, tc, AUDIO);
		assertEquals("A60 A70 A80", played(ms));
		assertEquals(7, ms.getPlayPackets().get(0).getSeq());
	}

	@Test
	public void videoGoesOnWhenAudioStops()
	{
		MediaStream ms = new MediaStream();
		send(ms, 8, 100, AUDIO);
		for (int tc = 110; tc <= 170; tc += 10)
			send(ms, 9, tc, VIDEO);
		assertEquals("A100 V110 V120 V130 V140", played(ms));
	}

	@Test
	public void callbacksByName()
	{
		final List<String> calls = new ArrayList<String>();
		MediaStream ms = new MediaStream();
		IMediaStreamCallback callback = new IMediaStreamCallback()
		{
			public void onCallback(IMediaStream stream, RequestFunction function, AMFDataList params)
			{
				calls.add(params.getString(0) + params.size());
			}
		};
		ms.registerCallback("onFoo", callback);
		AMFDataList message = new AMFDataList();
		message.add(new AMFDataItem("onFoo"));
		message.add(new AMFDataItem(1));
		ms.handleCallback(new RequestFunction(message));
		message.set(0, new AMFDataItem("onBar"));
		ms.handleCallback(new RequestFunction(message));
		message.set(0, new AMFDataItem(2));
		ms.handleCallback(new RequestFunction(message));
		ms.unregisterCallback("onFoo");
		message.set(0, new AMFDataItem("onFoo"));
		ms.handleCallback(new RequestFunction(message));
		assertEquals("[onFoo2]", calls.toString());
	}
}
