/*
 * Collects incoming audio, video and data packets for one stream, keeps recent codec
 * configurations and metadata packets by timecode, and publishes a sequence-numbered play list in
 * timecode order. Bytes arrive through a start*Packet call followed by add*Data calls. A completed
 * packet goes through queuePacket into a waiting list for its kind, and once enough packets wait,
 * mergeWaitingPackets moves them into a fresh packetList. lock guards the connection, src, the
 * config and metadata maps and the ready flags; lockPackets guards the waiting lists and
 * packetList; callbacks guards the command map.
 */
package com.lanteza.wms.stream;

import android.util.Log;

import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

public class MediaStream implements IMediaStream {
    public static final String TAG = "";

    /**
     * Maps a command name to a single callback; registering the same name again replaces the
     * earlier entry.
     */
    protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();
    /**
     * Every listener here is called by handleCallback for each message whose first element is a
     * string, after any named callback.
     */
    protected Set<IMediaStreamCallback> callbackListeners = new HashSet<IMediaStreamCallback>();

    protected INetConnection netConnection = null;
    /**
     * Value passed into each new packet created by the start*Packet methods.
     */
    protected int src = 1;

    protected Object lockPackets = new Object();
    protected Object lock = new Object();

    /**
     * Packets moved out of the waiting lists with sequence numbers assigned; mergeWaitingPackets
     * replaces this list as a whole rather than editing it in place.
     */
    protected List<AMFPacket> packetList = new ArrayList<AMFPacket>();

    protected List<AMFPacket> packetWaitingAudio = new ArrayList<AMFPacket>(); 	//packets received and waiting for mix with video & data packet 
    protected List<AMFPacket> packetWaitingVideo = new ArrayList<AMFPacket>(); 
    protected List<AMFPacket> packetWaitingData = new ArrayList<AMFPacket>();  

    /**
     * Packets being filled by add*Data calls; each is set back to null once complete, so the next
     * start*Packet call creates a new one.
     */
    protected AMFPacket pendingData = null;
    protected AMFPacket pendingAudio = null;
    protected AMFPacket pendingVideo = null;

    /**
     * Last sequence number handed out; it is pre-incremented, so the first merged packet gets 1.
     */
    protected long packetNextSeq = 0;

    public static final int PACKETS_LIST_MAXSIZE = 500;
    public static final int PACKETS_LIST_MAXWAITING = 4;

    public static final int PACKETS_CODECCONFIG = 20;
    public static final int PACKETS_ONMETADATAS = 20;		

    /**
     * Keyed by absolute timecode so floorEntry can find the entry in effect at a given time; each
     * map is capped at its PACKETS_ constant by dropping the smallest keys.
     */
    protected NavigableMap<Long, AMFPacket> audioCodecConfigs = new TreeMap<Long, AMFPacket>();
    protected NavigableMap<Long, AMFPacket> videoCodecConfigs = new TreeMap<Long, AMFPacket>();
    protected NavigableMap<Long, AMFPacket> onMetaDatas = new TreeMap<Long, AMFPacket>();

    /**
     * One response object, returned by getRespAMFDataObj to every caller.
     */
    protected AMFObj respAMFObj = new AMFObj(3,0);
    protected boolean isPublishVideoReady = false;
    protected boolean isPublishAudioReady = false;

    protected Object writeLock = new Object();

    /**
     * Timecode from the latest start call for that kind, written and read without a lock.
     */
    protected long lastAudioTC = 0;
    protected long lastVideoTC = 0;

    protected int packetsListMaxSize = PACKETS_LIST_MAXSIZE;
    protected int packetsListMaxWaiting = PACKETS_LIST_MAXWAITING;

    @Override
    public AMFObj getRespAMFDataObj() {
        return respAMFObj;
    }

    @Override
    public INetConnection getNetConnection() {
        synchronized(lock) {
            return netConnection;
        }
    }

