// Stand-in for the realtime messaging client's OnDisconnected callback.
package ibt.ortc.extensibility;

public interface OnDisconnected {
    void run(OrtcClient sender);
}
