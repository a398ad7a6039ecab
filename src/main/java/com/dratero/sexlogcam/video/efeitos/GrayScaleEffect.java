/*
 * Builds a camera video effect whose fragment shader draws each pixel as its luminance, the Rec.
 * 601 weighted sum of red, green and blue, keeping alpha.
 */
package com.dratero.sexlogcam.video.efeitos;

import com.intel.inde.mp.android.graphics.EglUtil;
import com.intel.inde.mp.android.graphics.VideoEffect;

/**
 * Efeito preto e branco: cada pixel recebe a sua luminancia.
 */
public class GrayScaleEffect extends VideoEffect {

	public GrayScaleEffect(int angle, EglUtil eglUtil) {
		super(angle, eglUtil);
		// For example, pure red (1, 0, 0) becomes gray 0.299 on all three channels.
		setFragmentShader("#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "void main() {\n"
				+ "    vec4 cor = texture2D(sTexture, vTextureCoord);\n"
				+ "    float luminancia = dot(cor.rgb, vec3(0.299, 0.587, 0.114));\n"
				+ "    gl_FragColor = vec4(vec3(luminancia), cor.a);\n"
				+ "}\n");
	}
}
