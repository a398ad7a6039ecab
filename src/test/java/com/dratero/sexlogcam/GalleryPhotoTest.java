/*
 * Robolectric tests of the gallery and the single-photo viewer. Each test starts with three JPEGs
 * in the image folder: old (40x20, 20 s ago), recent (1600x1200, 10 s ago) and avatar (8x8). The
 * tests check that the gallery lists the newest photo first and skips the avatar, and that a tap
 * opens PhotoActivity with an index and the path list. They also cover delete with confirmation,
 * the action-bar share intent following the pager, and the floating menu's share and edit. The
 * edit saves a turned full-size copy. QuietPackageMonitor lets ShareActionProvider run under SDK
 * 35.
 */
package com.dratero.sexlogcam;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.UserHandle;
import android.view.View;
import android.widget.GridView;
import android.widget.ShareActionProvider;

import androidx.viewpager.widget.ViewPager;

import com.dratero.sexlogcam.photo.PhotoEditActivity;
import com.dratero.sexlogcam.utils.FileUtils;
import com.github.clans.fab.FloatingActionButton;
import com.github.clans.fab.FloatingActionMenu;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = GalleryPhotoTest.QuietPackageMonitor.class)
public class GalleryPhotoTest {

    /** ShareActionProvider registers a package monitor, which SDK 35 under Robolectric refuses. */
    @Implements(className = "com.android.internal.content.PackageMonitor", isInAndroidSdk = false)
    public static class QuietPackageMonitor {
        /**
         * Each register overload becomes a no-op, so no package monitor is actually registered.
         */
        @Implementation
        protected void register(Context context, Looper looper, boolean externalStorage) {
        }

        @Implementation
        protected void register(Context context, Looper looper, UserHandle user, boolean externalStorage) {
        }

        @Implementation
        protected void register(Context context, UserHandle user, Handler handler) {
        }

        /**
         * unregister is stubbed as well, because the monitor was never really registered.
         */
        @Implementation
        protected void unregister() {
        }
    }

    private File folder, old, recent, avatar;

    @Before
    public void photos() throws Exception {
        folder = FileUtils.getImageFolder(RuntimeEnvironment.getApplication());
        long now = System.currentTimeMillis();
        // The older photo; its 20 s age puts it after recent in newest-first order.
        old = CameraActivityTest.jpeg(new File(folder, "IMG_b.jpg"), 40, 20, 0);
        old.setLastModified(now - 20_000);
        // Large enough that the edit test can tell a full-size saved copy from a scaled display
        // bitmap.
        recent = CameraActivityTest.jpeg(new File(folder, "IMG_a.jpg"), 1600, 1200, 0);
        recent.setLastModified(now - 10_000);
        // The avatar keeps its current time, so it is the newest file. Its absence from the
        // gallery therefore comes from its name, not its age.
        avatar = CameraActivityTest.jpeg(new File(folder, "avatar.jpg"), 8, 8, 0);
    }

    private PhotoActivity photo(int index) {
        // Same index-and-list extras the gallery sends, in the gallery's order.
        Intent intent = new Intent().putExtra("index", index)
                .putExtra("images", new ArrayList<>(asList(recent.getPath(), old.getPath())));
        return Robolectric.buildActivity(PhotoActivity.class, intent).setup().get();
    }

    @Test
    public void galleryListsNewestFirstWithoutAvatarsAndATapOpensThatPhoto() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        assertEquals(asList(recent.getPath(), old.getPath()), gallery.imageAdapter.images);
        GridView grid = (GridView) gallery.findViewById(R.id.PhoneImageGrid);
        // Tapping the second thumbnail should open index 1 with the whole list.
        grid.getChildAt(1).findViewById(R.id.thumbImage).performClick();
        Intent intent = shadowOf(gallery).getNextStartedActivity();
        assertEquals(PhotoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra("index", -1));
        assertEquals(gallery.imageAdapter.images, intent.getStringArrayListExtra("images"));
        // Building PhotoActivity from the captured intent checks that the gallery's extras are
        // enough to set it up.
        Robolectric.buildActivity(PhotoActivity.class, intent).setup();
    }

    @Test
    public void photoDeleteAsksFirstAndRemovesTheFileOnYes() {
        PhotoActivity photo = photo(1);
        assertTrue(shadowOf(photo).clickMenuItem(R.id.action_photo_delete));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Cancel first: the file must survive.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Runs the work the dialog button posted before checking the file.
        ShadowLooper.idleMainLooper();
        assertTrue(old.exists());
        shadowOf(photo).clickMenuItem(R.id.action_photo_delete);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(old.exists());
        // Only the photo at the shown index is deleted.
        assertTrue(recent.exists());
        assertEquals(photo.getString(R.string.delete_photo_sucess), ShadowToast.getTextOfLatestToast());
        assertTrue(photo.isFinishing());
    }

    @Test
    public void actionBarShareHoldsThePhotoPagedTo() throws Exception {
        PhotoActivity photo = photo(0);
        ((ViewPager) photo.findViewById(R.id.pager)).setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        // Reaches, by reflection, the chooser model that ShareActionProvider keeps under its
        // default history file name, to read the intent it would share.
        Object model = ReflectionHelpers.callStaticMethod(Class.forName("android.widget.ActivityChooserModel"), "get",
                from(Context.class, photo), from(String.class, ShareActionProvider.DEFAULT_SHARE_HISTORY_FILE_NAME));
        Intent share = ReflectionHelpers.callInstanceMethod(model, "getIntent");
        assertEquals("file://" + old.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    private static Intent fab(PhotoActivity photo, int label) {
        FloatingActionMenu menu = photo.floatingActionsMenu;
        // Opens the menu without animation; one second of main-looper time lets the open finish
        // before the buttons are clicked.
        menu.open(false);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        for (int i = 0; i < menu.getChildCount(); i++) {
            View child = menu.getChildAt(i);
            // Clicks each FloatingActionButton whose label matches. The next started activity is
            // returned, which is null if nothing started one.
            if (child instanceof FloatingActionButton && photo.getString(label).equals(((FloatingActionButton) child).getLabelText()))
                child.performClick();
        }
        return shadowOf(photo).getNextStartedActivity();
    }

    @Test
    public void floatingMenuSharesThePhotoAndItsEditSavesATurnedCopy() {
        PhotoActivity photo = photo(0);
        // The menu's share goes to the app's login activity, with the photo as EXTRA_STREAM.
        Intent share = fab(photo, R.string.shared);
        assertEquals(DrateroLoginActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("file://" + recent.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());

        PhotoEditActivity edit = Robolectric.buildActivity(PhotoEditActivity.class, fab(photo, R.string.editar)).setup().get();
        // Rotate once, then save.
        HomeActivityTest.tap(edit, R.string.foto_edicao_girar);
        HomeActivityTest.tap(edit, R.string.foto_edicao_salvar);
        assertTrue(edit.isFinishing());
        File[] files = folder.listFiles();
        // The three original files plus one saved copy.
        assertEquals(4, files.length);
        for (File f : files) {
            if (!asList(old, recent, avatar).contains(f)) {
                // 1600x1200 turned a quarter gives 1200x1600.
                Bitmap turned = BitmapFactory.decodeFile(f.getPath());
                assertEquals(1200, turned.getWidth()); // full size, not the one shown
                assertEquals(1600, turned.getHeight());
            }
        }
        // The original file is left unturned.
        assertEquals(1600, BitmapFactory.decodeFile(recent.getPath()).getWidth());
    }
}
