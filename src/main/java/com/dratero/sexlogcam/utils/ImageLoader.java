package com.dratero.sexlogcam.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.File;

/**
 * Objetive: Carregar uma foto do aparelho num ImageView, no tamanho da view
 * Projeto: sexlogcam
 */
public class ImageLoader {

    public void displayImage(String path, ImageView imageView, Activity activity) {
        displayImage(path, imageView, activity, false);
    }

    /**
     * shouldLimitMemory segue para ImageUtils.loadImage. Sem caminho, ou sem o arquivo, a view
     * fica como está. Antes do layout usa o tamanho pedido nos LayoutParams, ou o da tela.
     */
    public void displayImage(String path, ImageView imageView, Activity activity, boolean shouldLimitMemory) {
        if (path == null || path.isEmpty() || !new File(path).isFile())
            return;
        DisplayMetrics tela = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = imageView.getLayoutParams();
        int largura = tamanho(imageView.getWidth(), params != null ? params.width : 0, tela.widthPixels);
        int altura = tamanho(imageView.getHeight(), params != null ? params.height : 0, tela.heightPixels);
        Bitmap bitmap = ImageUtils.loadImage(path, largura, altura, shouldLimitMemory);
        if (bitmap != null)
            imageView.setImageBitmap(bitmap);
    }

    private static int tamanho(int medido, int pedido, int tela) {
        return medido > 0 ? medido : pedido > 0 ? pedido : tela;
    }
}
