/*
 * Decodes image files and camera JPEG bytes into bitmaps, shrinking them by a power-of-two sample
 * factor and turning them upright from their EXIF orientation tag; it also lists the files of the
 * image folder newest first. The bounded loadImage reads only the dimensions first and lets
 * calculateInSampleSize pick the factor. It then decodes, reads the tag with verificaOrientacaoImg
 * and hands both to rotateBitmap. When a transform applies, the rotate methods recycle the bitmap
 * they were given, so callers must keep only the returned one. getImageUri adds a bitmap to the
 * system media store and returns its content Uri.
 */
package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ImageUtils {

    /**
     * Decodes at a fixed factor chosen by the caller and skips EXIF correction. A factor of 4
     * turns a 4000x3000 file into a 1000x750 bitmap, and an unreadable file gives null.
     */
    public static Bitmap loadImage(String imgPath, int inSampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(imgPath, options);
    }

    /**
     * Bounds each side only; the total-area cap of calculateInSampleSize stays off.
     */
    public static Bitmap loadImage(String imgPath, int maxWidth, int maxHeight) {
        return loadImage(imgPath, maxWidth, maxHeight, false);
    }

    /**
     * Returns the EXIF orientation constant of the file at path. A missing tag and a read failure
     * both yield 0 (ORIENTATION_UNDEFINED), which rotateBitmap treats as no transform.
     */
    public static int verificaOrientacaoImg(String path) {
        ExifInterface exif = null;
        int orientation = 0;
        try
        {
            // Opening the path throws IOException when the file cannot be read, which lands in the
            // catch with orientation still 0.
            exif = new ExifInterface(path);
            orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            Log.d("##### Pic Orientation: ",Integer.toString(orientation));
        } catch ( IOException e )
        {
            e.printStackTrace();
        }

        return orientation;
    }

    /**
     * Decodes JPEG bytes and applies their EXIF orientation. The bytes are first written to a
     * temporary file, deleted afterwards, only because ExifInterface is built from a path here.
     * Any exception returns null.
     */
    public static Bitmap rotateBitmap(byte[] data){

        OutputStream outStream = null;
        File outFile = null;
        try
        {
            // Grava os bytes num arquivo temporário para ler o EXIF
            outFile = File.createTempFile("opencamera_exif", "");
            outStream = new FileOutputStream(outFile);
            outStream.write(data);
            // Closing here flushes the bytes to disk before ExifInterface reopens the file by
            // path.
            outStream.close();

            // Decodes the full-size image straight from the array. If the bytes are not a
            // decodable image this is null, and the method then returns null either directly or
            // through the catch.
            Bitmap myBitmapPost = BitmapFactory.decodeByteArray(data, 0, data.length);

            int orientation = verificaOrientacaoImg(outFile.getAbsolutePath());
            Matrix rotateCameraImageMatrix = new Matrix();
            // Each EXIF case becomes one matrix. Pure rotations use setRotate, while mirrored
            // cases rotate first and then flip left-right with postScale(-1,1); for example,
            // TRANSPOSE is a 90 degree turn followed by a horizontal flip.
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:{
                    rotateCameraImageMatrix.setScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180:{
                    rotateCameraImageMatrix.setRotate(180);
                    break;

                }
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:{
                    rotateCameraImageMatrix.setRotate(180);
                    rotateCameraImageMatrix.postScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSPOSE:{
                    rotateCameraImageMatrix.setRotate(90);
                    rotateCameraImageMatrix.postScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90:{
                    rotateCameraImageMatrix.setRotate(90);
                    break;

                }
                case ExifInterface.ORIENTATION_TRANSVERSE:{
                    rotateCameraImageMatrix.setRotate(-90);
                    rotateCameraImageMatrix.postScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:{
                    rotateCameraImageMatrix.setRotate(-90);
                    break;
                }
                default:{
                    // NORMAL, UNDEFINED and any other value fall here; a null matrix means the
                    // decoded bitmap is returned without a copy.
                    rotateCameraImageMatrix = null;
                }
            }

            if(rotateCameraImageMatrix != null) {
                // With filtering on, the copy is smoothed. A quarter turn swaps the sides, so a
                // 4000x3000 source with ROTATE_90 comes back 3000x4000.
                Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmapPost, 0, 0, myBitmapPost.getWidth(), myBitmapPost.getHeight(), rotateCameraImageMatrix, true);
                // The source is freed once the rotated copy exists, so the caller holds only one
                // large bitmap.
                myBitmapPost.recycle();
                return rotatedBitmap;
            }
            return myBitmapPost;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
        finally
        {
            // Fecha o stream se a escrita falhou e apaga o arquivo temporário
            try { if (outStream != null) outStream.close(); } catch (IOException e) { }
            // Runs on every exit, including the successful returns, so no temporary file is left
            // behind.
            if (outFile != null) outFile.delete();
        }
    }

    /**
     * Girar a foto conforme a orientação EXIF informada
     */
    public static Bitmap rotateBitmap(Bitmap myBitmapPost, int orientation){

        try
        {
            // Same orientation-to-matrix mapping as the byte-array version; keep the two switches
            // in step when changing either.
            Matrix rotateCameraImageMatrix = new Matrix();
            switch (orientation) {
                case ExifInterface.ORIENTATION_FLIP_HORIZONTAL:{
                    rotateCameraImageMatrix.setScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_180:{
                    rotateCameraImageMatrix.setRotate(180);
                    break;

                }
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:{
                    rotateCameraImageMatrix.setRotate(180);
                    rotateCameraImageMatrix.postScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_TRANSPOSE:{
                    rotateCameraImageMatrix.setRotate(90);
                    rotateCameraImageMatrix.postScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_90:{
                    rotateCameraImageMatrix.setRotate(90);
                    break;

                }
                case ExifInterface.ORIENTATION_TRANSVERSE:{
                    rotateCameraImageMatrix.setRotate(-90);
                    rotateCameraImageMatrix.postScale(-1,1);
                    break;
                }
                case ExifInterface.ORIENTATION_ROTATE_270:{
                    rotateCameraImageMatrix.setRotate(-90);
                    break;
                }
                default:{
                    rotateCameraImageMatrix = null;
                }
            }

            if(rotateCameraImageMatrix != null) {
                try {
                    Bitmap rotatedBitmap = Bitmap.createBitmap(myBitmapPost, 0, 0, myBitmapPost.getWidth(), myBitmapPost.getHeight(), rotateCameraImageMatrix, true);
                    myBitmapPost.recycle();
                    return rotatedBitmap;
                } catch (OutOfMemoryError ex){
                    ex.printStackTrace();
                    return null;
                }

            }
            // No transform is needed, so the same bitmap instance is returned.
            return myBitmapPost;

        }
        catch (Exception e)
        {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Two-pass decode: the first pass measures the file, the second decodes at the computed
     * factor, and the result is then rotated upright. With shouldLimitMemory the total pixel count
     * is also capped at twice maxWidth*maxHeight.
     */
    public static Bitmap loadImage(String imgPath, int maxWidth, int maxHeight, boolean shouldLimitMemory) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        // In bounds-only mode decodeFile allocates no pixels and only fills outWidth and
        // outHeight, which calculateInSampleSize reads.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imgPath, options);

        // Calcular a escala do bitmap
        options.inSampleSize = calculateInSampleSize(options, maxWidth, maxHeight, shouldLimitMemory);
        // Must be cleared, or the second decode would again return no bitmap.
        options.inJustDecodeBounds = false;

        File bitmapFile =  new File(imgPath);
        Bitmap bitmap = BitmapFactory.decodeFile(imgPath, options);

        // The tag is read from the file separately because a decoded Bitmap holds no EXIF data.
        int orientation = verificaOrientacaoImg(imgPath);
        return rotateBitmap(bitmap,orientation);
    }

    /**
     * Same as the four-argument form with the area cap turned off.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {

        return calculateInSampleSize(options, reqWidth, reqHeight, false);
    }

    public static int calculateInSampleSize(
            BitmapFactory.Options options, int reqWidth, int reqHeight, boolean shouldLimitMemory) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        // 1 means full size; an image that already fits inside both requested sides keeps it.
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            // For example, take a 4000x3000 image requested at 1000x750, whose halves are 2000 and
            // 1500. Since 2000/1 > 1000 and 1500/1 > 750, the factor doubles to 2. Then 1500/2 =
            // 750 is not above 750, so the loop stops with a 2000x1500 decode. Each doubling
            // happens only while both halves stay above the request.
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calcula o maior inSampleSize valor que é uma potência de 2 e mantém tanto altura e largura
            // Maior que o solicitado altura e largura.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }

            // Isso oferece um maior potencial total do que tamanho alvo e pode ser
            // indesejavelmente grande. Provavelmente não é um problema se a imagem vai ser redimensionada eventualmente.
            if (shouldLimitMemory) {
                // Compara a área total com determinada área alvo.
                // The factor divides each side, so the area is divided by its square.
                long totalPixels = width * height / (inSampleSize * inSampleSize);

                // Limita a área total ao dobro da área solicitada
                final int maxMemoryPixels = reqWidth * reqHeight * 2;

                // In the same example totalPixels starts at 3,000,000 against a cap of 1,500,000.
                // The factor goes 2→4, and the decode is 1000x750.
                while (totalPixels > maxMemoryPixels) {
                    inSampleSize *= 2;
                    // Each doubling halves both sides, so the area estimate is quartered instead
                    // of recomputed.
                    totalPixels /= 4;
                }
            }
        }
        return inSampleSize;
    }

    /**
     * Adds the bitmap to the system image store under the title "Title" and turns the returned
     * content string into a Uri.
     */
    public static Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public static void saveBitmapImage(Bitmap bmp){
        Canvas canvas = new Canvas(bmp);
    }

    /**
     * Objetive: Capturar o caminho dos arquivos de imagens na memória do aparelho
     * Projeto: sexlogcam
     */
    public static ArrayList<String> getImagesList(Context context){
        ArrayList<String> result = new ArrayList<String>();
        try {
            // getImageFolder declares FileNotFoundException, caught below, which leaves the list
            // empty.
            File mediaStorage = FileUtils.getImageFolder(context);
            File[] imageList = mediaStorage.listFiles();
            // listFiles devolve null quando a pasta não pode ser lida
            if (imageList == null)
                imageList = new File[0];

            // Compares f2 against f1 to sort in descending order, so a file modified at time 200
            // comes before one modified at 100.
            Arrays.sort(imageList, new Comparator<File>() {
                @Override
                public int compare(File f1, File f2){
                return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            for (File file : imageList) {
                // Skips any name containing "avatar" anywhere, such as "my_avatar.jpg", so those
                // files never appear in the list.
                if(!file.getName().contains("avatar") ) {
                    // Adds the full path as a string, the form loadImage takes.
                    result.add(file.toString());
                }
            }
        } catch (FileNotFoundException e) {
            Log.e("getImagesList ", "Erro ao recuperar abrir a pasta");
            e.printStackTrace();
        }
        // Empty when the folder is missing, unreadable or holds only skipped files.
        return result;
    }

}
