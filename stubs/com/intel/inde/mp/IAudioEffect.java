// Stand-in for the media pack's audio-effect type: a pass the capture runs over each buffer of audio samples.
package com.intel.inde.mp;

import com.intel.inde.mp.domain.MediaFormat;

import java.nio.ByteBuffer;

public interface IAudioEffect {
    void applyEffect(ByteBuffer byteBuffer, long presentationTimeUs);

    MediaFormat getMediaFormat();
}
