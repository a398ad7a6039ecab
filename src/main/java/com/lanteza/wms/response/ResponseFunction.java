/*
 * Builds one outgoing message and writes it to a stream through the WOWZ session that WOWZUtils
 * finds for that stream. A create method or setter fills a raw byte buffer, a ready byte array or
 * an AMF body list. It also sets the message type, source, timecode and channel number. write
 * sends the first of those payloads that is set, serialising a body with the object encoding of
 * the client, connection or AMFObj, and updates channel state kept in an AMFObj. Nothing is
 * written unless the stream's protocol is 4.
 */
package com.lanteza.wms.response;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.protocol.wowz.WOWZHeader;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.protocol.wowz.WOWZUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;
import java.nio.ByteBuffer;

public class ResponseFunction
{
	public static final String TAG = "";

	/**
	 * AMF values serialised at write time; used only when neither rawBytes nor messageBytes is
	 * set.
	 */
	private AMFDataList				body						= null;
	/**
	 * Ready payload sent as is; write prefers it over body.
	 */
	private byte[]					messageBytes				= null;
	private ByteBuffer				rawBytes					= null;
	private long					timecode					= 0;
	private int						src							= 0;
	/**
	 * Message type; the default 20 is one of the two values write switches when the object
	 * encoding is above zero.
	 */
	private int						type						= 20;
	/**
	 * Channel number put in the header when no AMFObj is held; 3 unless a create method or setter
	 * changes it.
	 */
	private int						retAMFNumber				= 3;

	/**
	 * Read by ResponseFunctions.output, which stops taking queued functions after the first one
	 * with this set.
	 */
	public boolean					doBreak						= false;
	/**
	 * When set, its id is the channel, and write records size, type, timecode and source on it.
	 */
	private AMFObj					amfObj						= null;
	private IClient					client						= null;
	private INetConnection			netConnection				= null;

	// serialize as AMF0
	private boolean					forceAMF0					= false;

	public ResponseFunction(IClient vclient)
	{
		this.client = vclient;
	}

	/**
	 * vAmfObj must not be null, since its id is read at once to choose the channel.
	 */
	public ResponseFunction(IClient vclient, AMFObj vAmfObj)
	{
		this.doBreak = false;
		this.amfObj = vAmfObj;
		this.retAMFNumber = this.amfObj.getId();
		this.client = vclient;
	}

	public ResponseFunction(INetConnection vnetConnection)
	{
		this.netConnection = vnetConnection;
	}

	public ResponseFunction(INetConnection vnetConnection, AMFObj vAmfObj)
	{
		this.doBreak = false;
		this.amfObj = vAmfObj;
		this.retAMFNumber = this.amfObj.getId();
		this.netConnection = vnetConnection;
	}

	/**
	 * Takes the stream's client when it has one, else its net connection; if both are null neither
	 * is held, so write uses the AMFObj's encoding and looks up no response object.
	 */
	public ResponseFunction(IMediaStream vStream, AMFObj vAmfObj)
	{
		this.doBreak = false;
		this.amfObj = vAmfObj;
		this.retAMFNumber = this.amfObj.getId();
		if (vStream.getClient() != null)
			this.client = vStream.getClient();
		else if (vStream.getNetConnection() != null)
			this.netConnection = vStream.getNetConnection();
	}

	public void setSrc(int vsrc)
	{
		src = vsrc;
	}

