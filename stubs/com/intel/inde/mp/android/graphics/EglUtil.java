// Stand-in for the media pack's EGL/GLES helper that effects build their shader programs with; no GL here, so it holds nothing.
package com.intel.inde.mp.android.graphics;

public class EglUtil {
}
