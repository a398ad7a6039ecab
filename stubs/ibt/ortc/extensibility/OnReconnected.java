// Stand-in for the realtime messaging client's OnReconnected callback.
package ibt.ortc.extensibility;

public interface OnReconnected {
    void run(OrtcClient sender);
}