    @Override
    public void setNetConnection(INetConnection netConnection) {
        synchronized(lock) {
            this.netConnection = netConnection;
        }
    }

    @Override
    public void unregisterOnStatus(IMediaStreamCallback callback) {
        unregisterCallback(FLVUtils.replace(51,""));			
    }

    @Override
    public void registerOnStatus(IMediaStreamCallback callback) {
        registerCallback(Base64.split("",62), callback);			
    }

    @Override
    public void unregisterOnPlayStatus(IMediaStreamCallback callback) {
        unregisterCallback(Base64.split("",108));		
    }

    @Override
    public void registerOnPlayStatus(IMediaStreamCallback callback) {
        registerCallback(FLVUtils.replace(68,""), callback);		
    }

    @Override
    public void unregisterCallback(String command) {
        synchronized(callbacks) {
            callbacks.remove(command);
        }  
    }

    @Override
    public void registerCallback(String command, IMediaStreamCallback callback) {
        synchronized(callbacks) {
            callbacks.put(command, callback);
        }
    }

    @Override
    public void handleCallback(RequestFunction fnMessage) {
        // Only messages whose first element is a string are dispatched; that string is the key
        // looked up in callbacks, and any other first element is ignored without error.
        AMFDataList amfDataList = fnMessage.getMessage();
        AMFData amfData = amfDataList.get(0);    
        if (amfData.getType() == AMFData.DATA_TYPE_STRING){
            String cmdName = (String)amfData.getValue();

            IMediaStreamCallback callback = null;
            // Only the lookup happens under the map's monitor, so the callback runs without
            // holding it and may register or unregister callbacks itself.
            synchronized(callbacks) {
                callback = callbacks.get(cmdName);
            }

            if (callback != null){
                try {
                    // Exceptions from the named callback are logged and swallowed, so the
                    // listeners below still run.
                    callback.onCallback(this, fnMessage, amfDataList);
                }
                catch (Exception e){
                    Log.e(FLVUtils.replace(-30,""), FLVUtils.replace(72,"")+e.toString());
                }
            }

            List<IMediaStreamCallback> listenersList = null;
            // Listeners are copied out under the lock and then called without it; a listener added
            // or removed during dispatch takes effect from the next message.
            synchronized(callbackListeners) {
                if (callbackListeners.size() > 0){
                    listenersList = new ArrayList<IMediaStreamCallback>();
                    listenersList.addAll(callbackListeners);
                }  
            } 
            if (listenersList != null){
                for(IMediaStreamCallback streamCallback : listenersList) {
                    try {
                        streamCallback.onCallback(this, fnMessage, amfDataList);
                    }
                    catch (Exception e){
                        Log.e(FLVUtils.replace(3,""), FLVUtils.replace(-24,"")+e.toString());
                    }
                }
            }

        }
    }

    @Override
    public int getSrc() {
        synchronized(lock) {
            return src;
        } 
    }

    @Override
    public void setSrc(int src) {
        synchronized(lock) {
            this.src = src;
        }      
    }

    @Override
    public List<AMFPacket> getPlayPackets() {
        synchronized(lockPackets) {
            // Returns the current list itself; because each merge builds a new list and swaps it
            // in, a reference a caller already holds is not changed by later merges.
            return packetList;
        }                     
    }

    @Override
    public long getAudioTC() {
        return lastAudioTC;
    }

    @Override
    public long getVideoTC() {
        return lastVideoTC;
    }

    @Override
    public void startAudioPacket(long timecode , int size) {
        // A packet already in progress is kept and only its timecode is updated; a new one is
        // sized for the whole message so getMissing can report when it is full.
        if (pendingAudio==null)
            pendingAudio = new AMFPacket(8, src, size);	
        pendingAudio.setAbsTimecode(timecode);
        lastAudioTC = timecode;
    }

