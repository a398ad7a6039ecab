// Stand-in for the realtime messaging client's OnUnsubscribed callback.
package ibt.ortc.extensibility;

public interface OnUnsubscribed {
    void run(OrtcClient sender, String channel);
}
