// Stand-in for the realtime messaging client's OnMessage callback.
package ibt.ortc.extensibility;

public interface OnMessage {
    void run(OrtcClient sender, String channel, String message);
}
