// Stand-in for the realtime messaging client's OnSubscribed callback.
package ibt.ortc.extensibility;

public interface OnSubscribed {
    void run(OrtcClient sender, String channel);
}
