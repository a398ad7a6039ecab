// Stand-in for the media pack's StreamingParameters: where a capture streams to and what it publishes.
package com.intel.inde.mp;

public class StreamingParameters {
    public String Host;
    public int Port;
    public String ApplicationName;
    public String StreamName;
    public boolean isToPublishAudio;
    public boolean isToPublishVideo;
}
