/*
 * Holds one depacketized RTP payload as an ordered list of byte fragments that point into other
 * buffers, plus its sequence number, timecodes and media settings. addFragment and clearFragments
 * keep the running size in step with the fragment list. getBytes and toArray then flatten those
 * fragments into one contiguous array using that size. clone gives a copy whose settings are
 * independent but whose fragment objects are shared with the original.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.util.IPacketFragment;
import com.lanteza.util.PacketFragment;
import com.lanteza.wms.rtp.model.RTPTrack;

import java.util.ArrayList;
import java.util.List;

public class RTPPacket {
    /**
     * Fragments are kept in payload order, and getBytes and toArray concatenate them in list
     * order; addFragment with a position can insert ahead of data already added.
     */
    protected List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();
    protected long seq = 0;
    protected long timecode = 0;
    protected long timecodeMillis = 0;
    protected long timeoffset = 0;
    /**
     * Total byte length of the fragments. It must equal the sum of their getLen() values; the add
     * and clear methods maintain this, but setSize and incSize change it on their own.
     */
    protected int size = 0;
    protected int type = 9;
    protected int codec = 7;
    protected int frameType = 0;
    protected boolean debugLog = false;
    protected boolean isRTPPacketDebug = false;
    protected int nalUnitFilter = -1;
    protected boolean isISliceKey = true;
    protected boolean isAllISliceKey = false;
    protected boolean getProperties = true;
    protected boolean fixH264WrappingProblems = true;
    protected boolean sendCodecConfigChanges = false;
    

    public RTPPacket(long seq, long timecode) {
        this.seq = seq;
        this.timecode = timecode;
    }

    public RTPPacket() {
    }

    /**
     * Scalar fields are copied one by one. The new list receives the same fragment references, so
     * a change to a fragment's buffer shows through both packets, while adding or removing
     * fragments on one list does not affect the other.
     */
    @Override
    public RTPPacket clone() {
        RTPPacket copy = new RTPPacket();
        copy.seq = this.seq;
        copy.timecode = this.timecode;
        copy.timecodeMillis = this.timecodeMillis;
        copy.timeoffset = this.timeoffset;
        copy.size = this.size;
        copy.type = this.type;
        copy.codec = this.codec;
        copy.frameType = this.frameType;
        copy.debugLog = this.debugLog;
        copy.isRTPPacketDebug = this.isRTPPacketDebug;
        copy.nalUnitFilter = this.nalUnitFilter;
        copy.isISliceKey = this.isISliceKey;
        copy.isAllISliceKey = this.isAllISliceKey;
        copy.getProperties = this.getProperties;
        copy.fixH264WrappingProblems = this.fixH264WrappingProblems;
        copy.sendCodecConfigChanges = this.sendCodecConfigChanges;
        copy.fragments.addAll(this.fragments);
        return copy;
    }

    public boolean isDebugLog() {
        return debugLog;
    }

    public void setDebugLog(boolean debugLog) {
        this.debugLog = debugLog;
    }

    public List<IPacketFragment> getFragments() {
        return fragments;
    }

    /**
     * Returns null rather than throwing when no fragment has been added.
     */
    public IPacketFragment getFirstFragment() {
        if (this.fragments.size() > 0) {
            return fragments.get(0);
        }
        return null;
    }

    public IPacketFragment getLastFragment() {
        int size = this.fragments.size();
        if (size > 0) {
            return fragments.get(size - 1);
        }
        return null;
    }

    public long getSeq() {
        return seq;
    }

    public void setSeq(long seq) {
        this.seq = seq;
    }

    public long getTimecode() {
        return timecode;
    }

    public void setTimecode(long timecode) {
        this.timecode = timecode;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void incSize(int v) {
        this.size += v;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getCodec() {
        return codec;
    }

    public void setCodec(int codec) {
        this.codec = codec;
    }

    public int getFrameType() {
        return frameType;
    }

    public void setFrameType(int frameType) {
        this.frameType = frameType;
    }

    /**
     * Grows size by the fragment length so the flattening methods can size their output without
     * walking the list.
     */
    public void addFragment(PacketFragment fragment) {
        this.fragments.add(fragment);
        this.size += fragment.getLen();
    }

    public void addFragment(int pos, PacketFragment fragment) {
        this.fragments.add(pos, fragment);
        this.size += fragment.getLen();
    }

    public void clearFragments() {
        this.fragments.clear();
        this.size = 0;
    }

    public long getTimeoffset() {
        return this.timeoffset;
    }

    public void setTimeoffset(long timeoffset) {
        this.timeoffset = timeoffset;
    }

    public void write(RTPTrack track, long offset) {
        this.write(track, offset, false);
    }

    public void write(RTPTrack track, long offset, boolean isLastPlayPacket) {
    }

    /**
     * Copies at most maxSize leading payload bytes, and returns null when maxSize or size is zero
     * or negative.
     */
    public byte[] getBytes(int maxSize) {
        byte[] buf = null;
        int sizeToCopy = Math.min(maxSize, size);
        if (sizeToCopy > 0) {
            buf = new byte[sizeToCopy];
            int n = 0;
            for (IPacketFragment currentFragment : this.fragments) {
                // Example: fragments of 100 and 50 bytes with maxSize 120 give sizeToCopy 120; the
                // first fragment copies 100 bytes, the second only the remaining 20, then n
                // reaches 120 and the loop stops.
                int copyLength = sizeToCopy - n;
                if (copyLength > currentFragment.getLen()) {
                    copyLength = currentFragment.getLen();
                }
                System.arraycopy(currentFragment.getBuffer(), currentFragment.getOffset(), buf, n, copyLength);
                n += copyLength;
                // When maxSize is larger than size, this break never triggers and the loop simply
                // ends after the last fragment.
                if (n >= maxSize) {
                    break;
                }
            }
            return buf;
        }
        return null;
    }

    /**
     * Returns null for an empty packet.
     */
    public byte[] toArray() {
        if (this.fragments.size() <= 0) {
            return null;
        }
        byte[] b = null;
        if (this.fragments.size() == 1) {
            IPacketFragment f = this.fragments.get(0);
            // A lone fragment that spans its entire backing array is returned as that array
            // itself, with no copy, so writes to the result also change the fragment's data.
            if (f.getOffset() == 0 && f.getBuffer().length == f.getLen()) {
                b = f.getBuffer();
            }
        }
        if (b == null) {
            // The buffer length comes from size, so the size field must match the fragments for
            // the copies below to fill it exactly.
            b = new byte[this.size];
            int n = 0;
            for (IPacketFragment currentFragment : this.fragments) {
                System.arraycopy(currentFragment.getBuffer(), currentFragment.getOffset(), b, n, currentFragment.getLen());
                n += currentFragment.getLen();
            }
        }
        return b;
    }

    public void h264StartCodesToLengths() {
    }

    public boolean isFixH264WrappingProblems() {
        return this.fixH264WrappingProblems;
    }

    public void setFixH264WrappingProblems(boolean fixH264WrappingProblems) {
        this.fixH264WrappingProblems = fixH264WrappingProblems;
    }

    public long getTimecodeMillis() {
        return this.timecodeMillis;
    }

    public void setTimecodeMillis(long timecodeMillis) {
        this.timecodeMillis = timecodeMillis;
    }

}
