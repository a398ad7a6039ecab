/*
 * Checks, on Robolectric's camera, how CameraUtils picks a preview fps range from the parameter
 * string: the widest range wins, and among ranges of equal width the one with the higher bounds
 * wins.
 */
package com.dratero.sexlogcam.video.utils;

import static org.junit.Assert.assertArrayEquals;

import android.hardware.Camera;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CameraUtilsTest {

    @Test
    public void picksTheWidestFpsRangeAndOnEqualWidthTheFaster() {
        Camera camera = Camera.open();
        Camera.Parameters parameters = camera.getParameters();
        // Widths are 0, 13000 and 6000, so 7000 to 20000 wins even though 24000 to 30000 is
        // faster.
        parameters.set("preview-fps-range-values", "(15000,15000),(7000,20000),(24000,30000)");
        CameraUtils faixa = new CameraUtils(parameters).invoke();
        assertArrayEquals(new int[] {7000, 20000}, new int[] {faixa.getMaxFps0(), faixa.getMaxFps1()});

        // All three ranges here are 15000 wide, so only the tie rule decides, and it picks 15000
        // to 30000.
        parameters.set("preview-fps-range-values", "(5000,20000),(15000,30000),(10000,25000)");
        faixa = new CameraUtils(parameters).invoke();
        assertArrayEquals(new int[] {15000, 30000}, new int[] {faixa.getMaxFps0(), faixa.getMaxFps1()});
        camera.release();
    }
}
