/*
 * Exercises the login and photo-share screens against a local API stub whose temp folder, pasta,
 * receives the uploads, so tests can open the uploaded zip and its .txt file. Helpers write a JPEG
 * into the app image folder (foto), fill in and submit the login form (entrar), fill in and submit
 * the share form (compartilhar), or store tokens directly (logado). waitFor, also used by
 * LiveCamWebRtcTest, polls a condition while running the main looper, because network calls finish
 * off the main thread and post their results back to it.
 */
package com.dratero.sexlogcam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.EditText;

import com.dratero.apistub.ApiServer;
import com.dratero.sexlogcam.rest.response.LoginResponse;
import com.dratero.sexlogcam.utils.FileUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.utils.PreferencesUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LoginShareTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Folder the stub writes uploads into, kept so the share tests can list the zip files.
     */
    private File pasta;
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        pasta = Files.createTempDirectory("api").toFile();
        api = new ApiServer(8089, pasta, 600_000, "ana:segredo:F");
        api.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void photoFromAnotherAppLogsInStoresAccountAndOpensShare() throws Exception {
        // Mimics another app sending a 1000x750 JPEG to the login screen.
        Intent send = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, foto(1000));
        Activity login = entrar(send, "ana", "segredo");
        // On success the login screen finishes itself, so finishing is the signal that login
        // completed.
        waitFor(login::isFinishing);
        LoginUtils utils = new LoginUtils(app);
        assertTrue(utils.getToken(TypeToken.ACCESS_TOKEN) != null && utils.getToken(TypeToken.REFRESH_TOKEN) != null);
        assertEquals("ana", utils.getUsername());
        File avatar = new File(PreferencesUtils.getProperty(app, R.string.preference_avatar));
        // The avatar is saved in the app image folder, has "avatar" in its name and decodes as a
        // bitmap.
        assertEquals(FileUtils.getImageFolder(app), avatar.getParentFile());
        assertTrue(avatar.getName().contains("avatar") && BitmapFactory.decodeFile(avatar.getPath()) != null);
        // The gender preference matches the last field of the account string given to the stub.
        assertEquals("F", PreferencesUtils.getProperty(app, R.string.preference_genero));
        Intent share = shadowOf(login).getNextStartedActivity();
        assertEquals(DrateroShareActivity.class.getName(), share.getComponent().getClassName());
        // The photo URI is passed on to the share screen unchanged.
        assertEquals(send.getParcelableExtra(Intent.EXTRA_STREAM), share.getParcelableExtra(Intent.EXTRA_STREAM));

        // With tokens already stored, opening login again finishes at once and, after the looper
        // runs, forwards straight to share.
        Activity deNovo = Robolectric.buildActivity(DrateroLoginActivity.class, send).setup().get();
        assertTrue(deNovo.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(DrateroShareActivity.class.getName(), shadowOf(deNovo).getNextStartedActivity().getComponent().getClassName());

        // Logging in without a photo still leads to the share screen, but there its send button is
        // disabled.
        Activity semFoto = Robolectric.buildActivity(DrateroLoginActivity.class).setup().get();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        Activity vazia = Robolectric.buildActivity(DrateroShareActivity.class, shadowOf(semFoto).getNextStartedActivity()).setup().get();
        assertFalse(vazia.findViewById(R.id.sexlogshare_btnShare).isEnabled()); // nothing to send
    }

    @Test
    public void wrongPasswordAndOfflineShowErrorsAndStoreNothing() throws Exception {
        Activity login = entrar(new Intent(), "ana", "errada");
        // A refused password shows login_error and stores no access token.
        waitFor(() -> app.getString(R.string.login_error).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(new LoginUtils(app).containsToken(TypeToken.ACCESS_TOKEN));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // With no active network the error toast appears right after the click, with no wait, so
        // the check happens before any request.
        login.findViewById(R.id.btnSignIn).performClick();
        assertEquals(app.getString(R.string.internet_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareOfAProviderUriWithNoPathUploadsZipWithScaledJpegAndCloses() throws Exception {
        logado();
        // Reads the bytes of a freshly written 1000x750 JPEG.
        byte[] bytes = Files.readAllBytes(new File(foto(1000).getPath()).toPath());
        Uri provedor = Uri.parse("content://com.exemplo.fileprovider/fotos/minha");
        // The content URI has no file path, and each open returns a new stream over the same
        // bytes, so the app must read it through the resolver.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(provedor, () -> new ByteArrayInputStream(bytes));
        Activity share = compartilhar(provedor, "Minha foto");
        waitFor(share::isFinishing);
        assertEquals(app.getString(R.string.dratero_share_sucess), ShadowToast.getTextOfLatestToast());
        File[] zips = pasta.listFiles((d, n) -> n.endsWith(".zip"));
        // Exactly one upload reached the stub.
        assertEquals(1, zips.length);
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(zips[0]))) {
            ZipEntry entrada = zip.getNextEntry();
            assertTrue(entrada.getName(), entrada.getName().endsWith(".sx.cmp"));
            byte[] jpeg = zip.readAllBytes();
            // The 1000-pixel-wide source comes back 705 pixels wide, so the app scales the image
            // before zipping it.
            assertEquals(705, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        }
        // The description goes into a text file next to the zip, starting with the description and
        // a newline.
        assertTrue(Files.readString(new File(zips[0] + ".txt").toPath()).startsWith("Minha foto\n"));
    }

    @Test
    public void shareShowsTheServerCodeRenewsARefusedTokenOnceElseGoesBackToLogin() throws Exception {
        LoginUtils utils = logado();
        Uri foto = foto(400);
        // A directory at the JPEG copy's path blocks the copy, so the upload has no file; the
        // server's reply text is shown as a toast and the screen stays open.
        new File(foto.getPath().replace(".jpg", ".sx.cmp")).mkdir(); // no room for the JPEG copy: nothing to zip
        Activity share = compartilhar(foto, "");
        waitFor(() -> "Nenhum arquivo enviado".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(share.isFinishing());

        // An unknown access token with a still-valid refresh token is renewed once and the upload
        // then succeeds.
        utils.saveToken("desconhecido", TypeToken.ACCESS_TOKEN);
        Activity renovado = compartilhar(foto, "");
        waitFor(renovado::isFinishing);
        assertNotEquals("desconhecido", utils.getToken(TypeToken.ACCESS_TOKEN));

        // When the refresh token is refused as well, the share screen sends the user back to login
        // with the photo and clears every credential.
        utils.saveToken("desconhecido", TypeToken.ACCESS_TOKEN);
        utils.saveToken("usado", TypeToken.REFRESH_TOKEN);
        Activity recusado = compartilhar(foto, "");
        // peek leaves the intent queued for getNextStartedActivity on the next line.
        waitFor(() -> shadowOf(recusado).peekNextStartedActivity() != null);
        Intent login = shadowOf(recusado).getNextStartedActivity();
        assertEquals(DrateroLoginActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(foto, login.getParcelableExtra(Intent.EXTRA_STREAM));
        assertFalse(utils.containsToken(TypeToken.REFRESH_TOKEN) || utils.containsToken(TypeToken.ACCESS_TOKEN));
        assertEquals("", utils.getUsername());
    }

    /**
     * Builds the login screen for the given intent, fills in the user and password fields, and
     * taps sign in without waiting for the result.
     */
    private Activity entrar(Intent intent, String usuario, String senha) {
        Activity login = Robolectric.buildActivity(DrateroLoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.txtLogin)).setText(usuario);
        ((EditText) login.findViewById(R.id.txtPassword)).setText(senha);
        login.findViewById(R.id.btnSignIn).performClick();
        return login;
    }

    /**
     * Builds the share screen for a JPEG URI, sets the description and taps send; the upload
     * result arrives later.
     */
    private Activity compartilhar(Uri foto, String descricao) {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, foto);
        Activity share = Robolectric.buildActivity(DrateroShareActivity.class, intent).setup().get();
        ((EditText) share.findViewById(R.id.sexlogshare_txtDescription)).setText(descricao);
        share.findViewById(R.id.sexlogshare_btnShare).performClick();
        return share;
    }

    /**
     * Logs in directly against the stub and stores both tokens and the username, as a successful
     * login through the screen would.
     */
    private LoginUtils logado() {
        LoginResponse tokens = LoginUtils.login(app.getString(R.string.api_base_url) + "/token", "ana", "segredo", "");
        LoginUtils utils = new LoginUtils(app);
        utils.saveToken(tokens.getAccessToken(), TypeToken.ACCESS_TOKEN);
        utils.saveToken(tokens.getRefreshToken(), TypeToken.REFRESH_TOKEN);
        utils.saveUsername("ana");
        return utils;
    }

    /**
     * Writes a black JPEG at quality 90 into the app image folder, with a height of three quarters
     * of the width (for example 400 gives 400x300), and returns its file URI.
     */
    private Uri foto(int largura) throws Exception {
        File arquivo = File.createTempFile("foto", ".jpg", FileUtils.getImageFolder(app));
        try (FileOutputStream out = new FileOutputStream(arquivo)) {
            Bitmap.createBitmap(largura, largura * 3 / 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return Uri.fromFile(arquivo);
    }

    /**
     * Runs up to 200 rounds of a 50 ms sleep followed by a main-looper idle, about 10 s in all,
     * then asserts the condition one final time so a timeout fails the test.
     */
    static void waitFor(BooleanSupplier condicao) throws InterruptedException {
        for (int i = 0; i < 200 && !condicao.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condicao.getAsBoolean());
    }
}
