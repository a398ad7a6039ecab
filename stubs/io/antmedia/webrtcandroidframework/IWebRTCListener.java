// Stand-in for the WebRTC publishing library's listener of stream and signalling events.
package io.antmedia.webrtcandroidframework;

import de.tavendo.autobahn.WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification;

public interface IWebRTCListener {
    void onPublishStarted();

    void noStreamExistsToPlay();

    void onConnected();

    void onDisconnected();

    void onTrackList(String[] tracks);

    void onPublishFinished();

    void onPlayStarted();

    void onPlayFinished();

    void onError(String description);

    void onSignalChannelClosed(WebSocketCloseNotification code);
}
