/*
 * Robolectric tests of the splash screen and HomeActivity. They cover the splash delay on first
 * and later launches and the tracker it creates, the home buttons, and the permission-denied
 * dialog. They also cover the avatar and banner, which depend on the stored tokens and on the
 * banner's closed flag. tap and next are shared helpers that other test classes use to click by
 * visible text and to read the next started activity.
 */
package com.dratero.sexlogcam;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.dratero.sexlogcam.opencamera.CameraActivity;
import com.dratero.sexlogcam.utils.BannerUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /** Taps the view showing the string resource's text, as a user would. */
    static void tap(Activity activity, int text) {
        ArrayList<View> found = new ArrayList<>();
        // Searches the whole window for views showing exactly that resource's text. found.get(0)
        // throws if none is found.
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // performClick returns false when the view has no click listener, so the assert catches
        // text that is shown but not clickable.
        assertTrue(found.get(0).performClick());
        // Runs the work the click posted to the main looper.
        ShadowLooper.idleMainLooper();
    }

    static String next(Activity activity) {
        // Throws if nothing was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    private static ActivityController<HomeActivity> home(boolean granted) {
        // Permissions are granted on the application before Home is built. With false, Home has to
        // request them.
        if (granted)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE);
        return Robolectric.buildActivity(HomeActivity.class).setup();
    }

    @Test
    public void splashHandsOverToHomeAfterItsDelayAndSetsUpTheTracker() {
        // Cleared first, so the assertion proves this splash created the tracker.
        SplashActivity.tracker = null;
        Activity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertNotNull(SplashActivity.tracker);
        // At 2400 ms nothing has started; 100 ms later Home has, so the first-launch delay lies
        // between 2400 and 2500 ms.
        ShadowLooper.idleMainLooper(2400, MILLISECONDS);
        assertNull(shadowOf(first).getNextStartedActivity());
        ShadowLooper.idleMainLooper(100, MILLISECONDS);
        assertEquals(HomeActivity.class.getName(), next(first));
        assertTrue(first.isFinishing());
    }

    @Test
    public void splashAfterTheFirstLaunchWaitsOnly200ms() {
        // One splash is fully created and destroyed, so the next one counts as a later launch.
        Robolectric.buildActivity(SplashActivity.class).setup().destroy();
        Activity later = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(HomeActivity.class.getName(), next(later));
    }

    @Test
    public void homeButtonsOpenCameraGalleryAndLiveCam() {
        HomeActivity home = home(true).get();
        tap(home, R.string.camera);
        assertEquals(CameraActivity.class.getName(), next(home));
        tap(home, R.string.title_galeria);
        assertEquals(GalleryActivity.class.getName(), next(home));
        tap(home, R.string.livecam);
        assertEquals(com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity.class.getName(), next(home));
    }

    private static AlertDialog deny(HomeActivity home) {
        PermissionsRequest request = shadowOf(home).getLastRequestedPermission();
        // Every requested permission is answered as denied, under the same request code.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        home.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void deniedPermissionsShowTheDialogAskAgainRepeatsAndCancelClosesHome() {
        HomeActivity home = home(false).get();
        PermissionsRequest first = shadowOf(home).getLastRequestedPermission();
        // Exactly these three, in this order.
        assertArrayEquals(new String[] { CAMERA, RECORD_AUDIO, WRITE_EXTERNAL_STORAGE }, first.requestedPermissions);
        // From target 30 on WRITE_EXTERNAL_STORAGE is denied at once, so Home would never pass its dialog
        assertTrue(home.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.R);
        AlertDialog dialog = deny(home);
        assertTrue(dialog.isShowing());
        // Ask again issues a new request object and keeps Home open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNotSame(first, shadowOf(home).getLastRequestedPermission());
        assertFalse(home.isFinishing());
        // Cancel after a second denial closes Home.
        deny(home).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(home.isFinishing());
    }

    @Test
    public void avatarNeedsRefreshTokenBannerShowsUntilClosedAndClosingMovesTheAvatar() {
        LoginUtils login = new LoginUtils(RuntimeEnvironment.getApplication());
        // With only an access token stored, the avatar stays invisible, the banner is gone and the
        // avatar keeps its top margin.
        login.saveToken("acesso", TypeToken.ACCESS_TOKEN);
        ActivityController<HomeActivity> controller = home(true);
        HomeActivity home = controller.get();
        View avatar = home.findViewById(R.id.home_avatar), banner = home.findViewById(R.id.advertisingView);
        int margin = (int) home.getResources().getDimension(R.dimen.avatar_top_margin);
        assertEquals(View.INVISIBLE, avatar.getVisibility());
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) avatar.getLayoutParams()).topMargin);

        // Once a refresh token is saved, pause and resume re-read it. The avatar then shows, the
        // banner shows, and the avatar's top margin drops to 0.
        login.saveToken("renovacao", TypeToken.REFRESH_TOKEN);
        controller.pause().resume();
        assertEquals(View.VISIBLE, avatar.getVisibility());
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, ((ViewGroup.MarginLayoutParams) avatar.getLayoutParams()).topMargin);

        tap(home, R.string.banner_baixar);
        // The banner's download button opens a view intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(home).getNextStartedActivity().getAction());
        tap(home, R.string.banner_fechar);
        // Closing hides the banner, restores the margin and stores a closed flag that a new Home
        // honours.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(margin, ((ViewGroup.MarginLayoutParams) avatar.getLayoutParams()).topMargin);
        assertTrue(BannerUtils.bannerIsClosed(home));
        HomeActivity again = home(true).get();
        assertEquals(View.GONE, again.findViewById(R.id.advertisingView).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.home_avatar).getVisibility());
    }
}