    @Override
    public void addAudioData(byte[] data, int len, int offset) {			
        // startAudioPacket must have run since the last completed packet, because pendingAudio is
        // dereferenced here without a null check.
        pendingAudio.addData(data, len, offset);

        // Nothing below runs until all size bytes have arrived; partial data just accumulates
        // across calls.
        if (pendingAudio.getMissing()<=0) {
            boolean validp = true;	
            if (FLVUtils.isAudioCodecConfig(pendingAudio)) {
                synchronized(lock) {
                    // the first codec config is only stored, not queued
                    if (audioCodecConfigs.size()<=0) {
                        validp = false;
                    }
                    // A config at a timecode already stored replaces the older one; every config
                    // after the first is both stored here and queued for playback.
                    audioCodecConfigs.put(pendingAudio.getAbsTimecode(), pendingAudio);
                    // Eviction by firstKey drops the earliest timecode, so adding a 21st config
                    // removes the oldest and 20 remain.
                    while(audioCodecConfigs.size()>PACKETS_CODECCONFIG) {
                        Long key = audioCodecConfigs.firstKey();
                        audioCodecConfigs.remove(key);
                    }
                }
            }
            if (validp) {
                queuePacket(pendingAudio);
            }

            // Cleared even when the packet was not queued, so the next startAudioPacket begins a
            // fresh packet.
            pendingAudio = null;	
        }				
    }

    @Override
    public void startVideoPacket(long timecode, int size) {
        if (pendingVideo==null)
            pendingVideo = new AMFPacket(9, src, size);
        pendingVideo.setAbsTimecode(timecode);
        lastVideoTC = timecode;
    }

    @Override
    public void addVideoData(byte[] data, int len, int offset) {
        pendingVideo.addData(data, len, offset);
        // Completion and codec-config handling mirror addAudioData, using the video config map.
        if (pendingVideo.getMissing()<=0) {
            boolean validp = true;
            if (FLVUtils.isVideoCodecConfig(pendingVideo)) {
                synchronized(lock) {
                  if (videoCodecConfigs.size()<=0) {
                        validp = false;
                    }			
                    videoCodecConfigs.put(pendingVideo.getAbsTimecode(), pendingVideo);
                    while(videoCodecConfigs.size()>PACKETS_CODECCONFIG) {
                        Long key = videoCodecConfigs.firstKey();
                        videoCodecConfigs.remove(key);
                    }
                }
            }
            if (validp) {
                queuePacket(pendingVideo);
            } 

            pendingVideo = null;
        }		
    }

    @Override
    public void startDataPacket(long timecode, int size) {
        if (pendingData==null)
            pendingData = new AMFPacket(18, src, size);	
        pendingData.setAbsTimecode(timecode);
    }

    @Override
    public void addDataData(byte[] data, int len, int offset) {
        pendingData.addData(data, len, offset);

        if (pendingData.getMissing()<=0) {
            boolean validp = true;
            if (FLVUtils.isOnMetadataPacket(pendingData)) {
                long tc = pendingData.getAbsTimecode();
                synchronized(lock) {
                    // A metadata packet is kept off the play list when it is the first one stored
                    // or its timecode is 0; it is still recorded, so getOnMetaData can return it.
                    if (onMetaDatas.size()<=0 || tc==0) {
                        validp = false;
                    }
                    onMetaDatas.put(pendingData.getAbsTimecode(), pendingData);
                    while(onMetaDatas.size()>PACKETS_ONMETADATAS) {
                        Long key = onMetaDatas.firstKey();
                        onMetaDatas.remove(key);
                    }
                }
            }
            if (validp) {
                queuePacket(pendingData);
            }

            pendingData = null;
        }    		
    }