	/**
	 * Body becomes [name, transId, null]; for the three names isAmf0Command matches, the body is
	 * forced to AMF0.
	 */
	public void createDefaultMessage(String name, double transId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transId));
		body.add(new AMFDataItem()); // null value for parameters

		if (isAmf0Command(name))
			setForceAMF0(true);
		
	}

	/**
	 * Same as createDefaultMessage but without the trailing null, so the caller appends parameters
	 * with addBody.
	 */
	public void createConnectMessage(String name, double transId)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(name));
		body.add(new AMFDataItem(transId));
		
		if (isAmf0Command(name))
			setForceAMF0(true);
		
	}

	/**
	 * Starts a body holding only desc; further values go in through addBody.
	 */
	public void createSeekMessage(String desc)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(desc));
		
		if (isAmf0Command(desc))
			setForceAMF0(true);
		
	}

	public void createPlayStatusMessage(String level)
	{
		body = new AMFDataList();
		body.add(new AMFDataItem(level));

		if (isAmf0Command(level))
			setForceAMF0(true);
	
	}

	public void setMessageBytes(byte[] vMsgBuf)
	{
		messageBytes = vMsgBuf;
	}

	/**
	 * Copies the remaining bytes through a duplicate, so the caller's buffer position and limit
	 * stay unchanged.
	 */
	public void createBroadcastMessage(ByteBuffer data) 
	{
		messageBytes = new byte[data.remaining()];
		data.duplicate().get(messageBytes);
	}
	
	/**
	 * Type is 19 when createFlag is 0 and 16 otherwise, with source and timecode 0 on channel 4;
	 * as messageBytes is set, write sends these bytes unchanged and never applies the 19-to-16
	 * switch.
	 */
	public void createSOMessage(byte[] sharedObjectBytes, int createFlag)
	{
		messageBytes = sharedObjectBytes;
		src = 0;
		type = createFlag == 0 ? 19 : 16;
		timecode = 0;
		retAMFNumber = 4;
	}

	/**
	 * vtimecode is widened to long; type becomes 9 and the channel goes back to 3.
	 */
	public void createEnhancedSeekMessage(byte[] vMsgBuf, int vsrc, int vtimecode)
	{
		messageBytes = vMsgBuf;
		src = vsrc;
		type = 9;
		timecode = vtimecode;
		retAMFNumber = 3;
	}

	/**
	 * Needs a body from a create method first; on a null body this throws NullPointerException.
	 */
	public void addBody(AMFData obj)
	{
		body.add(obj);
	}

	public void setBody(int i, AMFData obj)
	{
		body.set(i, obj);
	}

	/**
	 * Replaces any earlier raw bytes rather than adding to them; write sends the whole wrapped
	 * array ahead of body and messageBytes.
	 */
	public void addBytes(byte[] buf)
	{
		this.rawBytes = ByteBuffer.wrap(buf);
	}

	public void setRetAMFNumber(int tagId)
	{
		this.retAMFNumber = tagId;
	}

	public long getTimecode()
	{
		return timecode;
	}

	public void setTimecode(long vTimecode)
	{
		this.timecode = vTimecode;
	}

	public void setType(int vType)
	{
		this.type = vType;
	}
	public int getType() 
	{
		return type;
	}
	
	public int write(OutputStream outStream, int chunkSize)
	{
		return write(outStream, false, chunkSize);
	}

	public boolean isForceAMF0()
	{
		return forceAMF0;
	}

	public void setForceAMF0(boolean isForceAMF0)
	{
		this.forceAMF0 = isForceAMF0;
	}

	/**
	 * Compares against three fixed names produced by Base64.split; a null cmdStr throws
	 * NullPointerException.
	 */
	private final boolean isAmf0Command(String cmdStr)
	{
		return cmdStr.equals(Base64.split("", -68)) || cmdStr.equals(Base64.split("", 6)) || cmdStr.equals(Base64.split("", -79));
	}

	/**
	 * Returns the sum of the counts from sendStart, writeData and sendStop, or 0 when that path is
	 * not taken; an exception is logged and the count so far is returned.
	 */
	public int write(OutputStream outStream, boolean forceReliable, int chunkSize)
	{
		int pos = 0;

		try
		{
			int protocol = WOWZUtils.getProtocol(outStream);
			WOWZSession wowzSession = WOWZUtils.getWOWZSession(outStream);

			// Raw bytes take priority and add nothing to the returned count.
			if (rawBytes != null)
			{
				byte[] buf = rawBytes.array();
				if (protocol == 4)
					wowzSession.wrapWrite(outStream, buf, 0, buf.length);
			}
			else if (body != null || messageBytes != null)
			{
				AMFDataList obody = body;
				int len = 0;
				long vTimecode = this.timecode;
				byte[] buf = null;
				boolean isTimecodeAbs = true;

				int retAMFNumberln = retAMFNumber;
				if (amfObj == null)
					retAMFNumberln = this.retAMFNumber;
				else
					retAMFNumberln = amfObj.getId();

				int srcInt = this.src;
				int typeInt = getType();

				// messageBytes beats body and is already encoded, so no type switch is made for
				// it.
				if (messageBytes != null)
				{
					buf = messageBytes;
					len = buf.length;
				}
				else if (obody != null)
				{
					final byte AMF3HEADER = 0;
					byte[] headerByte = null;
					int objectEncoding = 0;
					// Encoding comes from forced AMF0 first, then client, connection and AMFObj;
					// it stays 0 when none is held.
					if (isForceAMF0())
					{
						objectEncoding = 0;
					}
					else if (this.client != null)
					{
						objectEncoding = this.client.getObjectEncoding();
					}
					else if (this.netConnection != null)
					{
						objectEncoding = this.netConnection.getObjectEncoding();
					}
					else if (this.amfObj != null)
					{
						objectEncoding = this.amfObj.getObjectEncoding();
					}
					
					AMFDataContextSerialize amfContext = AMFData.createContextSerialize(0);
					
					// Example: with an object encoding of 3 and type 20, type 17 is sent and the
					// single zero byte is passed to serialize as header; other types keep their
					// number and get no header.
					if (objectEncoding > 0)
					{
						switch (typeInt)
						{
							// change to amf3 bytes if clients supports it
							case 20:
								typeInt = 17;
								headerByte = new byte[] { AMF3HEADER };
								amfContext.setTargetEncoding(objectEncoding);
								break;
							// change to amf3 bytes if clients supports it
							case 19:
								typeInt = 16;
								headerByte = new byte[] { AMF3HEADER };
								amfContext.setTargetEncoding(objectEncoding);
								break;
							default:
								break;
						}
					}

					buf = obody.serialize(amfContext, headerByte);

					len = buf.length;
				}

				if (protocol == 4)
				{
					WOWZHeader header = new WOWZHeader();

					// The first write on a new AMFObj, or any forceReliable write, uses an
					// absolute timecode; setNew(false) makes later writes on it relative unless
					// forced.
					if (amfObj != null)
					{
						isTimecodeAbs = amfObj.isNew() || forceReliable;
						amfObj.setNew(false);
						amfObj.setSize(len);
						amfObj.setType(typeInt);
						amfObj.setTimecode(vTimecode);
						if (isTimecodeAbs)
							amfObj.setAbsTimecodeLong(vTimecode);
						amfObj.setSrc(srcInt);
					}
					else
					{
						// Without an AMFObj the timecode stays absolute, and the channel's
						// response AMFObj, if the client or connection gives one, is updated to
						// match.
						AMFObj amfRetObj = null;

						if (this.client != null)
							amfRetObj = this.client.getResponseAMFObj(retAMFNumberln);
						else if (this.netConnection != null)
							amfRetObj = this.netConnection.getResponseAMFObj(retAMFNumberln);

						if (amfRetObj != null)
						{
							amfRetObj.setSize(len);
							amfRetObj.setType(typeInt);
							amfRetObj.setTimecode(vTimecode);
							amfRetObj.setAbsTimecodeLong(vTimecode);
							amfRetObj.setSrc(srcInt);
						}
					}

					header.cid = retAMFNumberln;
					header.timecode = vTimecode;
					header.isTimecodeAbs = isTimecodeAbs;
					header.size = len;
					header.type = typeInt;
					header.src = srcInt;
					// Called after every header field is assigned.
					header.updateFlags();

					// These three session calls frame one message, and their returned counts make
					// up pos.
					pos += wowzSession.sendStart(outStream);
					pos += wowzSession.writeData(outStream, header, buf, 0, len);
					pos += wowzSession.sendStop(outStream);
				}
			}
		}
		catch (Exception ex)
		{
			Log.e(FLVUtils.replace(54, ""), FLVUtils.replace(527, "") + ex.toString());
			ex.printStackTrace();
		}

		return pos;
	}
}
