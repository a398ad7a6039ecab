/*
 * Turns session bytes into WOWZ frames. processNextRequest joins any left-over tail with the new
 * data, reads header after header, and hands each non-protocol frame to dispatch. dispatch updates
 * the channel's absolute timecode, then routes the frame by message type to the connection, the
 * source's media stream or a waiting call result. Frames it does not take go to the caller's list,
 * and a frame cut off at the end is saved with setLeftOverData for the next call.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.util.List;

/**
 * the frames received: each complete one is dispatched, an incomplete tail waits as left-over data
 */
public class NetConnectionProcessData
{
	// list gets the header of every frame nothing took
	public static void processNextRequest(INetConnection conn, IConnectionSession session, List list)
	{
		byte[] leftOverData = conn.getLeftOverData();
		// The old tail is cleared first, so a tail saved below replaces it rather than adding to
		// it.
		conn.clearLeftOverData();
		int start = leftOverData == null ? 0 : leftOverData.length;
		int size = session.getDataLenth();
		byte[] data = new byte[start + size];
		if (leftOverData != null)
			System.arraycopy(leftOverData, 0, data, 0, start);
		session.getData(data, start, size);
		// Only the newly read bytes are counted, because the left-over bytes were counted on the
		// earlier call.
		conn.incrementTotalInBytes(size);

		int pos = 0;
		while (pos < data.length)
		{
			WOWZHeader header = new WOWZHeader();
			int len = conn.getWowzSession().readHeader(header, data, pos, data.length - pos);
			// Stops when the header is incomplete or its body has not fully arrived; for example,
			// with 10 bytes left, a 7-byte header and size 5, all 10 bytes wait for later.
			if (len < 0 || data.length - pos - len < header.size)
				break;
			pos += len;
			// Protocol frames are stepped over without being dispatched.
			if (!header.isProtocol && !dispatch(conn, header, data, pos))
				list.add(header);
			pos += header.size;
		}
		if (pos < data.length)
			conn.setLeftOverData(data, pos, data.length - pos);
	}

	private static boolean dispatch(INetConnection conn, WOWZHeader header, byte[] data, int off)
	{
		// the channel keeps the absolute timecode that relative ones add to
		List channels = conn.getReqAMFObjs();
		while (channels.size() <= header.cid)
			channels.add(null);
		AMFObj channel = (AMFObj)channels.get(header.cid);
		if (channel == null)
		{
			channel = new AMFObj(header.cid, conn.getObjectEncoding());
			channels.set(header.cid, channel);
		}
		// For example, a stored 1000 plus a relative 40 gives 1040, which is kept for the next
		// frame; an absolute timecode replaces the stored value.
		long timecode = header.isTimecodeAbs ? header.timecode : channel.getAbsTimecodeLong() + header.timecode;
		channel.setAbsTimecodeLong(timecode);

		IMediaStream stream = conn.getStreams().get(header.src);
		switch (header.type)
		{
			case 1:
				conn.setReceiveChunkSize(BufferUtils.byteArrayToInt(data, off, 4));
				return true;
			case 4:
				// user control: 7 answers a ping
				if (header.size < 6 || BufferUtils.byteArrayToInt(data, off, 2) != 7)
					return false;
				conn.handlePingResult(BufferUtils.byteArrayToInt(data, off+2, 4), true);
				return true;
			case 8:
				if (stream == null)
					return false;
				stream.startAudioPacket(timecode, header.size);
				stream.addAudioData(data, header.size, off);
				return true;
			case 9:
				if (stream == null)
					return false;
				stream.startVideoPacket(timecode, header.size);
				stream.addVideoData(data, header.size, off);
				return true;
			case 18:
				if (stream == null)
					return false;
				stream.startDataPacket(timecode, header.size);
				stream.addDataData(data, header.size, off);
				return true;
			case 20:
				AMFDataList message = new AMFDataList(data, off, header.size);
				if (message.size() == 0)
					return false;
				RequestFunction function = new RequestFunction(message);
				AMFData id = message.size() > 1 ? message.get(1) : null;
				INetConnectionCallResult result = id != null && id.getValue() instanceof Double ? conn.getCallResults().remove((Double)id.getValue()) : null;
				if (result != null)
					result.onResult(conn, function, message);
				else if (stream != null)
					stream.handleCallback(function);
				else
					conn.handleCallback(function);
				return true;
		}
		return false;
	}
}
