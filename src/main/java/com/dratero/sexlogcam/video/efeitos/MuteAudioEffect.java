package com.dratero.sexlogcam.video.efeitos;

import com.intel.inde.mp.domain.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class MuteAudioEffect extends AudioEffect {

	boolean isMute = false;

	@Override
	public void applyEffect(ByteBuffer byteBuffer, long presentationTimeUs) {
		// When muted, the buffer is rewound and its whole backing array length is overwritten with
		// zeros, so the samples become silence whatever position and limit it had.
		if (isMute) {
			((Buffer) byteBuffer).rewind();
			byte[] silence = new byte[byteBuffer.array().length];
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
