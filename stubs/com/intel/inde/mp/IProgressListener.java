// Stand-in for the media pack's IProgressListener: how a capture reports its start, stop, end and errors.
package com.intel.inde.mp;

public interface IProgressListener {
    void onMediaStart();

    void onMediaDone();

    void onMediaPause();

    void onMediaStop();

    void onError(Exception exception);
}
