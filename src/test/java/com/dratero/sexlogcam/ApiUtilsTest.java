/*
 * Robolectric tests of token handling against a local ApiServer stub, started on port 8089 before
 * each test and stopped after it. LoginUtils.login is used for password and refresh grants on the
 * token endpoint. ApiUtils.execute fetches the account endpoint, renewing a refused access token
 * through the refresh token stored by LoginUtils. The renewal tests run in both buffered and
 * streamed mode.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import com.dratero.apistub.ApiServer;
import com.dratero.sexlogcam.rest.response.AccountResponse;
import com.dratero.sexlogcam.rest.response.LoginResponse;
import com.dratero.sexlogcam.utils.ApiUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;

import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.springframework.util.LinkedMultiValueMap;

@RunWith(RobolectricTestRunner.class)
public class ApiUtilsTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Token endpoint URL: the base URL resource plus "/token".
     */
    private final String token = app.getString(R.string.api_base_url) + "/token";
    /**
     * Reads and writes the stored access and refresh tokens that ApiUtils uses during renewal.
     */
    private final LoginUtils utils = new LoginUtils(app);
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        // The last argument sets up the single account these tests log in with; its login and
        // password match the calls below. A fresh temporary directory is used for each test.
        api = new ApiServer(8089, Files.createTempDirectory("api").toFile(), 600_000, "ana:segredo:F");
        api.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void passwordAndRefreshGrantsGiveNewTokensAndAUsedRefreshTokenIsRefused() {
        // A wrong password gives null rather than a response.
        assertNull(LoginUtils.login(token, "ana", "errada", ""));
        LoginResponse senha = LoginUtils.login(token, "ana", "segredo", "");
        // Empty login and password with a refresh token make this a refresh grant. The earlier
        // call, with an empty refresh token, was a password grant.
        LoginResponse renovado = LoginUtils.login(token, "", "", senha.getRefreshToken());
        assertNotNull(renovado.getAccessToken());
        assertNotEquals(senha.getRefreshToken(), renovado.getRefreshToken());
        // The first refresh token was consumed by the renewal, so reusing it is refused.
        assertNull(LoginUtils.login(token, "", "", senha.getRefreshToken()));
    }

    @Test
    public void refusedAccessTokenIsRenewedOnceBufferedOrStreamed() {
        // The same scenario runs once buffered and once streamed.
        for (boolean buffer : new boolean[] {true, false}) {
            // Each pass logs in again, because the previous pass used up its refresh token.
            String refresh = LoginUtils.login(token, "ana", "segredo", "").getRefreshToken();
            utils.saveToken(refresh, TypeToken.REFRESH_TOKEN);
            // The server refuses the access token "vencido", so execute must renew through the
            // stored refresh token and retry to get the account.
            AccountResponse conta = conta("vencido", buffer);
            assertEquals("ana", conta.getResult().getAccount().getLogin());
            // The renewal rotates the stored refresh token.
            assertNotEquals(refresh, utils.getToken(TypeToken.REFRESH_TOKEN));
            // The access token saved by the renewal now works without any further renewal.
            assertEquals("ana", conta(utils.getToken(TypeToken.ACCESS_TOKEN), buffer).getResult().getAccount().getLogin());
        }
    }

    @Test
    public void refusedRenewalGivesNullBufferedOrStreamed() {
        // The stored refresh token is one the server will not accept, so renewal fails and both
        // modes return null.
        utils.saveToken("usado", TypeToken.REFRESH_TOKEN);
        assertNull(conta("vencido", true));
        assertNull(conta("vencido", false));
    }

    private AccountResponse conta(String accessToken, boolean buffer) {
        // The access token goes in the query string; the form map passed below is empty.
        String url = app.getString(R.string.api_base_url) + "/" + app.getString(R.string.WS_INFORMACOES_CONTA) + "?access_token=" + accessToken;
        return new ApiUtils().execute(app, url, new LinkedMultiValueMap<String, Object>(), AccountResponse.class, buffer);
    }
}
