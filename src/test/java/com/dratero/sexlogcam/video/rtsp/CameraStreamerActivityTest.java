/*
 * Tests the RTSP streamer screen against an API stub that listens on the port taken from the app's
 * API base URL. Controls are found in the config panel by their label. The tests read the
 * package-visible fields capture, parameters and allEffects to check the stream target, the video
 * effects, the mute effect, the settings popup's handling of parameters and the camera switch. The
 * first audio effect acts as the microphone switch, tested by passing four bytes through it.
 */
package com.dratero.sexlogcam.video.rtsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.dratero.apistub.ApiServer;
import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.rest.response.LoginResponse;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.intel.inde.mp.StreamingParameters;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class CameraStreamerActivityTest {
    private ApiServer api;

    @Before
    public void startApi() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Uses the port from api_base_url so the stub listens where the app sends its requests.
        api = new ApiServer(URI.create(context.getString(R.string.api_base_url)).getPort(),
                Files.createTempDirectory("api").toFile(), 600_000, "ana:segredo:F");
        api.start();
    }

    @After
    public void stopApi() {
        api.stop();
    }

    @Test
    public void streamButtonOpensTheRoomAndStreamsToTheDefaultServerStopClosesIt() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        LoginResponse login = LoginUtils.login(context.getString(R.string.api_base_url) + "/token", "ana", "segredo", "");
        LoginUtils loginUtils = new LoginUtils(context);
        loginUtils.saveToken(login.getAccessToken(), LoginUtils.TypeToken.ACCESS_TOKEN);
        loginUtils.saveToken(login.getRefreshToken(), LoginUtils.TypeToken.REFRESH_TOKEN);
        // The saved username becomes the stream name.
        loginUtils.saveUsername("ana");

        CameraStreamerActivity tela = Robolectric.buildActivity(CameraStreamerActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tela.getRequestedOrientation());
        // The screen is locked to landscape, and its first child is the GL preview surface.
        assertTrue(((ViewGroup) tela.findViewById(R.id.streamer_layout)).getChildAt(0) instanceof GLSurfaceView);

        button(tela, R.string.iniciar_transmissao).performClick();
        waitFor(() -> tela.isLivecamOnline() && tela.isConnectedToRealTime());
        // The target reads default IP:port/application/username, for example host:port/app/ana.
        StreamingParameters alvo = tela.capture.getTargetConnection();
        assertTrue(tela.capture.isStarted());
        assertEquals(tela.getString(R.string.streaming_server_default_ip) + ":" + tela.getString(R.string.streaming_server_default_port)
                + "/" + tela.getString(R.string.STREAMING_APLICATION) + "/ana",
                alvo.Host + ":" + alvo.Port + "/" + alvo.ApplicationName + "/" + alvo.StreamName);
        assertTrue(tela.capture.getVideoEffects().contains(tela.allEffects));
        ((View) tela.findViewById(R.id.video_btnMute).getParent()).performClick();
        ByteBuffer amostras = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
        tela.capture.getAudioEffects().get(0).applyEffect(amostras, 0);
        assertArrayEquals(new byte[4], amostras.array());

        tela.findViewById(R.id.video_btnStopRecord).performClick();
        waitFor(() -> !tela.isLivecamOnline() && !tela.isConnectedToRealTime());
        // Stopping also stops the capture.
        assertFalse(tela.capture.isStarted());
        assertEquals(View.VISIBLE, tela.findViewById(R.id.streamer_config).getVisibility());
    }

    @Test
    public void settingsPopupHandsOverTheEditedParametersAndKeepsABadPort() {
        CameraStreamerActivity tela = Robolectric.buildActivity(CameraStreamerActivity.class).setup().get();
        // Kept to check whether the popup replaced the parameters object.
        StreamingParameters antes = tela.parameters;
        button(tela, R.string.rtsp_configuracoes).performClick();
        PopupWindow popup = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        View conteudo = popup.getContentView();
        // The popup is 280 dp wide, converted to pixels with the screen density and rounded.
        assertEquals(Math.round(280 * tela.getResources().getDisplayMetrics().density), popup.getWidth());
        assertEquals(antes.Host, ((EditText) conteudo.findViewById(R.id.rtsp_config_servidor)).getText().toString());

        ((EditText) conteudo.findViewById(R.id.rtsp_config_porta)).setText("70000");
        // Port 70000 is above the largest TCP port, 65535, so it is rejected: the parameters
        // object stays the same, the popup stays open and the field shows an error.
        conteudo.findViewById(R.id.rtsp_config_ok).performClick();
        assertSame(antes, tela.parameters);
        assertTrue(popup.isShowing());
        assertNotNull(((EditText) conteudo.findViewById(R.id.rtsp_config_porta)).getError());

        ((EditText) conteudo.findViewById(R.id.rtsp_config_servidor)).setText("127.0.0.1");
        ((EditText) conteudo.findViewById(R.id.rtsp_config_porta)).setText("8554");
        ((EditText) conteudo.findViewById(R.id.rtsp_config_aplicacao)).setText("aovivo");
        ((EditText) conteudo.findViewById(R.id.rtsp_config_stream)).setText("camera1");
        // Valid values produce a new parameters object with the four edited fields, the video flag
        // is carried over, and the popup closes.
        conteudo.findViewById(R.id.rtsp_config_ok).performClick();
        StreamingParameters depois = tela.parameters;
        assertEquals("127.0.0.1:8554/aovivo/camera1", depois.Host + ":" + depois.Port + "/" + depois.ApplicationName + "/" + depois.StreamName);
        assertEquals(antes.isToPublishVideo, depois.isToPublishVideo);
        assertFalse(popup.isShowing());
    }

    @Test
    public void switchingCameraReloadsTheScreenWithTheOtherCameraAndKeepsTheMicrophoneOff() {
        Camera.CameraInfo frontal = new Camera.CameraInfo();
        frontal.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        // Registers a back camera and a front camera, using the facing constants as camera ids.
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, new Camera.CameraInfo());
        ShadowCamera.addCameraInfo(Camera.CameraInfo.CAMERA_FACING_FRONT, frontal);
        CameraStreamerActivity tela = Robolectric.buildActivity(CameraStreamerActivity.class).setup().get();
        tela.findViewById(R.id.streaming_config_btMic).performClick();
        assertMicrofone(tela, false);
        tela.findViewById(R.id.streaming_config_camera).performClick();
        // Switching finishes this screen and restarts it with CAMERA_TYPE set to the front camera.
        assertTrue(tela.isFinishing());
        Intent nova = Shadows.shadowOf(tela).getNextStartedActivity();
        assertEquals(Camera.CameraInfo.CAMERA_FACING_FRONT, nova.getIntExtra("CAMERA_TYPE", -1));
        assertEquals(CameraStreamerActivity.class.getName(), nova.getComponent().getClassName());

        CameraStreamerActivity recarregada = Robolectric.buildActivity(CameraStreamerActivity.class, nova).setup().get();
        assertMicrofone(recarregada, false);
        ((View) recarregada.findViewById(R.id.video_btnMute).getParent()).performClick();
        assertMicrofone(recarregada, true);
    }

    /**
     * Checks the config label and passes four bytes through the first audio effect: they pass
     * unchanged when the microphone is on and become zeros when it is off.
     */
    private static void assertMicrofone(CameraStreamerActivity tela, boolean ligado) {
        assertEquals(tela.getString(ligado ? R.string.streaming_microfone_ligado : R.string.streaming_microfone_desligado),
                ((TextView) tela.findViewById(R.id.streaming_config_btMic)).getText().toString());
        ByteBuffer amostras = ByteBuffer.wrap(new byte[] {1, 2, 3, 4});
        tela.capture.getAudioEffects().get(0).applyEffect(amostras, 0);
        assertArrayEquals(ligado ? new byte[] {1, 2, 3, 4} : new byte[4], amostras.array());
    }

    /**
     * Every child of the config panel is cast to TextView. If no child has the label, it throws an
     * AssertionError that names the label.
     */
    private static View button(CameraStreamerActivity tela, int texto) {
        ViewGroup config = tela.findViewById(R.id.streamer_config);
        for (int i = 0; i < config.getChildCount(); i++) {
            if (tela.getString(texto).equals(((TextView) config.getChildAt(i)).getText().toString()))
                return config.getChildAt(i);
        }
        throw new AssertionError("no button " + tela.getString(texto));
    }

    /**
     * Same polling as LoginShareTest.waitFor: up to 200 rounds of 50 ms with a main-looper idle,
     * then a final assert.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(condition.getAsBoolean());
    }
}
