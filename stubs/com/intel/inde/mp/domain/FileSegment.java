// Stand-in for the media pack's FileSegment: the span of the stream (start and end, in microseconds) an effect covers.
package com.intel.inde.mp.domain;

public class FileSegment {
    public final long start;
    public final long end;

    public FileSegment(long start, long end) {
        this.start = start;
        this.end = end;
    }
}
