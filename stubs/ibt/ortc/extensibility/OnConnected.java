// Stand-in for the realtime messaging client's OnConnected callback.
package ibt.ortc.extensibility;

public interface OnConnected {
    void run(OrtcClient sender);
}
