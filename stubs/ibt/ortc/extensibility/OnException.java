// Stand-in for the realtime messaging client's OnException callback.
package ibt.ortc.extensibility;

public interface OnException {
    void run(OrtcClient sender, Exception error);
}
