// Stand-in for the realtime messaging library's client factory: makes in-process clients.
package ibt.ortc.extensibility;

public class OrtcFactory {
    public OrtcClient createClient() {
        return new OrtcClient();
    }
}
