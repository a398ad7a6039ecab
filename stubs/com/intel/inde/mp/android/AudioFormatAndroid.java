// Stand-in for the media pack's AudioFormatAndroid: the encoded audio's codec, sample rate and channel count.
package com.intel.inde.mp.android;

import com.intel.inde.mp.domain.MediaFormat;

public class AudioFormatAndroid extends MediaFormat {
    public final int sampleRate;
    public final int channels;

    public AudioFormatAndroid(String mimeType, int sampleRate, int channels) {
        super(mimeType);
        this.sampleRate = sampleRate;
        this.channels = channels;
    }
}
