// Stand-in for the media pack's CameraCapture: camera, encoders and streaming sink. It keeps its effects, target
// formats and connection, starts and stops the camera preview, and reports start, stop and errors to its listener;
// nothing is encoded or sent.
package com.intel.inde.mp;

import android.hardware.Camera;
import android.opengl.GLSurfaceView;

import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;
import com.intel.inde.mp.domain.IPreview;
import com.intel.inde.mp.domain.Resolution;

import java.util.ArrayList;
import java.util.List;

public class CameraCapture {
    private final IProgressListener listener;
    private final List<IVideoEffect> videoEffects = new ArrayList<>();
    private final List<IAudioEffect> audioEffects = new ArrayList<>();
    private VideoFormatAndroid videoFormat;
    private AudioFormatAndroid audioFormat;
    private StreamingParameters connection;
    private boolean started;

    public CameraCapture(AndroidMediaObjectFactory factory, IProgressListener listener) {
        this.listener = listener;
    }

    public void addVideoEffect(IVideoEffect effect) {
        videoEffects.add(effect);
    }

    public void addAudioEffect(IAudioEffect effect) {
        audioEffects.add(effect);
    }

    public void setTargetVideoFormat(VideoFormatAndroid format) {
        videoFormat = format;
    }

    public void setTargetAudioFormat(AudioFormatAndroid format) {
        audioFormat = format;
    }

    public void setTargetConnection(StreamingParameters parameters) {
        connection = parameters;
    }

    public IPreview createPreview(GLSurfaceView surfaceView, final Camera camera) {
        camera.startPreview();
        return new IPreview() {
            public void setActiveEffect(IVideoEffect effect) {
                // no GL here: the preview shows the camera as it is
            }

            public void stop() {
                camera.stopPreview();
            }
        };
    }

    public void start() {
        if (connection == null || videoFormat == null || audioFormat == null) {
            listener.onError(new IllegalStateException("target connection and formats must be set before start"));
            return;
        }
        for (IVideoEffect effect : videoEffects) {
            effect.setInputResolution(new Resolution(videoFormat.width, videoFormat.height));
            effect.start();
        }
        started = true;
        listener.onMediaStart();
    }

    public void stop() {
        started = false;
        listener.onMediaStop();
        listener.onMediaDone();
    }

    public List<IVideoEffect> getVideoEffects() {
        return videoEffects;
    }

    public List<IAudioEffect> getAudioEffects() {
        return audioEffects;
    }

    public VideoFormatAndroid getTargetVideoFormat() {
        return videoFormat;
    }

    public StreamingParameters getTargetConnection() {
        return connection;
    }

    public boolean isStarted() {
        return started;
    }
}
