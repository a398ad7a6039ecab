package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Objetive: Utilitários gerais do aplicativo
 * Projeto: sexlogcam
 */
public class AppUtils {

    /**
     * Caminho do arquivo de uma Uri file: (ou sem esquema) ou content: (coluna DATA do
     * MediaStore). Um content: sem caminho (ex.: FileProvider) é copiado para um arquivo no
     * cache do app, cujo caminho é devolvido; null se não puder ser lido.
     */
    public static String getRealPathFromURI(Context context, Uri uri) {
        if (!"content".equals(uri.getScheme()))
            return uri.getPath();
        Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            try {
                int coluna = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (coluna >= 0 && cursor.moveToFirst() && cursor.getString(coluna) != null)
                    return cursor.getString(coluna);
            } finally {
                cursor.close();
            }
        }
        File copia = new File(context.getCacheDir(), "compartilhada.jpg");
        try (InputStream in = context.getContentResolver().openInputStream(uri);
             OutputStream out = new FileOutputStream(copia)) {
            byte[] buffer = new byte[8192];
            for (int lidos; (lidos = in.read(buffer)) > 0; )
                out.write(buffer, 0, lidos);
            return copia.getAbsolutePath();
        } catch (IOException e) {
            return null;
        }
    }

    public static int getPixelFromDP(int dp, Context context) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }
}
