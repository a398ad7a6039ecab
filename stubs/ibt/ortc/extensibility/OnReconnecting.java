// Stand-in for the realtime messaging client's OnReconnecting callback.
package ibt.ortc.extensibility;

public interface OnReconnecting {
    void run(OrtcClient sender);
}