    /**
     * Adds a completed packet to the waiting list for its type: 8 for audio, 9 for video, 18 or 15
     * for data, matching the types the start methods create; any other type is not added, and then
     * a merge runs once enough packets are waiting.
     */
    private final void queuePacket(AMFPacket packet) {
        synchronized(lockPackets) {			
            switch(packet.getType()) {
                case 8:
                    packetWaitingAudio.add(packet);
                    break;
                case 9:
                    packetWaitingVideo.add(packet);
                    break;
                case 18:
                case 15:
                    packetWaitingData.add(packet);
                    break;
            }

            int size = packetWaitingAudio.size() + packetWaitingVideo.size() + packetWaitingData.size();    	
            // With the default limit of 4, the fourth packet waiting across all three lists
            // triggers a merge.
            if (size >= packetsListMaxWaiting) {
                mergeWaitingPackets();			
            }       	
        }    
    }

    /**
     * Builds a new play list from a copy of packetList plus waiting packets taken in timecode
     * order, then swaps it in under lockPackets.
     */
    private final void mergeWaitingPackets() {
        synchronized(lockPackets) {
            List<AMFPacket> nlist = new ArrayList<AMFPacket>();
            int i, max;

            //copy actual packets
            max = packetList.size();
            for(i=0;i<max;i++)
                nlist.add(packetList.get(i));			

            int sizeAUDIO = packetWaitingAudio.size();
            int sizeVIDEO = packetWaitingVideo.size();
            int sizeDATA = packetWaitingData.size();

            AMFPacket currentAudioPacket = null;
            AMFPacket currentVideoPacket = null;
            AMFPacket currentDataPacket = null;

            long tcA = 0;
            long tcV = 0;
            long tcD = 0;    

            long maxTc = 0;
            long tmp;
            // a stopped stream's last packet holds the cutoff only until the other's waiting list passes the max
            if (sizeAUDIO>0 && sizeVIDEO<=packetsListMaxWaiting)
                maxTc = packetWaitingAudio.get(sizeAUDIO-1).getAbsTimecode();
            else maxTc = Long.MAX_VALUE;

            // maxTc ends as the smaller of the two lists' last timecodes. Example with a limit of
            // 4: audio waits at 0, 23 and 46, video at 10; audio sets 46, then video lowers it to
            // 10.
            if (sizeVIDEO>0 && sizeAUDIO<=packetsListMaxWaiting) {
                tmp = packetWaitingVideo.get(sizeVIDEO-1).getAbsTimecode();
                if (tmp<maxTc)
                    maxTc = tmp;
            }

            // Each pass moves the waiting head with the smallest timecode. The loop stops when no
            // head is below maxTc or when every list holds at most one packet. In the example,
            // audio 0 moves; then heads 23 and 10 are not below 10, so audio 23 and 46 and video
            // 10 stay waiting.
            while(true) {
                if (sizeAUDIO>0) {
                    tcA = packetWaitingAudio.get(0).getAbsTimecode();
                }
                else tcA = Long.MAX_VALUE;

                if (sizeVIDEO>0) { 
                    tcV = packetWaitingVideo.get(0).getAbsTimecode();
                }
                else tcV = Long.MAX_VALUE;

                if (sizeDATA>0) {
                    tcD = packetWaitingData.get(0).getAbsTimecode();
                }
                else tcD = Long.MAX_VALUE;

                if (((tcA<maxTc) || (tcV<maxTc) || (tcD<maxTc)) &&
                        ((sizeAUDIO>1) || (sizeVIDEO>1) || (sizeDATA>1))) {
                    currentDataPacket = null;
                    currentAudioPacket = null;
                    currentVideoPacket = null;

                    // Ties go to data, then audio, then video; data and audio both at 40 moves the
                    // data packet first.
                    if ((sizeDATA>0) && (tcD<=tcA) && (tcD<=tcV)) {
                        currentDataPacket = packetWaitingData.remove(0);
                        nlist.add(currentDataPacket);
                        sizeDATA--;
                    }
                    else if ( (sizeAUDIO>0) && (tcA<=tcD) && (tcA<=tcV) ) {
                        currentAudioPacket = packetWaitingAudio.remove(0);
                        nlist.add(currentAudioPacket);
                        sizeAUDIO--;
                    }
                    else if ( (sizeVIDEO>0) && (tcV<=tcD) && (tcV<=tcA) ) {
                        currentVideoPacket = packetWaitingVideo.remove(0);
                        nlist.add(currentVideoPacket);
                        sizeVIDEO--;
                    }
                    else {
                        break;
                    }

                    // Sequence numbers follow merge order, not arrival order, so the play list is
                    // numbered consecutively across all three kinds.
                    if (currentDataPacket!=null) {
                        currentDataPacket.setSeq(++packetNextSeq);
                    }
                    else if (currentAudioPacket!=null) {
                        currentAudioPacket.setSeq(++packetNextSeq);
                    }               
                    else if (currentVideoPacket!=null) {
                        currentVideoPacket.setSeq(++packetNextSeq);
                    }   

                }
                else {
                    break;
                }   
            }
            // trim list
            while(nlist.size() > packetsListMaxSize)
                nlist.remove(0);
            // At most packetsListMaxSize entries remain after the trim above; assigning a new list
            // leaves lists already returned by getPlayPackets untouched.
            packetList = nlist;
        }
    }

