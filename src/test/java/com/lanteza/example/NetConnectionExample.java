/*
 * Drives a NetConnection over a real loopback socket, with each reply handler issuing the next
 * request. Handshake, connect, a call with four arguments and a ping therefore run strictly in
 * sequence, and the ping handler closes the connection. talk passes received bytes to
 * NetConnectionAdapter in a polling loop and returns the values the handlers collected, in order.
 * SocketSession adapts the socket to IConnectionSession by buffering reads in memory until the
 * adapter takes them. Its inner stream reports the protocol and WOWZSession that the library sets
 * on the session.
 */
package com.lanteza.example;

import com.lanteza.peerstub.MediaServerPeer;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.netconnection.NetConnection;
import com.lanteza.wms.netconnection.NetConnectionAdapter;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.transport.model.IConnectionOutputStream;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The library at work against a media server (or the stand-in com.lanteza.peerstub.MediaServerPeer):
 * connect, one call with arguments, a ping, close. Not part of the suite (surefire's default includes
 * skip the name): mvn -q test -Dtest=NetConnectionExample [-Dport=1935]
 */
@RunWith(RobolectricTestRunner.class)
public class NetConnectionExample
{
	@Test
	public void run() throws IOException
	{
		// Robolectric's log shadow prints android.util.Log output to the console, so the library's
		// logging shows up.
		ShadowLog.stream = System.out;
		// The port comes from the system property port, or 1935 when it is unset.
		talk(Integer.getInteger("port", 1935));
	}

	// returns what the handlers received: the connect's result, the call's result, the ping's time
	public static List<Object> talk(int port) throws IOException
	{
		List<Object> results = new ArrayList<Object>();
		NetConnection conn = new NetConnection();
		SocketSession session = new SocketSession(new Socket(InetAddress.getLoopbackAddress(), port));
		conn.setConnectionSession(session);
		// Each request sits in the previous reply's handler. Connect is sent only after the
		// handshake, the call only after the connect result, and the ping only after the call
		// result.
		conn.setHandshakeResult((c, f, p) ->
		{
			AMFDataObj props = new AMFDataObj();
			props.put("app", new AMFDataItem("live"));
			conn.callConnect((c1, f1, connected) ->
			{
				System.out.println("connect result: " + MediaServerPeer.show(connected));
				results.add(connected);
				conn.call("sum", (c2, f2, summed) ->
				{
					System.out.println("call result: " + MediaServerPeer.show(summed));
					results.add(summed);
					conn.ping((c3, id, elapsed, isResult) ->
					{
						System.out.println("ping " + id + ": " + elapsed + " ms");
						results.add(elapsed);
						conn.close();
					});
				}, 2, 3.5, "three", true);
			}, props, "user");
		});

		// onConnect runs once, before the loop hands any received bytes to onMessage.
		NetConnectionAdapter.onConnect(session, conn);
		// The loop stops when either end closes the socket or after ten seconds. onMessage runs
		// after every poll, even one that read nothing, because a timed-out poll still returns
		// true.
		long end = System.currentTimeMillis() + 10000;
		while (session.poll() && System.currentTimeMillis() < end)
			NetConnectionAdapter.onMessage(session, conn);
		// This close covers the timeout path, where the ping handler never ran.
		conn.close();
		return results;
	}

	/**
	 * Collects socket bytes in received until getData takes them; whatever getData leaves stays at
	 * the front for the next call.
	 */
	public static class SocketSession implements IConnectionSession
	{
		private final Socket socket;
		private final ByteArrayOutputStream received = new ByteArrayOutputStream();
		private final byte[] chunk = new byte[8192];
		private final Out out;
		private int protocol = 0;
		private WOWZSession wowzSession = null;

		public SocketSession(Socket socket) throws IOException
		{
			this.socket = socket;
			// A 10 ms read timeout turns each blocking read into a short poll, so the loop in talk
			// can keep checking its deadline.
			socket.setSoTimeout(10);
			out = new Out(socket.getOutputStream());
		}

		// waits up to 10 ms for bytes; false once either end closed
		public boolean poll() throws IOException
		{
			if (socket.isClosed())
				return false;
			try
			{
				int count = socket.getInputStream().read(chunk);
				// A negative count means the peer closed its end. Closing the socket as well makes
				// every later poll return false at once.
				if (count < 0)
				{
					socket.close();
					return false;
				}
				received.write(chunk, 0, count);
			}
			catch (SocketTimeoutException e)
			{
				// nothing came
			}
			return true;
		}

		public int getDataLenth()
		{
			return received.size();
		}

		/**
		 * Copies the first len buffered bytes to buf at off and keeps the rest. With 10 bytes
		 * buffered and len 4, bytes 4 to 9 become the new buffer. A len larger than getDataLenth
		 * makes arraycopy throw.
		 */
		public void getData(byte[] buf, int off, int len)
		{
			byte[] all = received.toByteArray();
			System.arraycopy(all, 0, buf, off, len);
			received.reset();
			received.write(all, len, all.length - len);
		}

		/**
		 * Each write is flushed at once, so the peer sees it without waiting for the buffer to
		 * fill. The method declares no checked exception, so IOException is wrapped.
		 */
		public void write(byte[] buf)
		{
			try
			{
				out.write(buf);
				out.flush();
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}

		public OutputStream getOutputStream()
		{
			return out;
		}

		public void setProtocol(int protocol)
		{
			this.protocol = protocol;
		}

		public void setWowzSession(WOWZSession wowzSession)
		{
			this.wowzSession = wowzSession;
		}

		public void close()
		{
			try
			{
				socket.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		}

		/**
		 * Reads protocol and wowzSession from the enclosing session at call time, so values set
		 * after construction are seen.
		 */
		private class Out extends BufferedOutputStream implements IConnectionOutputStream
		{
			Out(OutputStream out)
			{
				super(out);
			}

			public int getProtocol()
			{
				return protocol;
			}

			public WOWZSession getWOWZSession()
			{
				return wowzSession;
			}
		}
	}
}
