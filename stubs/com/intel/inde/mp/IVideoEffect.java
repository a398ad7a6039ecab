// Stand-in for the media pack's IVideoEffect: a pass the capture runs over each camera frame.
package com.intel.inde.mp;

import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.TextureRenderer;

public interface IVideoEffect {
    FileSegment getSegment();

    void setSegment(FileSegment segment);

    void start();

    void applyEffect(int inTextureId, long timeUs, float[] texTransform);

    void setInputResolution(Resolution resolution);

    void setFillMode(TextureRenderer.FillMode fillMode);

    TextureRenderer.FillMode getFillMode();

    void setAngle(int angle);

    int getAngle();
}
