// Stand-in for the media pack's Resolution: a frame's width and height in pixels.
package com.intel.inde.mp.domain;

public class Resolution {
    public final int width;
    public final int height;

    public Resolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
