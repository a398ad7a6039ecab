/*
 * With mute off the effect leaves the buffer alone; with mute on it zeroes bytes 0 up to the
 * limit, ignoring the position, and leaves bytes past the limit untouched.
 */
package com.dratero.sexlogcam.video.efeitos;

import static org.junit.Assert.assertArrayEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class MuteAudioEffectTest {

    @Test
    public void mutedZeroesTheSamplesOfAPartlyFilledBufferUnmutedLeavesThem() {
        MuteAudioEffect efeito = new MuteAudioEffect();
        ByteBuffer amostras = ByteBuffer.wrap(new byte[] {1, 2, 3, 4, 5, 6, 7, 8});
        // Limit 6 and position 2, so bytes 0 to 5 are zeroed and bytes 7 and 8 stay as they were.
        amostras.limit(6).position(2);

        efeito.applyEffect(amostras, 0);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, amostras.array());

        efeito.setMute(true);
        efeito.applyEffect(amostras, 0);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 0, 0, 7, 8}, amostras.array());
    }
}
