// Stand-in for the WebSocket library's WebSocket: only the close-notification type the WebRTC listener names.
package de.tavendo.autobahn;

public interface WebSocket {
    interface WebSocketConnectionObserver {
        enum WebSocketCloseNotification { }
    }
}
