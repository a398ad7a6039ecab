// Stand-in for the media pack's VideoEffect: a GLES 2 fragment-shader pass over the camera's texture. It keeps its
// shader, angle, fill mode, segment and input size; with no GL here, start and applyEffect draw nothing.
package com.intel.inde.mp.android.graphics;

import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.TextureRenderer;

public abstract class VideoEffect implements IVideoEffect {
    private String fragmentShader = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTextureCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTextureCoord);\n"
            + "}\n";
    private int angle;
    private FileSegment segment = new FileSegment(0, 0);
    private Resolution inputResolution;
    private TextureRenderer.FillMode fillMode = TextureRenderer.FillMode.PreserveAspectFit;

    /**
     * The eglUtil argument is ignored in this stub.
     */
    public VideoEffect(int angle, EglUtil eglUtil) {
        this.angle = angle;
    }

    protected void setFragmentShader(String fragmentShader) {
        this.fragmentShader = fragmentShader;
    }

    public String getFragmentShader() {
        return fragmentShader;
    }

    public FileSegment getSegment() {
        return segment;
    }

    public void setSegment(FileSegment segment) {
        this.segment = segment;
    }

    /**
     * start and applyEffect do nothing in this stub, while the media pack's effect builds its
     * shader program in start and draws the texture through it in applyEffect.
     */
    public void start() {
    }

    public void applyEffect(int inTextureId, long timeUs, float[] texTransform) {
    }

    public void setInputResolution(Resolution resolution) {
        this.inputResolution = resolution;
    }

    public void setFillMode(TextureRenderer.FillMode fillMode) {
        this.fillMode = fillMode;
    }

    public TextureRenderer.FillMode getFillMode() {
        return fillMode;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public int getAngle() {
        return angle;
    }
}
