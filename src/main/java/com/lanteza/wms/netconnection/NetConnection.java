/*
 * Holds the client-side state of one streaming connection and turns outgoing calls into queued
 * response functions. call, callConnect and ping build messages and append them to respFunctions,
 * and nothing is written here: the adapter's onMessage later drains that queue to the session
 * output. responseAmfObjs is a slot table of AMF objects in which entries 3 and 4 are created up
 * front, and each published stream takes a group of three from index 5 on, tracked in
 * streamSlotIndex. Handshake state, leftover input bytes, byte counters, pending call results and
 * ping records persist here between the adapter's calls.
 */
package com.lanteza.wms.netconnection;

import android.util.Log;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.protocol.wowz.WOWZSession;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.transport.model.IConnectionSession;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NetConnection implements INetConnection
{
    public static final String TAG = "";

    /**
     * Step by which nextConfirmBytesReceived advances; the adapter compares total input bytes
     * against that threshold on each message it processes after the handshake.
     */
    public static final int CONFIRM_BYTESRECEIVED = 625500;

    /**
     * 0 before onConnect, 1 after the adapter writes the client handshake, 2 once the adapter has
     * handled the server handshake.
     */
    private int handshakeState = 0;

    /**
     * Input bytes held back between reads, paired with the cid they belong to; a cid of -1 means
     * none is held.
     */
    private byte[] leftOverData = null;
    private int leftOverCid = -1;

    private int protocol = 1;

    private WOWZSession wowzSession = null;
    private INetConnectionCallResult handshakeResult = null;

    private NetConnectionCallResults callResults = new NetConnectionCallResults(1);
    private int receiveChunkSize = 128;
    private int sendChunkSize = 512;

    /**
     * Indexed by slot number; the constructor fills indices 0 to 4 and addStreamSlots grows the
     * table in groups of three.
     */
    private List responseAmfObjs = new ArrayList();
    private int objectEncoding = 0;

    private ResponseFunctions respFunctions = new ResponseFunctions();
    private INetConnectionPublisher publishHandler = null;

    private long totalOutBytes = 0;
    private long totalInBytes = 0;
    private long lastValidateTime = -1;
    /**
     * Threshold compared with totalInBytes; it starts at 0, so the first time totalInBytes is
     * positive it already passes.
     */
    private long nextConfirmBytesReceived = 0;

    private Map partialFunctions = new HashMap();
    private List reqAmfObjs = new ArrayList();
    private long startTime;
    private NetConnectionPingResult pingResults = new NetConnectionPingResult();
    private long pingDelay = 0;
    private Map callbacks = new HashMap();
	private MediaStreamMap streams = new MediaStreamMap();

    private int clientId = -1;

    private int netConnectionId = -1;

    private Object lockObject = new Object();
    private IConnectionSession connectionSession = null;

    /**
     * Maps each published stream to the first index of its three-entry group in responseAmfObjs.
     */
    private Map streamSlotIndex = new HashMap();
    private List publishStreams = new ArrayList();
	
    /**
     * Fills indices 0 to 4 of both lists with null so later set calls at those indices are in
     * range; only response slots 3 and 4 get objects, built with the objectEncoding value of 0.
     */
    public NetConnection()
    {
        super();

        for(int i=0;i<=4;i++)
        {
            responseAmfObjs.add(null);
            reqAmfObjs.add(null);
        }
        
        responseAmfObjs.set(3, new AMFObj(3, objectEncoding));
        responseAmfObjs.set(4, new AMFObj(4, objectEncoding));
        
        // Ping IDs and ping timestamps are offsets in milliseconds from this moment.
        startTime = System.currentTimeMillis();
    }
    
    /**
     * Reads the session under the lock, then closes it outside the lock; does nothing when no
     * session is set.
     */
    public void close()
    {
        IConnectionSession connectionSession = getConnectionSession();
        if(connectionSession != null)
            connectionSession.close();
    }
    
    public int getClientId()
    {
        return clientId;
    }
    
    public void setClientId(int clientId)
    {
        this.clientId = clientId;
    }
    
    public ResponseFunctions getRespFunctions()
    {
        return respFunctions;
    }
    
    public int getNetConnectionId()
    {
        return netConnectionId;
    }
    
    public void setNetConnectionId(int netConnectionId)
    {
        this.netConnectionId = netConnectionId;
    }

    public int getHandshake()
    {
        return handshakeState;
    }

    public void setHandshake(int val)
    {
        handshakeState = val;
    }

    public byte[] getLeftOverData()
    {
        return leftOverData;
    }
    
    public int getLeftOverCID()
    {
        return leftOverCid;
    }
    
    /**
     * A null src keeps the previous leftover buffer; otherwise a copy of len bytes starting at off
     * replaces it.
     */
    public void setLeftOverData(byte[] src, int off, int len)
    {
        if (src != null)
        {
            leftOverData = new byte[len];
            System.arraycopy(src, off, leftOverData, 0, len);
        }
    }

    /**
     * Same copy rule as the three-argument form, but the cid is stored even when src is null, and
     * a cid of 0 or more alone makes isLeftOverData return true.
     */
    public void setLeftOverData(byte[] src, int off, int len, int cid)
    {
        if (src != null)
        {
            leftOverData = new byte[len];
            System.arraycopy(src, off, leftOverData, 0, len);
        }
        leftOverCid = cid;
    }

    public void clearLeftOverData()
    {
        leftOverData = null;
        leftOverCid = -1;
    }

    public boolean isLeftOverData()
    {
        return leftOverData != null || leftOverCid >= 0;
    }
    
    public int getProtocol()
    {
        return protocol;
    }

    public void setProtocol(int protocol)
    {
        this.protocol = protocol;
    }

    public WOWZSession getWowzSession()
    {
        return wowzSession;
    }

    public void setWowzSession(WOWZSession wowzSession)
    {
        this.wowzSession = wowzSession;
    }

    public INetConnectionCallResult getHandshakeResult()
    {
        return handshakeResult;
    }

    public void setHandshakeResult(INetConnectionCallResult responseHandler)
    {
        this.handshakeResult = responseHandler;
    }
    
    public int getObjectEncoding()
    {
        return objectEncoding;
    }
    
    /**
     * Returns null for ids 0 to 2 and for any freed stream slot; an id past the end of the table
     * makes the list throw IndexOutOfBoundsException.
     */
    public AMFObj getResponseAMFObj(int id)
    {
        return (AMFObj)responseAmfObjs.get(id);
    }
    
    /**
     * Queues two response functions in order: a raw control block carrying the send chunk size,
     * then the connect message on AMF slot 3. The connect message has props as its first body
     * item, followed by the converted args. The handler is registered first so that its invoke id
     * can go into the connect message.
     */
    public void callConnect(INetConnectionCallResult responseHandler, AMFDataObj props, Object... args)
    {
        double invokeId = callResults.add(responseHandler);
        
        int size = getSendChunkSize();
        // The last four bytes hold the send chunk size big-endian; with the default 512 they are
        // 0x00, 0x00, 0x02, 0x00.
        byte bsize[] = {
            (byte)0x02,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x04,
            (byte)0x01,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)0x00,
            (byte)((size >> 24)&0xff),
            (byte)((size >> 16)&0xff),
            (byte)((size >> 8)&0xff),
            (byte)(size&0xff)
        };
    
        ResponseFunction resp = new ResponseFunction(this);
        resp.addBytes(bsize);
        respFunctions.add(resp);
                
        resp = new ResponseFunction(this,getResponseAMFObj(3));
        resp.createConnectMessage(Base64.split("", 4), invokeId);
        resp.setSrc(0);
        resp.setTimecode(0);
        resp.addBody(props);
        
        AMFData[] params = AMFUtils.convertParams(args);
        if (params != null)
        {
            for (int i=0; i<params.length; i++)
                resp.addBody(params[i]);
        }

        respFunctions.add(resp);
    }
    
    /**
     * A null handler leaves invokeId at 0.0 and registers nothing, so no result is tracked for
     * that call; otherwise the id from callResults is embedded in the message. The message is only
     * queued here and goes out when the adapter next flushes respFunctions.
     */
    public void call(String methodName, INetConnectionCallResult responseHandler, Object... args)
    {
        double invokeId = 0.0;
        if (responseHandler != null)
            invokeId = callResults.add(responseHandler);

        ResponseFunction resp = new ResponseFunction(this, getResponseAMFObj(3));
        resp.createDefaultMessage(methodName, invokeId);
        resp.setSrc(0);
        resp.setTimecode(0);
        AMFData[] params = AMFUtils.convertParams(args);
        if (params != null)
        {
            for (int i=0; i<params.length; i++)
                resp.addBody(params[i]);
        }
        
        Log.d(Base64.split("", 6), Base64.split("", 137) + methodName);
        
        respFunctions.add(resp);
    }
    
    /**
     * Works like the other call form, but the message's src comes from the stream, so stream must
     * not be null.
     */
    public void call(String methodName, IMediaStream stream, INetConnectionCallResult responseHandler, Object... args)
    {
        double invokeId = 0.0;
        if (responseHandler != null)
            invokeId = callResults.add(responseHandler);

        ResponseFunction resp = new ResponseFunction(this, getResponseAMFObj(3));
        resp.createDefaultMessage(methodName, invokeId);
        resp.setSrc(stream.getSrc());
        resp.setTimecode(0);
        AMFData params[] = AMFUtils.convertParams(args);
        if (params != null)
        {
            for(int i=0; i<params.length; i++)
                resp.addBody(params[i]);
        }
 
        respFunctions.add(resp);
    }
    
    public int getReceiveChunkSize()
    {
        return receiveChunkSize;
    }

    public void setReceiveChunkSize(int chunkSize)
    {
        this.receiveChunkSize = chunkSize;
    }

    public int getSendChunkSize()
    {
        return sendChunkSize;
    }

    public void setSendChunkSize(int chunkSize)
    {
        this.sendChunkSize = chunkSize;
    }
    
    public INetConnectionPublisher getPublishHandler()
    {
        return publishHandler;
    }

    public void setPublishHandler(INetConnectionPublisher publishHandler)
    {
        this.publishHandler = publishHandler;
    }

    public long incrementTotalOutBytes(long val)
    {
        totalOutBytes += val;
        return totalOutBytes;
    }

    public long incrementTotalInBytes(long val)
    {
        totalInBytes += val;
        return totalInBytes;
    }

    public long getTotalInBytes()
    {
        return totalInBytes;
    }

    public long getTotalOutBytes()
    {
        return totalOutBytes;
    }
    
    public long getNextConfirmBytesReceived()
    {
        return nextConfirmBytesReceived;
    }
    
    public void setNextConfirmBytesReceived(long nextConfirmBytesReceived)
    {
        this.nextConfirmBytesReceived = nextConfirmBytesReceived;
    }
    
    /**
     * Advances by a single step per call, so if input has run more than one step past the
     * threshold it takes several calls to catch up. Example: with the threshold at 0 and 700000
     * bytes in, one call gives 625500 and the next gives 1251000.
     */
    public long incrementNextConfirmBytesReceived()
    {
        nextConfirmBytesReceived += CONFIRM_BYTESRECEIVED;
        return nextConfirmBytesReceived;
    }

    public void setLastValidateTime(long val)
    {
        lastValidateTime = val;
    }

    public void packetComplete()
    {
    }
    
    public Map getPartialFunctions()
    {
        return partialFunctions;
    }
    
    /**
     * Merges into the existing map with putAll rather than replacing it; entries under other keys
     * stay, and equal keys are overwritten.
     */
    public void setPartialFunctions(Map partialFunctions)
    {
        this.partialFunctions.putAll(partialFunctions);
    }
    
    public void clearPartialFunctions()
    {
        this.partialFunctions.clear();
    }
    
    public void addPartialFunction(Integer id, RequestFunction func)
    {
        partialFunctions.put(id, func);
    }
    
    public List getReqAMFObjs()
    {
        return reqAmfObjs;
    }
    
    /**
     * Derives the ID from milliseconds since startTime, wrapped modulo 2^32 and cast to int, so
     * offsets at or above 2^31 give negative IDs. While that ID is still pending in pingResults,
     * the start time is bumped by one millisecond; the bumped start time is the one recorded.
     */
    public int ping(INetConnectionPingResult pingResultHandler)
    {
        long pingStartTime = System.currentTimeMillis() - startTime;
        long pingTime = pingStartTime % 0x100000000l;
        int pingID;
        while(true)
        {
            pingID = (int)pingTime;
            if (!pingResults.exists(pingID))
                break;
            
            pingStartTime++;
            pingTime = pingStartTime % 0x100000000l;
        }

        ResponseFunction resp = new ResponseFunction(this);
        // The final four bytes carry pingID big-endian; the block is queued like any call and sent
        // on the adapter's next flush.
        resp.addBytes(new byte[] {2, 0, 0, 0, 0, 0, 6, 4, 0, 0, 0, 0, 0, 6, (byte)(pingID >> 24), (byte)(pingID >> 16), (byte)(pingID >> 8), (byte)pingID});
        getRespFunctions().add(resp);
        
        pingResults.add(pingStartTime, pingID, pingResultHandler);
        return pingID;
    }
    
    public void checkLastIdlePing()
    {
    }
    
    /**
     * pingDelay changes only when handleResult returns a positive value, becoming the current
     * offset from startTime minus that value; a zero or negative return leaves the previous delay.
     */
    public void handlePingResult(int pingID, boolean isResult)
    {
        long pingTime = System.currentTimeMillis() - startTime;
        long elapsedTime = pingResults.handleResult(this, pingID, isResult);
        if (elapsedTime > 0)
        {
            pingDelay = pingTime - elapsedTime;
        }
    }
    
    public void checkPingTimeout()
    {
        long pingTime = System.currentTimeMillis() - startTime;
        pingResults.checkPingTimeout(this, pingTime);
    }

    /**
     * Dispatches an incoming message by its first element: only a string there is used as a
     * callback name, and names with no registered callback are ignored.
     */
    public void handleCallback(RequestFunction reqFn)
    {
        AMFDataList list = reqFn.getMessage();
        AMFData obj = list.get(0);
        if (obj.getType() == AMFData.DATA_TYPE_STRING)
        {
            String callbackName = (String)obj.getValue();
            INetConnectionCallback callback = (INetConnectionCallback)callbacks.get(callbackName);
            if (callback != null)
                callback.onCallback(this, reqFn, list);
        }
    }
    
    public void unregisterCallback(String callbackName)
    {
        callbacks.remove(callbackName);
    }
    
    /**
     * A second registration under the same name replaces the first.
     */
    public void registerCallback(String callbackName, INetConnectionCallback callback)
    {
        callbacks.put(callbackName, callback);
    }
    
    public MediaStreamMap getStreams()
    {
        return streams;
    }
    
    public NetConnectionCallResults getCallResults()
    {
        return callResults;
    }

    /**
     * The same object guards connectionSession, so callers that synchronize on it are excluded
     * from running alongside a get or set of the session.
     */
    public Object getLock()
    {
        return lockObject;
    }
    
    public IConnectionSession getConnectionSession()
    {
        synchronized(lockObject)
        {
            return connectionSession;
        }
    }
    
    public void setConnectionSession(IConnectionSession connectionSession)
    {
        synchronized(lockObject)
        {
            this.connectionSession = connectionSession;
        }
    }
    
    /**
     * Removes only the first matching entry from publishStreams, then frees the stream's slot
     * group; any exception is logged and swallowed.
     */
    public void removePublishStreams(IMediaStream stream)
    {
        try
        {
            synchronized(publishStreams)
            {
                int index = publishStreams.indexOf(stream); 
                if (index >= 0)
                    publishStreams.remove(index);
                
                removeStreamSlots(stream);
            }
        }
        catch(Exception e)
        {
            Log.e(FLVUtils.replace(-25, ""), FLVUtils.replace(-74, "")+e.toString());
        }
    }
    
    /**
     * A stream added twice is appended to publishStreams again but keeps its existing slot group,
     * because addStreamSlots returns early for streams it already maps.
     */
    public void addPublishStreams(IMediaStream stream)
    {
        publishStreams.add(stream);
        addStreamSlots(stream);
    }
    
    /**
     * Scans groups at 5, 8, 11 and so on for one whose first entry is null and reuses it;
     * otherwise the loop ends with slotIndex equal to the table size, and three nulls are appended
     * there. Example: a new connection has size 5, so the loop does not run and slots 5 to 7 are
     * appended. A second stream finds 5 occupied and gets 8 to 10. If the first stream is later
     * removed, the next one reuses 5.
     */
    private final void addStreamSlots(IMediaStream stream)
    {
        if (streamSlotIndex.containsKey(stream))
            return;
        
        boolean didFind = false;
        int slotIndex = 5;
        for(slotIndex=5;slotIndex <= responseAmfObjs.size()-3; slotIndex+=3)
        {
            // find an empty slot
            if (responseAmfObjs.get(slotIndex) == null)
            {
                didFind = true;
                break;
            }
        }
        if (!didFind)
        {
            // no empty slot found grow set and create one
            responseAmfObjs.add(null);
            responseAmfObjs.add(null);
            responseAmfObjs.add(null);
        }

        streamSlotIndex.put(stream, slotIndex);
        responseAmfObjs.set(slotIndex, new AMFObj(slotIndex, objectEncoding));
        responseAmfObjs.set(slotIndex+1, new AMFObj(slotIndex+1, objectEncoding));
        responseAmfObjs.set(slotIndex+2, new AMFObj(slotIndex+2, objectEncoding));
    }

     /**
      * Nulls all three entries of the stream's group but leaves the table size unchanged, so
      * addStreamSlots can reuse the group; then drops the mapping.
      */
     private final void removeStreamSlots(IMediaStream stream)
     {
         try
         {
              int slotIndex = getRespAFMIndex(stream);
              if (slotIndex >= 0)
              {
                   // remove slot if exists
                   responseAmfObjs.set(slotIndex, null);
                   responseAmfObjs.set(slotIndex+1, null);
                   responseAmfObjs.set(slotIndex+2, null);
              }
              
              streamSlotIndex.remove(stream);
         }
         catch(Exception e)
         {
              Log.e(Base64.split("", -82), FLVUtils.replace(22, "")+e.toString());
         }
    }
     
     /**
      * Returns -1 when the stream has no slot group.
      */
     public int getRespAFMIndex(IMediaStream stream)
     {
          int slotIndex = -1;
          try
          {
              Integer v = (Integer)streamSlotIndex.get(stream);
              if (v != null)
            	  slotIndex = v.intValue();
          }
          catch(Exception e)
          {
              Log.e(Base64.split("", -63), Base64.split("", 885)+e.toString());
          }

         return slotIndex;
     }
     
     /**
      * The audio object is the second entry of the group; null when the stream has no group.
      */
     public AMFObj getRespAMFAudioObj(IMediaStream stream)
     {
         AMFObj respAudioAmfObj = null;
         try
         {
             int slotIndex = getRespAFMIndex(stream);
             if (slotIndex >= 0)
             {
            	 respAudioAmfObj = (AMFObj)responseAmfObjs.get(slotIndex+1);
             }
         }
         catch(Exception e)
         {
             Log.e(FLVUtils.replace(129, ""), FLVUtils.replace(139, "")+e.toString());
         }

         return respAudioAmfObj;
    }
     
     /**
      * The video object is the third entry of the group; null when the stream has no group.
      */
     public AMFObj getRespAMFVideoObj(IMediaStream stream)
     {
          AMFObj respVideoAmfObj = null;
         try
         {
              int slotIndex = getRespAFMIndex(stream);
              if (slotIndex >= 0)
              {
            	  respVideoAmfObj = (AMFObj)responseAmfObjs.get(slotIndex+2);
              }
         }
         catch(Exception e)
         {
              Log.e(FLVUtils.replace(28, ""), FLVUtils.replace(30, "")+e.toString());
         }

         return respVideoAmfObj;
     }
     
     /**
      * The data object is the first entry of the group, at the slot index itself.
      */
     public AMFObj getRespAMFDataObj(IMediaStream stream)
     {
         AMFObj respDataAmfObj = null;
        try
        {
             int slotIndex = getRespAFMIndex(stream);
             if (slotIndex >= 0)
             {
            	 respDataAmfObj = (AMFObj)responseAmfObjs.get(slotIndex+0);
             }
        }
        catch(Exception e)
        {
            Log.e(Base64.split("", 1265), Base64.split("", 33)+e.toString());
        }

        return respDataAmfObj;
    }
}
