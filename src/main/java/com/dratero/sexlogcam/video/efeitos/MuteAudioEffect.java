package com.dratero.sexlogcam.video.efeitos;

import com.intel.inde.mp.domain.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MuteAudioEffect extends AudioEffect {

	boolean isMute = false;

	@Override
	public void applyEffect(ByteBuffer byteBuffer, long presentationTimeUs) {
		// When muted, the buffer is rewound and every sample up to its limit is overwritten with
		// zeros, so the samples become silence whatever position it had.
		if (isMute) {
			((Buffer) byteBuffer).rewind();
			byte[] silence = new byte[byteBuffer.remaining()];
			byteBuffer.put(silence);	
		}
	}

	@Override
	public MediaFormat getMediaFormat() {
		return null;
	}

	public void setMute(boolean isMute) {
		this.isMute = isMute;
	}
}
