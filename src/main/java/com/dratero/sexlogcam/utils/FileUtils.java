package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Objetive: Pasta de fotos do aplicativo e download do avatar
 * Projeto: sexlogcam
 */
public class FileUtils {

    private static final String PASTA_FOTOS = "SexlogCam";

    /**
     * A pasta fica em Pictures, o diretório público de imagens, e é criada no primeiro uso.
     */
    public static File getImageFolder(Context context) throws FileNotFoundException {
        File pasta = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), PASTA_FOTOS);
        if (!pasta.isDirectory() && !pasta.mkdirs())
            throw new FileNotFoundException(pasta.getAbsolutePath());
        return pasta;
    }

    /**
     * Grava o bitmap como um novo JPEG da pasta de fotos e avisa o media scanner.
     */
    public static void saveNewPhoto(Context context, Bitmap foto) throws IOException {
        File arquivo = new File(getImageFolder(context), "IMG_" + System.currentTimeMillis() + ".jpg");
        OutputStream out = new FileOutputStream(arquivo);
        foto.compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        MediaScannerConnection.scanFile(context, new String[] { arquivo.toString() }, null, null);
    }

    /**
     * Salva o avatar na pasta de fotos; o nome contém "avatar", então a galeria não o lista.
     */
    public static File downloadPhoto(Context context, String url) throws IOException {
        File arquivo = new File(getImageFolder(context), "avatar.jpg");
        InputStream in = new URL(url).openStream();
        try {
            OutputStream out = new FileOutputStream(arquivo);
            byte[] buffer = new byte[8192];
            int lidos;
            while ((lidos = in.read(buffer)) > 0)
                out.write(buffer, 0, lidos);
            out.close();
        } finally {
            in.close();
        }
        return arquivo;
    }
}
