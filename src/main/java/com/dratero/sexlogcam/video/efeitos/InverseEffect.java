/*
 * Builds a camera video effect whose fragment shader replaces each pixel's red, green and blue
 * with one minus their value, leaving alpha as sampled.
 */
package com.dratero.sexlogcam.video.efeitos;

import com.intel.inde.mp.android.graphics.EglUtil;
import com.intel.inde.mp.android.graphics.VideoEffect;

/**
 * Efeito negativo: inverte as cores de cada pixel.
 */
public class InverseEffect extends VideoEffect {

	public InverseEffect(int angle, EglUtil eglUtil) {
		super(angle, eglUtil);
		// For example, the color (0.2, 0.5, 1.0) is drawn as (0.8, 0.5, 0.0).
		setFragmentShader("#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "void main() {\n"
				+ "    vec4 cor = texture2D(sTexture, vTextureCoord);\n"
				+ "    gl_FragColor = vec4(1.0 - cor.rgb, cor.a);\n"
				+ "}\n");
	}
}
