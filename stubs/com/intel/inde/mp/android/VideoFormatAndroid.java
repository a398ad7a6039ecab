// Stand-in for the media pack's VideoFormatAndroid: the encoded video's codec, size, bit rate, frame rate and key-frame interval.
package com.intel.inde.mp.android;

import com.intel.inde.mp.domain.MediaFormat;

public class VideoFormatAndroid extends MediaFormat {
    public final int width;
    public final int height;
    public int bitRateInKBytes;
    public int frameRate;
    public int iFrameInterval;

    public VideoFormatAndroid(String mimeType, int width, int height) {
        super(mimeType);
        this.width = width;
        this.height = height;
    }

    public void setVideoBitRateInKBytes(int bitRateInKBytes) {
        this.bitRateInKBytes = bitRateInKBytes;
    }

    public void setVideoFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public void setVideoIFrameInterval(int iFrameInterval) {
        this.iFrameInterval = iFrameInterval;
    }
}
