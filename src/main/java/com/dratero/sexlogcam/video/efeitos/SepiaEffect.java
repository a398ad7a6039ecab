/*
 * Builds a camera video effect whose fragment shader mixes each pixel's red, green and blue into
 * sepia-toned channels, keeping alpha.
 */
package com.dratero.sexlogcam.video.efeitos;

import com.intel.inde.mp.android.graphics.EglUtil;
import com.intel.inde.mp.android.graphics.VideoEffect;

/**
 * Efeito sepia: tons marrons de foto antiga.
 */
public class SepiaEffect extends VideoEffect {

	public SepiaEffect(int angle, EglUtil eglUtil) {
		super(angle, eglUtil);
		// Each output channel is a weighted sum of the input channels, and min caps it at 1.0
		// because white would otherwise give red 1.351 and green 1.203.
		setFragmentShader("#extension GL_OES_EGL_image_external : require\n"
				+ "precision mediump float;\n"
				+ "varying vec2 vTextureCoord;\n"
				+ "uniform samplerExternalOES sTexture;\n"
				+ "void main() {\n"
				+ "    vec4 cor = texture2D(sTexture, vTextureCoord);\n"
				+ "    gl_FragColor = vec4(min(vec3(dot(cor.rgb, vec3(0.393, 0.769, 0.189)),\n"
				+ "                                 dot(cor.rgb, vec3(0.349, 0.686, 0.168)),\n"
				+ "                                 dot(cor.rgb, vec3(0.272, 0.534, 0.131))), 1.0), cor.a);\n"
				+ "}\n");
	}
}
