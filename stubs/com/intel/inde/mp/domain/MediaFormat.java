// Stand-in for the media pack's MediaFormat: a stream's format, known by its MIME type.
package com.intel.inde.mp.domain;

public abstract class MediaFormat {
    public final String mimeType;

    protected MediaFormat(String mimeType) {
        this.mimeType = mimeType;
    }
}