    @Override
    public AMFPacket getOnMetaData(long timecode) {
        AMFPacket packet = null;
        synchronized(lock) {
            // floorEntry returns the greatest stored timecode not above the request, e.g. stored 0
            // and 5000 with a request of 4000 gives the packet at 0; the result is null when the
            // map is empty or every key is later.
            Map.Entry<Long, AMFPacket> findEntry = onMetaDatas.floorEntry(timecode); 
            if (findEntry!=null)
                packet = findEntry.getValue();			
        }
        return packet;
    }

    @Override
    public AMFPacket getAudioCodecConfigPacket(long timecode) {
        AMFPacket packet = null;
        synchronized(lock) {
            // Same floor lookup as getOnMetaData, over the audio codec configs.
            Map.Entry<Long, AMFPacket> findEntry = audioCodecConfigs.floorEntry(timecode); 
            if (findEntry!=null)
                packet = findEntry.getValue();			
        }
        return packet;
    }

    @Override
    public AMFPacket getVideoCodecConfigPacket(long timecode) {
        AMFPacket packet = null;
        synchronized(lock) {
            // Same floor lookup as getOnMetaData, over the video codec configs.
            Map.Entry<Long, AMFPacket> findEntry = videoCodecConfigs.floorEntry(timecode); 
            if (findEntry!=null)
                packet = findEntry.getValue();			
        }
        return packet;
    }

    @Override
    public boolean isPublishVideoReady() {
        synchronized(lock) {
            return isPublishVideoReady;			
        }       
    }

    @Override
    public boolean isPublishAudioReady() {
        synchronized(lock) {
            return isPublishAudioReady;			
        }    
    }

    @Override
    public void setPublishVideoReady(boolean b) {
        synchronized(lock) {
            isPublishVideoReady = b;			
        }   	
    }

    @Override
    public void setPublishAudioReady(boolean b) {
        synchronized(lock) {
            isPublishAudioReady = b;			
        }    	
    }

    @Override
    public Object getWriteLock() {
        // Returned as is; this class never synchronizes on it, so callers use it to serialize
        // their own writes.
        return writeLock;
    }

    public int getPacketsListMaxSize() {
        return packetsListMaxSize;
    }

    public void setPacketsListMaxSize(int size) {
        // The new limit is read at the next merge when it trims the play list.
        packetsListMaxSize = size;
    }

    public int getPacketsListMaxWaiting() {
        return packetsListMaxWaiting;
    }

    public void setPacketsListMaxWaiting(int size) {
        // The new threshold is read at the next queuePacket and merge.
        packetsListMaxWaiting = size;
    }

    @Override
    public IApplicationInstance getAppInstance() {
        // Always null from this class.
        return null;
    }

    @Override
    public IClient getClient() {
        // Always null from this class.
        return null;
    }

}
