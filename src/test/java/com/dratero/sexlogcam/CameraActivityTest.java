/*
 * Robolectric tests of the CameraActivity shutter. Each test registers one back-facing camera
 * first. The JpegCamera shadow makes takePicture hand a prepared JPEG to the picture callback. The
 * first test checks that the saved photo is turned upright by its EXIF orientation and that the
 * gallery lists it before an older one. The second runs without that shadow and checks the error
 * path: an error toast, an empty folder and the shutter button enabled again.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;

import com.dratero.sexlogcam.opencamera.CameraActivity;
import com.dratero.sexlogcam.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraActivityTest {

    /** A camera whose shutter gives a real JPEG: 40x20, stored turned (EXIF orientation 6). */
    @Implements(Camera.class)
    public static class JpegCamera extends ShadowCamera {
        /**
         * Static so the test can set the bytes before the activity and its camera exist.
         */
        static byte[] jpeg;

        @Implementation
        protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback callback) {
            // Only the final JPEG callback is invoked. The shutter and raw callbacks are skipped,
            // and null is passed as the camera.
            callback.onPictureTaken(jpeg, null);
        }
    }

    /** Writes a w x h JPEG, optionally with an EXIF orientation, and returns the file. */
    static File jpeg(File file, int w, int h, int orientation) throws IOException {
        // Fill colour and quality 90 are arbitrary; the tests only check dimensions.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is added afterwards through ExifInterface, because compress writes no
        // orientation tag. An orientation of 0 leaves the file without one.
        if (orientation != 0) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(orientation));
            exif.saveAttributes();
        }
        return file;
    }

    @Before
    public void oneBackCamera() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // Camera id 0 facing back, so the activity has a camera to open.
        ShadowCamera.addCameraInfo(0, info);
    }

    @Test
    @Config(shadows = JpegCamera.class)
    public void shutterSavesTheTurnedPhotoInTheFolderAndTheGalleryShowsItFirst() throws Exception {
        File folder = FileUtils.getImageFolder(RuntimeEnvironment.getApplication());
        File older = jpeg(new File(folder, "IMG_1.jpg"), 10, 10, 0);
        // Dated a minute back, so the new shot is the newest file and should be listed first.
        older.setLastModified(System.currentTimeMillis() - 60_000);
        // A 40x20 picture tagged with orientation 6 (turn 90 degrees) should be saved as 20 wide
        // and 40 high.
        JpegCamera.jpeg = Files.readAllBytes(jpeg(File.createTempFile("shot", ".jpg"), 40, 20, 6).toPath());

        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        HomeActivityTest.tap(camera, R.string.camera_tirar_foto);
        assertEquals(camera.getString(R.string.camera_foto_salva), ShadowToast.getTextOfLatestToast());

        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // The folder holds exactly the older file and the new shot.
        assertEquals(2, gallery.imageAdapter.images.size());
        assertEquals(older.getPath(), gallery.imageAdapter.images.get(1));
        Bitmap saved = BitmapFactory.decodeFile(gallery.imageAdapter.images.get(0));
        // 40x20 turned a quarter gives 20x40, which shows the activity applied the EXIF
        // orientation instead of saving the bytes as received.
        assertEquals(20, saved.getWidth());
        assertEquals(40, saved.getHeight());
    }

    @Test
    public void aCameraGivingNoBytesShowsTheErrorAndSavesNothing() throws Exception {
        // Without the JpegCamera shadow, the test expects the shutter to produce no picture data.
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class).setup().get();
        HomeActivityTest.tap(camera, R.string.camera_tirar_foto);
        assertEquals(camera.getString(R.string.camera_foto_erro), ShadowToast.getTextOfLatestToast());
        // An empty array rather than null: the folder exists but nothing was written to it.
        assertArrayEquals(new File[0], FileUtils.getImageFolder(camera).listFiles());
        // After a failed shot, the shutter button must end up enabled again.
        assertTrue(camera.findViewById(R.id.camera_btn_foto).isEnabled());
    }
}
