// Stand-in for the media pack's IPreview: the on-screen preview of a capture, drawn through the active effect.
package com.intel.inde.mp.domain;

import com.intel.inde.mp.IVideoEffect;

public interface IPreview {
    void setActiveEffect(IVideoEffect effect);

    void stop();
}
