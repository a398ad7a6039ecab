/*
 * Drives the WebRTC live-cam screen under Robolectric against a local API stub that each test
 * starts fresh on port 8089 with an empty temp folder and one account. To go live, aoVivo logs in
 * through the stub, stores both tokens, taps the start control and polls with the shared waitFor
 * until the screen reports both live and connected to real time. It then joins the same realtime
 * room with a second client, sala, which plays the other side by sending channel data and chat
 * JSON. The tests check counters, chat grouping, styling and trimming, the stop and lost-network
 * paths, and microphone state across a camera switch.
 */
package com.dratero.sexlogcam;

import static com.dratero.sexlogcam.LoginShareTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dratero.apistub.ApiServer;
import com.dratero.sexlogcam.rest.response.LoginResponse;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity;

import ibt.ortc.api.Ortc;
import io.antmedia.webrtcandroidframework.WebRTCClient;
import ibt.ortc.extensibility.OrtcClient;

import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LiveCamWebRtcTest {
    /**
     * Application context used for string lookups, system services and the connectivity broadcast.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private ApiServer api;
    private CameraStreamerActivity tela;
    /**
     * Second realtime client, set only by aoVivo, so tests that never go live leave it null.
     */
    private OrtcClient sala;

    @Before
    public void startApi() throws Exception {
        // The temp folder gives each test an empty store on the stub, so nothing uploaded or
        // issued by one test is seen by the next.
        api = new ApiServer(8089, Files.createTempDirectory("api").toFile(), 600_000, "ana:segredo:F");
        api.start();
        // Built before every test, so each one starts with the config panel showing and nothing
        // streaming.
        tela = Robolectric.buildActivity(CameraStreamerActivity.class).setup().get();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void loginFirstThenStreamJoinsRoomShowsDataAndStopClosesIt() throws Exception {
        // No tokens are stored yet, so the start tap sends the user to the login screen with
        // "active" set instead of streaming.
        iniciar().performClick();
        Intent login = shadowOf(tela).getNextStartedActivity();
        assertEquals(DrateroLoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("active", false));

        aoVivo();
        assertTrue(ShadowToast.showedToast(app.getString(R.string.livecam_online)));
        // The screen names its data channel, and the room client below sends to that exact name.
        assertEquals("liveroom:1:data", tela.getChannelData());
        // balance fills the tokens counter and connections the online counter, while lang is
        // prefixed to name as the first chat line: "Presente: " + "Rosa" gives "Presente: Rosa".
        sala.send(tela.getChannelData(), "{\"balance\":120,\"connections\":7,\"name\":\"Rosa\",\"lang\":\"Presente: \"}");
        assertEquals("120", texto(R.id.streaming_txt_tokens));
        assertEquals("7", texto(R.id.streaming_txt_usuarios_online));
        assertEquals("Presente: Rosa", linha(0).getText().toString());

        tela.findViewById(R.id.video_btnStopRecord).performClick();
        // Stopping is asynchronous, so the test waits until both the stream flag and the realtime
        // flag have cleared.
        waitFor(() -> !tela.isLivecamOnline() && !tela.isConnectedToRealTime());
        assertTrue(ShadowToast.showedToast(app.getString(R.string.livecam_offline)));
        // After stopping, the config panel is back and the stop button is hidden, ready for a new
        // start.
        assertEquals(View.VISIBLE, tela.findViewById(R.id.streamer_config).getVisibility());
        assertEquals(View.GONE, tela.findViewById(R.id.video_btnStopRecord).getVisibility());
    }

    @Test
    public void chatGroupsBySenderStylesLinesKeepsThreeAndDropsPastTheMaximum() throws Exception {
        aoVivo();
        // Two messages in a row from the same sender share one line: the sender prefix appears
        // once and the texts are joined by a newline.
        chat("bia", "oi", "", "0");
        chat("bia", "tudo bem?", "", "0");
        assertEquals("bia: oi\ntudo bem?", linha(0).getText().toString());
        assertEquals(app.getColor(R.color.cinza_escuro), linha(0).getCurrentTextColor());
        // A gift message with cssClass "presented gold" and 10 tokens becomes its own line with
        // the gift wording, a tag and a left drawable.
        chat("caio", "", "presented gold", "10");
        assertEquals("caio " + app.getString(R.string.presenteou) + " 10 Tokens", linha(1).getText().toString());
        assertEquals(app.getText(R.string.mensagem_com_token), linha(1).getTag());
        assertNotNull(linha(1).getCompoundDrawables()[0]);
        // Although the sender is the same as on the gift line, this message still gets a new line,
        // and its class turns the text white.
        chat("caio", "valeu", "exhibitionist", "0");
        assertEquals(Color.WHITE, linha(2).getCurrentTextColor());
        chat("dani", "ola", "", "0");
        // Advancing the main looper by one second lets the short list hide its oldest line once a
        // fourth line exists, so three lines stay visible.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, linha(0).getVisibility());

        // Tapping the short list opens the full chat, which shows all four lines, including the
        // one hidden in the short list.
        reduzido().performClick();
        ViewGroup full = tela.findViewById(R.id.streaming_lista_chat_full);
        assertEquals(View.VISIBLE, tela.findViewById(R.id.streaming_layout_chat_full).getVisibility());
        assertEquals(4, full.getChildCount());
        assertEquals(View.VISIBLE, full.getChildAt(0).getVisibility());
        full.performClick();
        assertEquals(View.GONE, tela.findViewById(R.id.streaming_layout_chat_full).getVisibility());
        assertEquals(View.GONE, linha(0).getVisibility());
        assertEquals(View.VISIBLE, linha(1).getVisibility());

        int maximo = Integer.parseInt(app.getString(R.string.max_num_msg_chat_livecam));
        // Alternating senders gives each message its own line. The loop adds maximo - 3 lines to
        // the 4 already there, one more than the maximum; with a maximum of 20 that is 21 lines.
        // The oldest line is then dropped, so the caio gift line moves to index 0.
        for (int i = 4; i <= maximo; i++) chat(i % 2 == 0 ? "eva" : "fabi", "m" + i, "", "0");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(maximo, reduzido().getChildCount());
        assertEquals("caio " + app.getString(R.string.presenteou) + " 10 Tokens", linha(0).getText().toString());
    }

    @Test
    public void lostConnectionStopsTheStream() throws Exception {
        aoVivo();
        // Clearing the active network and sending the connectivity broadcast makes the screen see
        // that it is offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        // The broadcast is only delivered once the main looper runs.
        ShadowLooper.idleMainLooper();
        assertFalse(tela.isLivecamOnline() || tela.isConnectedToRealTime());
        assertEquals(app.getString(R.string.sem_internet), ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.streamer_config).getVisibility());
    }

    @Test
    public void configMicrophoneMutesAndACameraSwitchKeepsItOffUntilMicrophoneIsTapped() {
        tela.findViewById(R.id.streaming_config_btMic).performClick();
        assertMicrofone(tela, false);
        // Switching camera starts a new instance of the screen, and the test builds that instance
        // from the started intent to check that the microphone state carried over.
        tela.findViewById(R.id.streaming_config_camera).performClick();
        Intent nova = shadowOf(tela).getNextStartedActivity();
        CameraStreamerActivity recarregada = Robolectric.buildActivity(CameraStreamerActivity.class, nova).setup().get();
        assertMicrofone(recarregada, false);
        ((View) recarregada.findViewById(R.id.video_btnMute).getParent()).performClick();
        assertMicrofone(recarregada, true);
    }

    /**
     * Checks both the config label and the audio flag of the WebRTC client held in the private
     * field webRTCClient, read by reflection.
     */
    private static void assertMicrofone(CameraStreamerActivity tela, boolean ligado) {
        assertEquals(tela.getString(ligado ? R.string.streaming_microfone_ligado : R.string.streaming_microfone_desligado),
                ((TextView) tela.findViewById(R.id.streaming_config_btMic)).getText().toString());
        assertEquals(ligado, ReflectionHelpers.<WebRTCClient>getField(tela, "webRTCClient").isAudioOn());
    }

    /**
     * Gets real tokens from the stub's /token endpoint, so the screen's own API calls succeed,
     * then starts streaming and connects the room client with the app's own cluster URL, key and
     * authentication token.
     */
    private void aoVivo() throws Exception {
        LoginResponse tokens = LoginUtils.login(app.getString(R.string.api_base_url) + "/token", "ana", "segredo", "");
        LoginUtils utils = new LoginUtils(app);
        utils.saveToken(tokens.getAccessToken(), TypeToken.ACCESS_TOKEN);
        utils.saveToken(tokens.getRefreshToken(), TypeToken.REFRESH_TOKEN);
        iniciar().performClick();
        waitFor(() -> tela.isLivecamOnline() && tela.isConnectedToRealTime());
        assertEquals(View.GONE, tela.findViewById(R.id.streamer_config).getVisibility());
        // Loads the realtime client factory by the name "IbtRealtimeSJ".
        sala = new Ortc().loadOrtcFactory("IbtRealtimeSJ").createClient();
        sala.setClusterUrl(app.getString(R.string.DefaultServer));
        sala.connect(app.getString(R.string.DefaultApplicationKey), app.getString(R.string.DefaultAuthenticationToken));
    }

    /**
     * Builds the JSON with String.format and no escaping, so arguments must not contain quotes or
     * backslashes.
     */
    private void chat(String login, String mensagem, String css, String tokens) {
        sala.send(tela.getChannelChatMessage(), String.format("{\"login\":\"%s\",\"message\":\"%s\",\"cssClass\":\"%s\",\"tokens\":\"%s\"}",
                login, mensagem, css, tokens));
    }

    /**
     * Relies on the start control being the last child of the config panel.
     */
    private View iniciar() {
        ViewGroup config = tela.findViewById(R.id.streamer_config);
        return config.getChildAt(config.getChildCount() - 1);
    }

    private ViewGroup reduzido() {
        // The id is spelled as it is in the layout resources.
        return tela.findViewById(R.id.streaming_layoyt_chat);
    }

    /**
     * Returns line i of the short chat list, counting hidden lines.
     */
    private TextView linha(int i) {
        return (TextView) reduzido().getChildAt(i);
    }

    private String texto(int id) {
        return ((TextView) tela.findViewById(id)).getText().toString();
    }
}
