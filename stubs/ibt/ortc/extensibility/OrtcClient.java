// Stand-in for the realtime messaging client, in process with no network: connect, subscribe
// (checked against the token's channels), send to every subscriber of a channel in this process,
// unsubscribe and disconnect, each reported through its callback on the calling thread.
package ibt.ortc.extensibility;

import android.util.Log;

import ibt.ortc.api.ChannelPermissions;
import ibt.ortc.api.Ortc;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class OrtcClient {
    // channel -> subscribed client -> its handler, shared by every client in the process
    private static final Map<String, Map<OrtcClient, OnMessage>> subscribers = new HashMap<>();

    public OnConnected onConnected;
    public OnDisconnected onDisconnected;
    public OnSubscribed onSubscribed;
    public OnUnsubscribed onUnsubscribed;
    public OnException onException;
    public OnReconnected onReconnected;
    public OnReconnecting onReconnecting;

    private String url, connectionMetadata, appKey, authToken;
    private boolean connected;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setClusterUrl(String url) {
        this.url = url;
    }

    public void setConnectionMetadata(String connectionMetadata) {
        this.connectionMetadata = connectionMetadata;
    }

    /**
     * The URL is only logged and nothing is contacted, and onConnected runs on the calling thread
     * before connect returns; the library connects over the network and reports later.
     */
    public void connect(String appKey, String authToken) {
        if (url == null) {
            fail("No URL to connect to");
            return;
        }
        this.appKey = appKey;
        this.authToken = authToken;
        connected = true;
        Log.d("OrtcClient", "connected to " + url + " as " + connectionMetadata);
        if (onConnected != null)
            onConnected.run(this);
    }

    /**
     * subscribeOnReconnected is ignored here, since this stub never reconnects; onReconnected and
     * onReconnecting are never called.
     */
    public void subscribe(String channel, boolean subscribeOnReconnected, OnMessage onMessage) {
        if (!connected) {
            fail("Not connected");
        } else if (!Ortc.allows(appKey, authToken, channel, ChannelPermissions.Read)) {
            fail("No permission to subscribe to " + channel);
        } else {
            synchronized (subscribers) {
                Map<OrtcClient, OnMessage> handlers = subscribers.get(channel);
                if (handlers == null)
                    subscribers.put(channel, handlers = new LinkedHashMap<>());
                handlers.put(this, onMessage);
            }
            if (onSubscribed != null)
                onSubscribed.run(this, channel);
        }
    }

    public void unsubscribe(String channel) {
        boolean removed;
        synchronized (subscribers) {
            Map<OrtcClient, OnMessage> handlers = subscribers.get(channel);
            removed = handlers != null && handlers.remove(this) != null;
        }
        if (!removed)
            fail("Not subscribed to " + channel);
        else if (onUnsubscribed != null)
            onUnsubscribed.run(this, channel);
    }

    public void send(String channel, String message) {
        if (!connected) {
            fail("Not connected");
        } else if (!Ortc.allows(appKey, authToken, channel, ChannelPermissions.Write)) {
            fail("No permission to send to " + channel);
        } else {
            ArrayList<Map.Entry<OrtcClient, OnMessage>> targets;
            synchronized (subscribers) {
                Map<OrtcClient, OnMessage> handlers = subscribers.get(channel);
                targets = handlers == null ? new ArrayList<Map.Entry<OrtcClient, OnMessage>>() : new ArrayList<>(handlers.entrySet());
            }
            // Handlers run one after another on the sender's thread, the sender's own handler
            // included if it is subscribed.
            for (Map.Entry<OrtcClient, OnMessage> target : targets)
                target.getValue().run(target.getKey(), channel, message);
        }
    }

    public void disconnect() {
        if (!connected) {
            fail("Not connected");
            return;
        }
        synchronized (subscribers) {
            for (Map<OrtcClient, OnMessage> handlers : subscribers.values())
                handlers.remove(this);
        }
        connected = false;
        if (onDisconnected != null)
            onDisconnected.run(this);
    }

    private void fail(String message) {
        if (onException != null)
            onException.run(this, new IllegalStateException(message));
    }
}
