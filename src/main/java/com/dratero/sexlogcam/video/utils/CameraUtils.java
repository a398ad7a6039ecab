package com.dratero.sexlogcam.video.utils;

import android.hardware.Camera;

/**
 * Acha a faixa de fps de preview mais larga que a camera suporta (entre faixas de mesma largura, a de fps maior).
 */
public class CameraUtils {
    private final Camera.Parameters parameters;
    private int maxFps0;
    private int maxFps1;

    public CameraUtils(Camera.Parameters parameters) {
        this.parameters = parameters;
    }

    public CameraUtils invoke() {
        for (int[] faixa : parameters.getSupportedPreviewFpsRange()) {
            int min = faixa[Camera.Parameters.PREVIEW_FPS_MIN_INDEX];
            int max = faixa[Camera.Parameters.PREVIEW_FPS_MAX_INDEX];
            if (max - min > maxFps1 - maxFps0 || (max - min == maxFps1 - maxFps0 && max > maxFps1)) {
                maxFps0 = min;
                maxFps1 = max;
            }
        }
        return this;
    }

    public int getMaxFps0() {
        return maxFps0;
    }

    public int getMaxFps1() {
        return maxFps1;
    }
}
