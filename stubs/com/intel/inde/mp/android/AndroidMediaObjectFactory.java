// Stand-in for the media pack's AndroidMediaObjectFactory: gives the capture and its effects their EGL helper.
package com.intel.inde.mp.android;

import android.content.Context;

import com.intel.inde.mp.android.graphics.EglUtil;

public class AndroidMediaObjectFactory {
    private final EglUtil eglUtil = new EglUtil();

    public AndroidMediaObjectFactory(Context context) {
    }

    public EglUtil getEglUtil() {
        return eglUtil;
    }
}
