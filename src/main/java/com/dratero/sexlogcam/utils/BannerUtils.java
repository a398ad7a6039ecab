package com.dratero.sexlogcam.utils;

import android.content.Context;

import com.dratero.sexlogcam.R;

/**
 * Objetive: Guardar se o usuário fechou o banner da Home (vale para sempre, mesmo após logoff)
 * Projeto: sexlogcam
 */
public class BannerUtils {

    private static final String BANNER_FECHADO = "banner_fechado";

    public static boolean bannerIsClosed(Context context) {
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .getBoolean(BANNER_FECHADO, false);
    }

    public static void setBannerIsClosed(Context context, boolean fechado) {
        context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE)
                .edit().putBoolean(BANNER_FECHADO, fechado).commit();
    }
}
