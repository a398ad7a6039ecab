package com.lanteza.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFPacket;

import org.junit.Test;

import java.util.Map;

public class FLVUtilsTest
{
	static AMFPacket packet(int type, byte[] data)
	{
		AMFPacket packet = new AMFPacket(type, 1, data.length);
		packet.addData(data, data.length, 0);
		return packet;
	}

	static AMFPacket packet(int type, int... values)
	{
		byte[] data = new byte[values.length];
		for (int i = 0; i < values.length; i++)
			data[i] = (byte)values[i];
		return packet(type, data);
	}

	// the onMetaData name is a hidden string, so here it is the empty name
	static byte[] metaData(AMFData... items)
	{
		AMFDataList list = new AMFDataList();
		for (AMFData item : items)
			list.add(item);
		return list.serialize(AMFData.createContextSerialize(0), null);
	}

	@Test
	public void inspectsBuiltPackets()
	{
		AMFPacket avcKey = packet(9, 0x17, 0x01, 0x00, 0x00, 0x21);
		assertTrue(FLVUtils.isVideoKeyFrame(avcKey));
		assertFalse(FLVUtils.isVideoCodecConfig(avcKey));
		assertEquals(7, FLVUtils.getVideoCodec(avcKey));
		assertEquals(FLVUtils.FLV_KFRAME, FLVUtils.getVideoFrameType(avcKey));
		assertEquals(33, FLVUtils.getVideoTimecodeOffset(avcKey));

		AMFPacket avcConfig = packet(9, 0x17, 0x00, 0, 0, 0);
		assertTrue(FLVUtils.isVideoCodecConfig(avcConfig));
		assertFalse(FLVUtils.isVideoKeyFrame(avcConfig));

		AMFPacket aacConfig = packet(8, 0xAF, 0x00, 0x12, 0x10);
		assertTrue(FLVUtils.isAudioCodecConfig(aacConfig));
		assertEquals(10, FLVUtils.getAudioCodec(aacConfig));
		assertFalse(FLVUtils.isAudioCodecConfig(packet(8, 0xAF, 0x01)));

		AMFDataMixedArray info = new AMFDataMixedArray();
		info.put("duration", new AMFDataItem(12));
		AMFPacket onMetaData = packet(18, metaData(new AMFDataItem(""), new AMFDataItem(""), info));
		assertTrue(FLVUtils.isOnMetadataPacket(onMetaData));
		Map<?, ?> entries = (Map<?, ?>)FLVUtils.extractDataFromOnMetaData(onMetaData).getValue();
		assertEquals(12.0, ((AMFData)entries.get("duration")).getValue());
	}

	@Test
	public void codecAndFrameRules()
	{
		// inter frame with a negative composition offset
		AMFPacket inter = packet(9, 0x27, 0x01, 0xFF, 0xFF, 0xF6);
		assertFalse(FLVUtils.isVideoKeyFrame(inter));
		assertEquals(FLVUtils.FLV_PFRAME, FLVUtils.getVideoFrameType(inter));
		assertEquals(-10, FLVUtils.getVideoTimecodeOffset(inter));
		// Sorenson key frame: no sequence marker, no composition offset
		assertTrue(FLVUtils.isVideoKeyFrame(packet(9, 0x12, 0x00)));
		assertEquals(0, FLVUtils.getVideoTimecodeOffset(packet(9, 0x12, 0x00, 0x00, 0x00, 0x21)));
		// AVC end of sequence is not a key frame
		assertFalse(FLVUtils.isVideoKeyFrame(packet(9, 0x17, 0x02)));
		// MP3 has no codec config; a one-byte packet gives a codec but no config
		assertFalse(FLVUtils.isAudioCodecConfig(packet(8, 0x2F, 0x00)));
		assertEquals(2, FLVUtils.getAudioCodec(packet(8, 0x2F)));
		assertFalse(FLVUtils.isAudioCodecConfig(packet(8, 0xAF)));
		// the wrong message type or too short a packet gives nothing
		assertEquals(-1, FLVUtils.getAudioCodec(packet(9, 0xAF)));
		assertEquals(0, FLVUtils.getVideoTimecodeOffset(packet(9, 0x17, 0x01, 0xFF)));
		// chunk header form: type at 0, first data byte at 3
		assertTrue(FLVUtils.isVideoKeyFrame(new int[] {9, 0, 0, 0x17, 0x01}));
	}

	@Test
	public void onMetaDataNeedsItsNamesAndAMixedArray()
	{
		AMFDataMixedArray info = new AMFDataMixedArray();
		byte[][] notMeta = {
				metaData(new AMFDataItem(""), new AMFDataItem("")),
				metaData(new AMFDataItem("onCuePoint"), info),
				metaData(new AMFDataItem(true), new AMFDataItem(""), info)};
		for (byte[] data : notMeta)
			assertFalse(FLVUtils.isOnMetadataPacket(packet(18, data)));
		// an AMF3 data message: a leading zero byte before the names
		byte[] data = metaData(new AMFDataItem(""), new AMFDataItem(""), info);
		byte[] withZero = new byte[data.length + 1];
		System.arraycopy(data, 0, withZero, 1, data.length);
		AMFPacket p = packet(15, withZero);
		assertTrue(FLVUtils.isOnMetadataPacket(p));
		assertEquals(info.getType(), FLVUtils.extractDataFromOnMetaData(p).getType());
		// a name followed by something other than a mixed array is not extracted
		p = packet(18, metaData(new AMFDataItem(""), new AMFDataItem(""), new AMFDataItem("")));
		assertTrue(FLVUtils.isOnMetadataPacket(p));
		assertNull(FLVUtils.extractDataFromOnMetaData(p));
	}
}
