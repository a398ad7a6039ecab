/*
 * Covers logging off from the gallery menu and from the account popup on the home screen. loggedIn
 * stores both tokens and a username before every test. assertLoggedOff checks that all three are
 * gone and that the logoff toast was shown. press taps a button on the latest alert dialog and
 * runs the main looper, and menu reaches the options menu through the platform action bar.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.view.Menu;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toolbar;

import com.dratero.sexlogcam.opencamera.CameraActivity;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LogoffTest {
    /**
     * Application used to read strings and to reach Robolectric's record of popup windows and
     * permissions.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final LoginUtils login = new LoginUtils(app);

    @Before
    public void loggedIn() {
        login.saveToken("acesso", TypeToken.ACCESS_TOKEN);
        login.saveToken("renovacao", TypeToken.REFRESH_TOKEN);
        login.saveUsername("ana");
    }

    private void assertLoggedOff() {
        assertFalse(login.containsToken(TypeToken.ACCESS_TOKEN));
        assertFalse(login.containsToken(TypeToken.REFRESH_TOKEN));
        assertEquals("", login.getUsername());
        assertEquals(app.getString(R.string.user_logoff), ShadowToast.getTextOfLatestToast());
    }

    private static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Runs the work posted by the dialog click before the test checks its result.
        ShadowLooper.idleMainLooper();
    }

    /** The options menu the action bar shows. */
    static Menu menu(Activity activity) {
        // Looks up the framework's own "action_bar" view id, whose Toolbar holds the options menu.
        int id = activity.getResources().getIdentifier("action_bar", "id", "android");
        return ((Toolbar) activity.getWindow().getDecorView().findViewById(id)).getMenu();
    }

    @Test
    public void menuLogoffAsksFirstThenClearsTheTokensAndHidesItself() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        Menu menu = menu(gallery);
        assertTrue(menu.findItem(R.id.action_exitaccount).isVisible());
        // Logoff first asks for confirmation in an alert dialog, so the action is handled but the
        // tokens are still present.
        assertTrue(menu.performIdentifierAction(R.id.action_exitaccount, 0));
        // Declining keeps the credentials.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.containsToken(TypeToken.REFRESH_TOKEN));
        menu.performIdentifierAction(R.id.action_exitaccount, 0);
        // Confirming clears the credentials and hides the logoff item.
        press(DialogInterface.BUTTON_POSITIVE);
        assertLoggedOff();
        assertFalse(menu.findItem(R.id.action_exitaccount).isVisible());
        // Once logged off, the account popup offers login and hides the avatar.
        menu.performIdentifierAction(R.id.action_account, 0);
        View conta = shadowOf(app).getLatestPopupWindow().getContentView();
        assertEquals(app.getString(R.string.login), ((TextView) conta.findViewById(R.id.popup_conta_botao)).getText().toString());
        assertEquals(View.GONE, conta.findViewById(R.id.popup_conta_avatar).getVisibility());
    }

    @Test
    public void accountPopupFromTheAvatarLogsOff() {
        // The camera, audio and storage permissions are granted before the home screen is built.
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        View avatar = home.findViewById(R.id.home_avatar);
        avatar.performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        // The popup shows the stored username.
        assertEquals("ana", ((TextView) popup.getContentView().findViewById(R.id.popup_conta_usuario)).getText().toString());
        popup.getContentView().findViewById(R.id.popup_conta_botao).performClick();
        assertLoggedOff();
        assertFalse(popup.isShowing());
        // After logoff the avatar is made INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, avatar.getVisibility());
    }

    @Test
    public void galleryMenuOpensCameraLiveCamAndTheAccountPopup() {
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class).setup().get();
        // Each menu action starts its matching screen: the camera action opens the camera and the
        // video action opens the live stream.
        menu(gallery).performIdentifierAction(R.id.action_camera, 0);
        assertEquals(CameraActivity.class.getName(), HomeActivityTest.next(gallery));
        menu(gallery).performIdentifierAction(R.id.action_video, 0);
        assertEquals(CameraStreamerActivity.class.getName(), HomeActivityTest.next(gallery));
        // The account action shows the popup.
        assertTrue(menu(gallery).performIdentifierAction(R.id.action_account, 0));
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
    }
}
