package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

/**
 * Objetive: Utilitários gerais do aplicativo
 * Projeto: sexlogcam
 */
public class AppUtils {

    /**
     * Caminho do arquivo de uma Uri file: (ou sem esquema) ou content: (coluna DATA do
     * MediaStore); null quando o content: não informa o caminho.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor == null)
            return null;
        try {
            int coluna = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            return coluna >= 0 && cursor.moveToFirst() ? cursor.getString(coluna) : null;
        } finally {
            cursor.close();
        }
    }

    public static int getPixelFromDP(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
