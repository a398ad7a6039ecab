// Stand-in for the media server's end of a NetConnection, on 127.0.0.1: answers the handshake with its
// marker block (without it when started with "nomarker"), reads the client's WOWZ frames with the
// library's framing and prints them, answers pings, and answers each command carrying an invoke id
// with a result echoing the command's values.
// Start: java -cp target/classes com.lanteza.peerstub.MediaServerPeer <port> [nomarker]
package com.lanteza.peerstub;

import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.netconnection.NetConnectionHandshake;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZProtocolMsgBase;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class MediaServerPeer extends Thread
{
	private final ServerSocket server;
	private final boolean marker;

	public MediaServerPeer(int port, boolean marker) throws IOException
	{
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
		this.marker = marker;
		setDaemon(true);
	}

	public int getPort()
	{
		return server.getLocalPort();
	}

	public static void main(String[] args) throws IOException
	{
		MediaServerPeer peer = new MediaServerPeer(Integer.parseInt(args[0]), args.length < 2);
		System.out.println("peer: listening on 127.0.0.1:" + peer.getPort());
		peer.run();
	}

	public void run()
	{
		while (true)
		{
			try (Socket socket = server.accept())
			{
				serve(socket);
			}
			catch (IOException e)
			{
				System.out.println("peer: " + e);
			}
		}
	}

	private void serve(Socket socket) throws IOException
	{
		DataInputStream in = new DataInputStream(socket.getInputStream());
		OutputStream out = new BufferedOutputStream(socket.getOutputStream());
		byte[] c1 = new byte[1537];
		in.readFully(c1);
		if (WOWZUtils.getWOWZClientVersion(c1, 1) == WOWZUtils.VERSION_NOTSUPPORTED)
		{
			System.out.println("peer: not a WOWZ client");
			return;
		}
		byte[] s1 = marker ? NetConnectionHandshake.clientHandshakeRTMPFMS3_wowz1 : new byte[1536];
		out.write(3);
		out.write(s1);
		out.write(c1, 1, 1536);
		out.flush();
		byte[] c2 = new byte[1536];
		in.readFully(c2);
		System.out.println("peer: handshake " + (Arrays.equals(c2, s1) ? "answered" : "answered wrongly"));

		WOWZSession wowz = new WOWZSession(WOWZUtils.VERSION_1, WOWZUtils.TYPE_SERVER);
		byte[] data = new byte[0];
		byte[] chunk = new byte[8192];
		int count;
		while ((count = in.read(chunk)) > 0)
		{
			data = Arrays.copyOf(data, data.length + count);
			System.arraycopy(chunk, 0, data, data.length - count, count);
			WOWZHeader header = new WOWZHeader();
			int pos = 0;
			int len;
			while ((len = wowz.readHeader(header, data, pos, data.length - pos)) >= 0 && data.length - pos - len >= header.size)
			{
				answer(wowz, out, header, data, pos + len);
				pos += len + header.size;
			}
			data = Arrays.copyOfRange(data, pos, data.length);
		}
		System.out.println("peer: client closed");
	}

	private static void answer(WOWZSession wowz, OutputStream out, WOWZHeader header, byte[] data, int off) throws IOException
	{
		if (header.isProtocol)
		{
			System.out.println("peer: protocol message " + WOWZProtocolMsgBase.parse(data, off, header.size).msgId);
			return;
		}
		switch (header.type)
		{
			case 1:
				System.out.println("peer: chunk size " + BufferUtils.byteArrayToInt(data, off, 4));
				return;
			case 4:
				System.out.println("peer: user control " + BufferUtils.byteArrayToInt(data, off, 2) + ", " + BufferUtils.byteArrayToInt(data, off+2, 4));
				if (BufferUtils.byteArrayToInt(data, off, 2) == 6)
				{
					byte[] pong = Arrays.copyOfRange(data, off, off + header.size);
					pong[1] = 7;
					send(wowz, out, header, pong);
				}
				return;
			case 20:
				AMFDataList command = new AMFDataList(data, off, header.size);
				System.out.println("peer: command " + show(command) + " on channel " + header.cid + ", src " + header.src);
				if (command.size() > 1 && command.get(1).getValue() instanceof Double && (Double)command.get(1).getValue() > 0)
					send(wowz, out, header, command.serialize(AMFData.createContextSerialize(0), null));
				return;
		}
		System.out.println("peer: type " + header.type + ", " + header.size + " bytes");
	}

	private static void send(WOWZSession wowz, OutputStream out, WOWZHeader to, byte[] body) throws IOException
	{
		WOWZHeader header = new WOWZHeader();
		header.cid = to.cid;
		header.type = to.type;
		header.src = to.src;
		header.size = body.length;
		header.isTimecodeAbs = true;
		header.updateFlags();
		wowz.sendStart(out);
		wowz.writeData(out, header, body, 0, body.length);
		wowz.sendStop(out);
	}

	// an AMF value as text: lists in [], objects in {}
	public static String show(AMFData data)
	{
		Object value = data.getValue();
		if (value instanceof List)
			return ((List<AMFData>)value).stream().map(MediaServerPeer::show).collect(Collectors.joining(", ", "[", "]"));
		if (value instanceof Map)
			return ((Map<String, AMFData>)value).entrySet().stream().map(e -> e.getKey() + "=" + show(e.getValue())).collect(Collectors.joining(", ", "{", "}"));
		return String.valueOf(value);
	}
}
