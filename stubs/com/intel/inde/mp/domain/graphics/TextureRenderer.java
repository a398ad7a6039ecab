// Stand-in for the media pack's TextureRenderer: only its FillMode, how a frame is fitted into the output.
package com.intel.inde.mp.domain.graphics;

public class TextureRenderer {
    public enum FillMode { PreserveAspectFit }
}
