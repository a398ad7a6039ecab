/*
 * Checks LoginUtils against the app's shared preferences. Access and refresh tokens are stored
 * under separate keys, and the access token is readable through the generic preference helper.
 * removeAllCredentials clears the tokens and the username but leaves unrelated settings such as
 * the avatar path and the banner flag in place.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.dratero.sexlogcam.utils.BannerUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.utils.PreferencesUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LoginUtilsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final LoginUtils login = new LoginUtils(context);

    @Test
    public void eachTokenHasItsOwnKeyReadableThroughPreferences() {
        assertFalse(login.containsToken(TypeToken.ACCESS_TOKEN));
        // A token that was never saved reads as null.
        assertNull(login.getToken(TypeToken.REFRESH_TOKEN));
        login.saveToken("acesso", TypeToken.ACCESS_TOKEN);
        assertTrue(login.containsToken(TypeToken.ACCESS_TOKEN));
        // Saving the access token does not create the refresh token.
        assertFalse(login.containsToken(TypeToken.REFRESH_TOKEN));
        login.saveToken("renovacao", TypeToken.REFRESH_TOKEN);
        assertEquals("acesso", login.getToken(TypeToken.ACCESS_TOKEN));
        assertEquals("renovacao", login.getToken(TypeToken.REFRESH_TOKEN));
        // The access token is stored under the preference_token key.
        assertEquals("acesso", PreferencesUtils.getProperty(context, R.string.preference_token));
    }

    @Test
    public void removeAllCredentialsClearsTokensAndUserButKeepsOtherSettings() {
        login.saveToken("acesso", TypeToken.ACCESS_TOKEN);
        login.saveToken("renovacao", TypeToken.REFRESH_TOKEN);
        login.saveUsername("ana");
        // Unrelated settings saved here must survive the credential removal.
        PreferencesUtils.saveProperty(context, context.getString(R.string.preference_avatar), "/fotos/avatar.jpg");
        BannerUtils.setBannerIsClosed(context, true);
        login.removeAllCredentials();
        assertFalse(login.containsToken(TypeToken.ACCESS_TOKEN));
        assertFalse(login.containsToken(TypeToken.REFRESH_TOKEN));
        // After removal the username reads as an empty string, not null.
        assertEquals("", login.getUsername());
        assertEquals("/fotos/avatar.jpg", PreferencesUtils.getProperty(context, R.string.preference_avatar));
        assertTrue(BannerUtils.bannerIsClosed(context));
    }
}
