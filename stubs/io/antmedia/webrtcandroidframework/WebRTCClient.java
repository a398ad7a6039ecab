// Stand-in for the WebRTC publishing library's client (camera, encoder and media server): keeps the
// streaming, audio and video state and reports the publish start on the main thread.
package io.antmedia.webrtcandroidframework;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.webrtc.SurfaceViewRenderer;

public class WebRTCClient {
    private final IWebRTCListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean frontCamera, streaming, audioOn = true, videoOn;
    private String url, streamId;

    public WebRTCClient(IWebRTCListener listener, Context context) {
        this.listener = listener;
    }

    public void setOpenFrontCamera(boolean frontCamera) {
        this.frontCamera = frontCamera;
    }

    /**
     * This does nothing in this stub, while the library's client draws the local and remote video
     * into these renderers.
     */
    public void setVideoRenderers(SurfaceViewRenderer local, SurfaceViewRenderer remote) {
    }

    /**
     * The mode, token and intent are ignored, and no camera or server connection is set up.
     */
    public void init(String url, String streamId, String mode, String token, Intent intent) {
        this.url = url;
        this.streamId = streamId;
        videoOn = true;
    }

    public void startStream() {
        streaming = true;
        Log.d("WebRTCClient", "publishing " + streamId + " to " + url + (frontCamera ? " (front camera)" : ""));
        mainHandler.post(new Runnable() {
            public void run() {
                if (streaming)
                    listener.onPublishStarted();
            }
        });
    }

    public void stopStream() {
        streaming = false;
    }

    public boolean isStreaming() {
        return streaming;
    }

    public boolean isVideoOn() {
        return videoOn;
    }

    public boolean isAudioOn() {
        return audioOn;
    }

    public void enableAudio() {
        audioOn = true;
    }

    public void disableAudio() {
        audioOn = false;
    }
}
