/*
 * Robolectric tests of ImageUtils. They cover the power-of-two sample size chosen from image
 * bounds and requested size, rotation of JPEG bytes by their EXIF tag without leaving a temporary
 * file, and the turn or mirror applied for each EXIF orientation 1 to 8. Each case is checked
 * through a marked pixel.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.dratero.sexlogcam.utils.ImageUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageUtilsTest {

    private static int sampleSize(int width, int height, int reqWidth, int reqHeight, boolean limitMemory) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are set, as a bounds-only decode would leave them.
        options.outWidth = width;
        options.outHeight = height;
        return ImageUtils.calculateInSampleSize(options, reqWidth, reqHeight, limitMemory);
    }

    @Test
    public void sampleSizeHalvesWhileBothSidesStayAboveTheRequestAndTheMemoryLimitHalvesFurther() {
        // 800x600 is already within 1000x750, so no halving is needed, even with the memory limit.
        assertEquals(1, sampleSize(800, 600, 1000, 750, true));
        // A height of 500 is already below 750, so the width alone never halves it.
        assertEquals(1, sampleSize(4000, 500, 1000, 750, false));
        // At 2 the size is 2000x1500. At 4 it would be 1000x750, no longer above the request, so
        // halving stops at 2.
        assertEquals(2, sampleSize(4000, 3000, 1000, 750, false));
        // 4000x3000 at 2 is 2000x1500 and at 4 is 1000x750, both above 500x375. At 8 it would be
        // 500x375, which is not above, so the result is 4.
        assertEquals(4, sampleSize(4000, 3000, 500, 375, false));
        assertEquals(4, sampleSize(4000, 3000, 1000, 750, true)); // area / 4 per step: 1000x750
    }

    @Test
    public void photoBytesAreTurnedByTheirExifAndLeaveNoTemporaryFile() {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Temporary files with this prefix are counted before and after to show the byte variant
        // deletes its own.
        int before = tmp.list((d, n) -> n.startsWith("opencamera_exif")).length;
        // No orientation tag is written, so the 40x20 picture keeps its width.
        assertEquals(40, ImageUtils.rotateBitmap(jpeg.toByteArray()).getWidth());
        assertEquals(before, tmp.list((d, n) -> n.startsWith("opencamera_exif")).length);
    }

    /** Turns a 40x20 picture with one red pixel at (3,1) and checks the size and where the pixel went. */
    private static void assertTurn(int orientation, int width, int height, int x, int y) {
        Bitmap source = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLACK);
        source.setPixel(3, 1, Color.RED);
        Bitmap turned = ImageUtils.rotateBitmap(source, orientation);
        assertEquals("width " + orientation, width, turned.getWidth());
        assertEquals("height " + orientation, height, turned.getHeight());
        assertEquals("pixel " + orientation, Color.RED, turned.getPixel(x, y));
    }

    @Test
    public void exifOrientationsTurnAndMirrorThePicture() {
        Bitmap upright = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // Orientations 1 and 0 return the same instance, not a copy.
        assertSame(upright, ImageUtils.rotateBitmap(upright, 1));
        assertSame(upright, ImageUtils.rotateBitmap(upright, 0));
        assertTurn(2, 40, 20, 36, 1);
        assertTurn(3, 40, 20, 36, 18);
        assertTurn(4, 40, 20, 3, 18);
        assertTurn(5, 20, 40, 1, 3);
        // For orientation 6 the size becomes 20x40, and pixel (x, y) moves to (19 - y, x), so
        // (3,1) lands at (18,3).
        assertTurn(6, 20, 40, 18, 3);
        assertTurn(7, 20, 40, 18, 36);
        // For orientation 8 pixel (x, y) moves to (y, 39 - x), so (3,1) lands at (1,36).
        assertTurn(8, 20, 40, 1, 36);
    }
}
