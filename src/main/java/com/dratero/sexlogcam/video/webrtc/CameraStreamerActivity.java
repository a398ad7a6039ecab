/*
 * Runs a landscape live-camera screen that publishes the camera through a WebRTC client to a
 * websocket server and, alongside it, uses an ORTC realtime client whose two channels for the
 * current live room feed a token balance, a viewer count and a chat overlay. onCreate builds the
 * WebRTC client and preview, applies the camera and mute extras, attaches the realtime callbacks
 * and lays out the chat views. connectToRealTime authenticates and connects on an AsyncTask,
 * optionally repeating authentication on a scheduled executor that pararRealtime cancels. The
 * stream button goes through onStreaming to startStreaming or stopStreaming, and onPause/onResume
 * tear down or rebuild the client. All chat bubbles live in listTextViewsChat, and those same
 * views are moved between a reduced three-line overlay and a full scrollable panel.
 */
package com.dratero.sexlogcam.video.webrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dratero.sexlogcam.HomeActivity;
import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.DrateroLoginActivity;
import com.dratero.sexlogcam.realtime.json.LivecamData;
import com.dratero.sexlogcam.realtime.json.LivecamMessage;
import com.dratero.sexlogcam.receivers.ConnectionDetector;
import com.dratero.sexlogcam.receivers.ConnectionDetectorInterface;
import com.dratero.sexlogcam.utils.AppUtils;
import com.dratero.sexlogcam.utils.InternetUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.video.controls.ChatRealTimeScrollView;
import com.dratero.sexlogcam.video.controls.TipoTransmissao;
import com.dratero.sexlogcam.video.efeitos.MuteAudioEffect;
import com.dratero.sexlogcam.video.webservices.IniciarTransmissaoLiveCamAntMediaTask;
import com.dratero.sexlogcam.video.webservices.PararTransmissaoLiveCamAntMediaTask;

import de.tavendo.autobahn.WebSocket;

import ibt.ortc.api.ChannelPermissions;
import ibt.ortc.api.Ortc;
import ibt.ortc.extensibility.OnConnected;
import ibt.ortc.extensibility.OnDisconnected;
import ibt.ortc.extensibility.OnException;
import ibt.ortc.extensibility.OnMessage;
import ibt.ortc.extensibility.OnReconnected;
import ibt.ortc.extensibility.OnReconnecting;
import ibt.ortc.extensibility.OnSubscribed;
import ibt.ortc.extensibility.OnUnsubscribed;
import ibt.ortc.extensibility.OrtcClient;

import io.antmedia.webrtcandroidframework.IWebRTCListener;
import io.antmedia.webrtcandroidframework.WebRTCClient;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.webrtc.SurfaceViewRenderer;

/**
 * Transmissao ao vivo pela Webcam
 * 
 */
public class CameraStreamerActivity extends ActivityWithTimeline implements ConnectionDetectorInterface, IWebRTCListener {

	/**
	 * Connectivity-change broadcast filter; it is registered in onResume and unregistered in
	 * onPause, so the detector only receives it while the activity is in the foreground.
	 */
	protected final IntentFilter mIntentFilter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
	/**
	 * Receives the connectivity broadcasts and is given this activity in onCreate through
	 * setActivity, as the ConnectionDetectorInterface this class implements.
	 */
	protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();

	/**
	 * Legacy camera handle used by the flash methods and destroyCamera; while it is null,
	 * turnLightOn only shows a "camera not found" toast and turnLightOff only resets the icon.
	 */
	Camera camera = null;
	/**
	 * Facing of the camera, read from the CAMERA_TYPE extra, flipped by changeCamera and written
	 * back by recarregarTelaStreaming so the restarted activity opens the same camera.
	 */
	private int camera_type = Camera.CameraInfo.CAMERA_FACING_BACK;
	private int activeEffectId;
	private MuteAudioEffect muteAudioEffect = new MuteAudioEffect();

	private SurfaceViewRenderer surfaceViewRenderer;
	private WebRTCClient webRTCClient;
	/**
	 * True once initWebRTC has run; onPause uses it to stop and tear down only once, and onResume
	 * uses it to rebuild the preview and client only after a pause.
	 */
	private boolean isActive = false;

	private TipoTransmissao tipoTransmissao;

	/**
	 * Mirrors the flash icon; it is toggled by turnLightOn and turnLightOff, and setFlashMode
	 * chooses between them from it.
	 */
	private boolean isFlashON = false;
	/**
	 * Desired mute state shown on both microphone buttons and carried into a restarted activity
	 * through the MUTE extra.
	 */
	private boolean isMuteON = false;
	/**
	 * Whether the livecam is registered on the server side; startStreaming only runs the start
	 * task when it is false, and stopStreaming only runs the stop task when it is true.
	 */
	private boolean isLivecamOnline = false;

	/**
	 * Set and cleared by the progress-dialog overrides below; onStreaming refuses to start or stop
	 * while it is true.
	 */
	private boolean isTaskRunning = false;

	int counterTest = 0;

	public boolean isLivecamOnline() {
		return isLivecamOnline;
	}

	public void setLivecamOnline(boolean isLivecamOnline) {
		this.isLivecamOnline = isLivecamOnline;
	}

	/**
	 * Stops the stream first and only then marks the livecam offline, because stopStreaming checks
	 * isLivecamOnline to decide whether to ask the server to stop; in the other order the server
	 * call would be skipped.
	 */
	@Override
	public void handleConnectionLost() {
		Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();

		stopStreaming(true);
		setLivecamOnline(false);
	}

	public boolean isTaskRunning() {
		return isTaskRunning;
	}

	public void setTaskRunning(boolean taskRunning) {
		isTaskRunning = taskRunning;
	}

	// METODOS RELACIONADOS AO REALTIME
	private OrtcClient client;

	/**
	 * Realtime connection settings, all filled from string resources by initRealTimeParameters;
	 * message is the fixed payload that sendClickEventHandler sends.
	 */
	private String server;
	private boolean isCluster;
	private String authToken;
	private String appKey;
	private String privateKey;
	private String connectionMetadata;
	private String message;

	// ID do quarto da LiveCam
	private String liveroomid;

	/**
	 * Counts onReconnecting callbacks since the last successful reconnect; onReconnected resets it
	 * to zero and it is only logged.
	 */
	private int reconnectingTries;

	// Saldo de tokens e usuarios online
	private TextView txtTokens;
	private TextView txtUsuariosOnline;

	// Layouts chat
	private LinearLayout chatLinearLayoutReduzido;
	/**
	 * Full-panel chat list; chatFullRelativeLayout's visibility is what the message handlers check
	 * to decide whether the reduced or the full mode is active.
	 */
	private LinearLayout chatLinearLayoutFull;
	private RelativeLayout chatFullRelativeLayout;

	/**
	 * Every chat and gift bubble in arrival order. The same TextView objects are moved between the
	 * reduced and full layouts, so a view must leave its old parent (removeAllViews) before it is
	 * added to the other one.
	 */
	private LinkedList<TextView> listTextViewsChat;
	/**
	 * txtUltimoChat is the newest bubble, to which consecutive plain messages from the same login
	 * are appended; txtQuartoChat is the fourth-from-last bubble, which gets slid out of the
	 * reduced overlay.
	 */
	private TextView txtUltimoChat, txtQuartoChat; // Para adicionar a mensagem na linha anterior ou remover a animada
	/**
	 * Login of the previous chat message, used for merging; it starts empty and is reset to empty
	 * after a gift notification so that the next message opens a new bubble.
	 */
	private String usuarioUltimoChat = "";

	private ChatRealTimeScrollView scrollview;

	/**
	 * Set by connectToRealTime; together with the teste_autenticacao_realtime resource it decides
	 * whether authentication runs and whether periodic reauthentication is scheduled.
	 */
	private boolean defaultNeedsAuthentication = true;

	/**
	 * Set to true in the onConnected callback and to false in onDisconnected; it stops
	 * autenticarConectarRealTime from connecting twice and gates unsubscribe and disconnect.
	 */
	private boolean isConnectedToRealTime = false;

	/**
	 * Returns from the full panel to the reduced overlay. Every bubble is moved back, hidden and
	 * set to 0.6 alpha, and then only the newest three are shown again.
	 */
	public void fecharChatFull(View view) {
		try {

			// Empties the full layout first, because a view that still has a parent cannot be
			// added to another layout and addView would throw.
			chatLinearLayoutFull.removeAllViews();

			for (TextView viewChat : listTextViewsChat) {
				chatLinearLayoutReduzido.addView(viewChat);
				viewChat.setVisibility(View.GONE);
				viewChat.setAlpha(0.6f);
			}

			// Counts back from the end of the list and stops after three or at the list size. With
			// 5 bubbles it shows indices 4, 3 and 2; with 2 bubbles it shows 1 and 0 and stops
			// when the counter reaches 3.
			int ultimosRegistros = 1;

			while (ultimosRegistros <= listTextViewsChat.size() && ultimosRegistros <= 3)
				listTextViewsChat.get(listTextViewsChat.size() - (ultimosRegistros++)).setVisibility(View.VISIBLE);

			// Restores the stream controls that abreChatFull hid.
			chatFullRelativeLayout.setVisibility(View.GONE);
			findViewById(R.id.video_rightBar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_roundImgRightBar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_btnStopRecord).setVisibility(View.VISIBLE);
			chatLinearLayoutReduzido.setVisibility(View.VISIBLE);

		} catch (Exception e) {
			Log.e("ERROR: ", e.toString());
		}
	}

	/**
	 * Opens the full panel only when at least one bubble exists and the configuration layout is
	 * hidden, which updateUI(true) does while a stream is in progress.
	 */
	public void abreChatFull(View view) {

		// Verifica se existe TextView no chat
		if (!listTextViewsChat.isEmpty()) {

			if (findViewById(R.id.streamer_config).getVisibility() == View.GONE) {

				try {

					chatFullRelativeLayout.setVisibility(View.VISIBLE);

					// Empties the reduced layout before the same TextViews are added to the full
					// one.
					chatLinearLayoutReduzido.removeAllViews();
					chatLinearLayoutReduzido.setVisibility(View.GONE);

					for (TextView viewChat : listTextViewsChat) {
						// Makes visible again the bubbles that the reduced overlay had hidden or
						// slid out.
						viewChat.setVisibility(View.VISIBLE);

						// Atribuindo tamanho de transparencia para as mensagens
						// (Mensagens Comuns) e (Mensagens com presente)
						if (viewChat.getTag() != null && viewChat.getTag().equals(getText(R.string.mensagem_notification)))
							// Chat
							viewChat.setAlpha(0.9f);
						else
							// Chat
							viewChat.setAlpha(0.9f);

						// Clears any offset left by a slide-out animation that was still running,
						// so every bubble lines up in the full panel.
						viewChat.setTranslationX(0f);
						chatLinearLayoutFull.addView(viewChat);
					}

					// Movendo o chat para o final
					scrollview.setIsChatScrollBottomReached(true);
					// The scroll is posted so that it runs after the newly added views are laid
					// out; scrolling right away would stop at the old content height.
					scrollview.post(new Runnable() {
						@Override
						public void run() {
							scrollview.fullScroll(ScrollView.FOCUS_DOWN);
						}
					});

					// Hides the stream controls while the panel is open; fecharChatFull shows them
					// again.
					findViewById(R.id.video_rightBar).setVisibility(View.GONE);
					findViewById(R.id.video_roundImgRightBar).setVisibility(View.GONE);
					findViewById(R.id.video_btnStopRecord).setVisibility(View.GONE);
					findViewById(R.id.streaming_novas_msg).setVisibility(View.GONE);

					// Mostra a mensagem informativa
					Toast toast = Toast.makeText(this, getText(R.string.toque_para_fechar), Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
					toast.show();

				} catch (Exception e) {
					Log.e("ERROR: ", e.toString());
				}
			}
		}
	}

	/**
	 * Click handler that scrolls the chat to its end; it is posted for the same layout reason as
	 * in abreChatFull.
	 */
	public void scrollToBottom(View view) {
		scrollview.post(new Runnable() {
			@Override
			public void run() {
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

	/**
	 * Replays the R.anim.token animation on the heart image every time it is called.
	 */
	public void animarToken(View view) {
		ImageView tokenImg = (ImageView) findViewById(R.id.streaming_token_heart);
		Animation animacao = AnimationUtils.loadAnimation(this, R.anim.token);
		tokenImg.startAnimation(animacao);
	}

	/**
	 * Room id used to build both channel names; it has to be set before subscribeToRealTime,
	 * otherwise Java string concatenation puts "null" into the channel names.
	 */
	public void setLiveroomid(String liveroomid) {
		this.liveroomid = liveroomid;
	}

	/**
	 * The camera type and the connection detector are set up before super.onCreate, but all view
	 * lookups come after setContentView.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Intent intent = getIntent();
		// Falls back to the back camera when the extra is absent.
		camera_type = intent.getIntExtra("CAMERA_TYPE", Camera.CameraInfo.CAMERA_FACING_BACK);

		muteAudioEffect.setMute(false); // Audio ON para transmissao

		this.tipoTransmissao = new TipoTransmissao("DRATERO");

		// Detector de conexao
		mConnectionDetector.setActivity(this);
		
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to run before setContentView, otherwise the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Lets the screen show over the lock screen, turn on and stay on while broadcasting.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED|WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON|WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// The layout must be set before createPreview and carregarDadosTela, because both look up
		// views by id.
		setContentView(R.layout.inde_camera_streamer_activity);

		// The client is created before carregarDadosTela because that method may call disableAudio
		// on it.
		webRTCClient = new WebRTCClient(this,this);
		if (camera_type == Camera.CameraInfo.CAMERA_FACING_BACK){
			webRTCClient.setOpenFrontCamera(false);
		}
		else{ // se for a câmera frontal
			webRTCClient.setOpenFrontCamera(true);
		}
		createPreview();

		carregarDadosTela(intent);

		// Also creates listTextViewsChat, which the chat handlers and abreChatFull use without a
		// null check.
		initRealTimeParameters();
		initRealTime();

		txtTokens = (TextView) findViewById(R.id.streaming_txt_tokens);
		txtUsuariosOnline = (TextView) findViewById(R.id.streaming_txt_usuarios_online);

		// Chat
		chatLinearLayoutReduzido = (LinearLayout) findViewById(R.id.streaming_layoyt_chat);
		chatLinearLayoutFull = (LinearLayout) findViewById(R.id.streaming_lista_chat_full);
		chatFullRelativeLayout = (RelativeLayout) findViewById(R.id.streaming_layout_chat_full);

		scrollview = (ChatRealTimeScrollView) findViewById(R.id.streaming_chat_scroll);
		Button btNovasMensagens = (Button) findViewById(R.id.streaming_novas_msg);
		btNovasMensagens.setBackgroundColor(getResources().getColor(R.color.vermelho_highlight));
		// The scroll view gets the "new messages" button so it can show or hide it depending on
		// whether the user is at the bottom of the chat.
		scrollview.setNovasMensagensButton(btNovasMensagens);

		// The channel field stays hidden, but connectToRealTime still reads it and uses its text
		// only when it is non-empty.
		findViewById(R.id.canalID).setVisibility(View.GONE);
		
		// Iniciando o webrtc
		initWebRTC();
	}

	private void initWebRTC() {
		LoginUtils loginUtils = new LoginUtils(this);
		// Inicializando WebRTCClient
		String nomeServer = getString(R.string.streaming_server_default_ip);
		String nomeAplicacao = getString(R.string.STREAMING_APLICATION);
		String url = "wss://" + nomeServer + "/" + nomeAplicacao + "/websocket";

		boolean captureToTexture = true;
		// The capture-to-texture flag is placed on this activity's intent, and that same intent is
		// handed to init.
		getIntent().putExtra("org.appspot.apprtc.CAPTURETOTEXTURE", captureToTexture);

		// Publishes under the logged-in username; when that is null or empty, a random UUID is
		// used so each such session gets a distinct stream id.
		String streamId = loginUtils.getUsername();

		if (streamId == null || streamId.length() == 0)
			streamId = UUID.randomUUID().toString();

		webRTCClient.init(url, streamId, "publish", "token", getIntent());
		// Set after init so that onPause knows there is a client to stop.
		isActive = true;
	}

	private void initRealTimeParameters() {
		server = getString(R.string.DefaultServer);
		// Always true here, so autenticarConectarRealTime always uses setClusterUrl.
		isCluster = true;
		authToken = getString(R.string.DefaultAuthenticationToken);
		appKey = getString(R.string.DefaultApplicationKey);
		privateKey = getString(R.string.DefaultPrivateKey);
		connectionMetadata = getString(R.string.DefaultConnectionMetadata);
		message = getString(R.string.DefaultText);

		listTextViewsChat = new LinkedList<TextView>();
	}

	/**
	 * Creates the ORTC client through its factory and attaches the lifecycle callbacks. If
	 * creation throws, client stays null and no callbacks are attached. Each callback body is
	 * posted with runOnUiThread, so the views and fields it touches are updated on the main
	 * thread.
	 */
	private void initRealTime() {
		try {
			client = new Ortc().loadOrtcFactory("IbtRealtimeSJ").createClient();
		} catch (Exception e) {
			Log.e("", String.format("ORTC CREATE ERROR: %s", e.toString()));
		}

		if (client != null) {

			try {
				// On connect it subscribes to both channels first and then sets the connected
				// flag; the log line prints the flag's previous value.
				client.onConnected = new OnConnected() {
					@Override
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("", String.format("Connected to: %s", sender.getUrl()));
								subscribeToRealTime();
								Log.e("isConnectedToRealTime: ", Boolean.toString(isConnectedToRealTime));
								isConnectedToRealTime = true;
							}
						});
					}
				};

				client.onDisconnected = new OnDisconnected() {
					@Override
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								isConnectedToRealTime = false;
								Log.e("", "Disconnected");
							}
						});
					}
				};

				client.onSubscribed = new OnSubscribed() {
					@Override
					public void run(OrtcClient sender, final String channel) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("", String.format("Subscribed to channel: %s", channel));
							}
						});
					}
				};

				client.onUnsubscribed = new OnUnsubscribed() {
					@Override
					public void run(OrtcClient sender, final String channel) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("", String.format("Unsubscribed from channel: %s", channel));
							}
						});
					}
				};

				client.onException = new OnException() {
					@Override
					public void run(OrtcClient sender, final Exception error) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								Log.e("", String.format("Error: %s", error.getMessage()));
							}
						});
					}
				};

				// A successful reconnect resets the retry counter that onReconnecting increases.
				client.onReconnected = new OnReconnected() {
					@Override
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reconnectingTries = 0;
								Log.e("", String.format("Reconnected to: %s", sender.getUrl()));
							}
						});
					}
				};

				client.onReconnecting = new OnReconnecting() {
					@Override
					public void run(OrtcClient sender) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								reconnectingTries++;
								Log.e("", String.format("Reconnecting %s...", reconnectingTries));
							}
						});
					}
				};

			} catch (Exception ex) {
				Log.e("", String.format("ORTC EXCEPTION: %s", ex.toString()));
			}
		}
	}

	/**
	 * Subscribes to the room's data channel (balance, viewer count, gifts) and to its chat
	 * channel. Each incoming message is parsed with Jackson on the UI thread, and any parse or
	 * field error is caught and logged, so one bad message does not break the handler.
	 */
	public void subscribeToRealTime() {
		Log.d("", "Subscribing...");
		client.subscribe(this.getChannelData(), true, new OnMessage() {
			@Override
			public void run(OrtcClient sender, final String channel, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("", String.format("Message on channel %s: %s", channel, message));

						try {
							ObjectMapper mapper = new ObjectMapper();
							LivecamData livecamData = mapper.readValue(message, LivecamData.class);

							// Populando o saldo
							if (livecamData.getBalance() > 0) {
								Log.e("meu BALANCE: ", Integer.toString(livecamData.getBalance()));
								txtTokens.setText(Integer.toString(livecamData.getBalance()));
							}

							// Populando o total de usuarios online
							if (livecamData.getConnections() > -1) {

								Log.e("Pessoas online: ", Integer.toString(livecamData.getConnections()));
								txtUsuariosOnline.setText(Integer.toString(livecamData.getConnections()));
							}

							// Presente enviado
							if(!livecamData.getName().isEmpty() || !livecamData.getDescription().isEmpty()){

								TextView textView = new TextView(CameraStreamerActivity.this);
								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.setMargins(10,0,200,30);
								textView.setLayoutParams(layoutParams);

								textView.setPadding(15,15,15,15);

								textView.setAlpha(0.9f);
								textView.setGravity(Gravity.CENTER_VERTICAL);
								// This tag marks the bubble as a notification; abreChatFull checks
								// it, and since it is not the token tag, it does not block
								// merging.
								textView.setTag(getText(R.string.mensagem_notification));

								textView.setTextColor(Color.WHITE);
								textView.setTextAppearance(CameraStreamerActivity.this, R.style.Theme_Dratero_strokeText);

								// The bubble is added to whichever layout is visible at that
								// moment, so the list and the on-screen children stay in the same
								// order.
								if (chatLinearLayoutReduzido.getVisibility() == View.VISIBLE) {
									textView.setText(livecamData.getLang() + livecamData.getName());
									chatLinearLayoutReduzido.addView(textView);
								} else {
									textView.setText(livecamData.getLang() + livecamData.getName());
									chatLinearLayoutFull.addView(textView);
								}

								listTextViewsChat.add(textView);
								txtUltimoChat = textView;
								// Clearing the last sender stops the next chat message from being
								// merged into this notification.
								usuarioUltimoChat = "";

								// In reduced mode, once there are more than three bubbles the
								// fourth from the end slides out. With 5 bubbles that is index 1.
								if(listTextViewsChat.size() > 3 && chatFullRelativeLayout.getVisibility() == View.GONE){
									txtQuartoChat = listTextViewsChat.get(listTextViewsChat.size()-4);
									removeFourthViewAnimated();
								}
							}

						} catch (Exception ex) {
							Log.e("", ex.toString());
						}
					}
				});
			}
		});
		client.subscribe(this.getChannelChatMessage(), true, new OnMessage() {
			@Override
			public void run(OrtcClient sender, final String channel, final String message) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Log.d("", String.format("Message on channel %s: %s", channel, message));

						try {
							ObjectMapper mapper = new ObjectMapper();
							LivecamMessage nMensagem = mapper.readValue(message, LivecamMessage.class);
							Log.e("Chat: ", nMensagem.getMessage());

							// A message is merged into the previous bubble only when it comes from
							// the same login, carries the token string "0", and the previous
							// bubble is not tagged as a token message.
							if (usuarioUltimoChat.equals(nMensagem.getLogin()) &&
								nMensagem.getTokens().equals("0") && (txtUltimoChat.getTag() == null || !txtUltimoChat.getTag().equals(getText(R.string.mensagem_com_token)))) {

								// The bold span covers the first login-length characters, since
								// the merged bubble starts with that sender's login.
								Spannable txtFinal = new SpannableString(txtUltimoChat.getText() + "\n" + nMensagem.getMessage());
								txtFinal.setSpan(new StyleSpan(Typeface.BOLD), 0, nMensagem.getLogin().length(), 0);
								// defineEstiloMensagem sets its own text, so it runs before
								// setText; the merged text then replaces that text while the
								// background and colour it chose are kept.
								defineEstiloMensagem(nMensagem, txtUltimoChat);
								txtUltimoChat.setText(txtFinal);
							}
							else {
								TextView textViewMensagem = new TextView(CameraStreamerActivity.this);
								defineEstiloMensagem(nMensagem, textViewMensagem);

								LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParams.setMargins(10,0,200,30);
								textViewMensagem.setLayoutParams(layoutParams);

								textViewMensagem.setPadding(15,15,15,15);
								textViewMensagem.setGravity(Gravity.CENTER_VERTICAL);

								if (chatLinearLayoutReduzido.getVisibility() == View.VISIBLE) {
									// The alpha matches the current mode: 0.6 in the reduced
									// overlay and 0.9 in the full panel, the same values
									// fecharChatFull and abreChatFull use.
									textViewMensagem.setAlpha(0.6f);
									chatLinearLayoutReduzido.addView(textViewMensagem);
								} else {
									textViewMensagem.setAlpha(0.9f);
									chatLinearLayoutFull.addView(textViewMensagem);
								}

								listTextViewsChat.add(textViewMensagem);

								// When the list grows past the max_num_msg_chat_livecam limit, the
								// oldest bubble is dropped from both the list and the visible
								// layout. Index 0 in each is the same view because both are
								// appended in the same order. With a limit of 50, the 51st bubble
								// removes the first.
								if(listTextViewsChat.size() > Integer.parseInt(getString(R.string.max_num_msg_chat_livecam))) {
									listTextViewsChat.remove(0);

									if(chatFullRelativeLayout.getVisibility() == View.VISIBLE){
										chatLinearLayoutFull.post(new Runnable() {
											@Override
											public void run() {
												chatLinearLayoutFull.removeViewAt(0);
											}
										});
									}
									else{
										chatLinearLayoutReduzido.post(new Runnable() {
											@Override
											public void run() {
											chatLinearLayoutReduzido.removeViewAt(0); // Remover view antiga
										} });
									}
								}

								// Only a new bubble becomes the merge target; a merged message
								// already lives in txtUltimoChat.
								txtUltimoChat = textViewMensagem;

								if(listTextViewsChat.size() > 3 && chatFullRelativeLayout.getVisibility() == View.GONE) {
									txtQuartoChat = listTextViewsChat.get(listTextViewsChat.size() - 4);
									removeFourthViewAnimated();
								}
							}

							// When the user has scrolled away from the bottom, the "new messages"
							// button is shown instead of auto-scrolling.
							if(scrollview.isChatScrollBottomReached()) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}
							else{
								findViewById(R.id.streaming_novas_msg).setVisibility(View.VISIBLE);
							}

							// Updated after both branches so that the next message is compared
							// against this sender.
							usuarioUltimoChat = nMensagem.getLogin();

						} catch (Exception ex) {
							Log.e("", ex.toString());
						}
					}
				});
			}
		});


	}

	/**
	 * Slides the bubble left by its own width while fading it from fully opaque to transparent,
	 * then hides it and clears the offset. Its alpha stays at 0 until abreChatFull or
	 * fecharChatFull sets it again.
	 */
	private void removeFourthViewAnimated(){
		// O listener guarda a sua view: txtQuartoChat muda se outra mensagem chega durante a animação
		final TextView quartoChat = txtQuartoChat;
		quartoChat.setAlpha(1.0f);
		quartoChat.animate()
				.translationX(-quartoChat.getWidth())
				.alpha(0.0f)
				.setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						super.onAnimationEnd(animation);
						quartoChat.setVisibility(View.GONE);
						quartoChat.setTranslationX(0f); } });
	}

	/**
	 * Picks background, text and colour from substrings of cssClass, checked one after another.
	 * "presented" chooses the token text; otherwise the common text is used. "exhibitionist" then
	 * overrides the background and sets white text. At most one medal icon is added, with gold
	 * checked first. For example, "presented gold" gives the token background, white text and the
	 * gold icon; a null or empty class gives common text in dark grey instead of black.
	 */
	private void defineEstiloMensagem(LivecamMessage livecamMessage, TextView chatTextView) {

		if (livecamMessage.getCssClass() != null && !livecamMessage.getCssClass().isEmpty()) {
			if (livecamMessage.getCssClass().contains("presented")) {
				// Mensagens com tokens
				chatTextView.setBackgroundResource(R.drawable.rect_token);

				// "<login> presenteou <n> Tokens"
				String textoPresenteou = livecamMessage.getLogin() + " " + getString(R.string.presenteou) + " ";
				// The token count is a string from the message, concatenated as it is.
				StringBuilder token = new StringBuilder(textoPresenteou + livecamMessage.getTokens() + " Tokens");

				// The message goes on a new line only when it is non-empty.
				if (!livecamMessage.getMessage().isEmpty())
					token.append("\n" + livecamMessage.getMessage());

				Spannable textoBold = new SpannableString(token);
				// Two bold spans: the login at the start, and everything from just after the
				// "presenteou" phrase to the end, which covers the count, "Tokens" and any
				// message.
				textoBold.setSpan(new StyleSpan(Typeface.BOLD), 0, livecamMessage.getLogin().length(), 0);
				textoBold.setSpan(new StyleSpan(Typeface.BOLD), textoPresenteou.length(), token.length(), 0);

				chatTextView.setText(textoBold);
				chatTextView.setTextColor(Color.WHITE);
				// This tag stops later messages from the same sender from being merged into a gift
				// bubble.
				chatTextView.setTag(getText(R.string.mensagem_com_token));
			} else {
				// Mensagens (Comuns)
				chatTextView.setBackgroundResource(R.drawable.rect_chat);
				String mensagem = livecamMessage.getLogin() + ": " + livecamMessage.getMessage();
				Spannable mensagemNegrito = new SpannableString(mensagem);
				mensagemNegrito.setSpan(new StyleSpan(Typeface.BOLD), 0, livecamMessage.getLogin().length(), 0);
				chatTextView.setText(mensagemNegrito);
				chatTextView.setTextColor(Color.BLACK);
			}

			if (livecamMessage.getCssClass().contains("exhibitionist")) {
				chatTextView.setBackgroundResource(R.drawable.rect_exhibitionist);
				chatTextView.setTextColor(Color.WHITE);
			}

			if (livecamMessage.getCssClass().contains("gold"))
			{
				chatTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gold,0,0,0);
				chatTextView.setCompoundDrawablePadding(10);
			}
			else if (livecamMessage.getCssClass().contains("silver"))
			{
				chatTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.silver,0,0,0);
				chatTextView.setCompoundDrawablePadding(10);
			}
			else if (livecamMessage.getCssClass().contains("bronze"))
			{
				chatTextView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bronze,0,0,0);
				chatTextView.setCompoundDrawablePadding(10);
			}
		}
		else {
			// Mensagens (Comuns)
			chatTextView.setBackgroundResource(R.drawable.rect_chat);
			String mensagem = livecamMessage.getLogin() + ": " + livecamMessage.getMessage();
			Spannable mensagemNegrito = new SpannableString(mensagem);
			mensagemNegrito.setSpan(new StyleSpan(Typeface.BOLD), 0, livecamMessage.getLogin().length(), 0);
			chatTextView.setText(mensagemNegrito);
			chatTextView.setTextColor(getResources().getColor(R.color.cinza_escuro));
		}
	}

	/**
	 * Removes only the data-channel subscription, and only while the connected flag is set.
	 */
	private void unsubscribeToRealTime() {
		if (isConnectedToRealTime) {
			Log.d("", "Unsubscribing...");
			client.unsubscribe(this.getChannelData());
		}
	}

	/**
	 * Sends the DefaultText resource to the data channel; it needs client to be non-null.
	 */
	public void sendClickEventHandler(View view) {
		Log.d("", String.format("Sending %s to %s...", this.message, this.getChannelData()));
		client.send(this.getChannelData(), this.message);
	}

	/**
	 * Runs off the main thread, from ConexaoRealTimeTask and the periodic executor. It grants read
	 * and write on the "liveroom:*" channel pattern, retries authentication until it succeeds or
	 * fails 10 times (a thrown exception also counts as a failure), and connects only if it is not
	 * already connected.
	 */
	protected Boolean autenticarConectarRealTime() {
		HashMap<String, LinkedList<ChannelPermissions>> channelsPermissions = new HashMap<String, LinkedList<ChannelPermissions>>();
		LinkedList<ChannelPermissions> permissionsOnChannel = new LinkedList<ChannelPermissions>();

		permissionsOnChannel.add(ChannelPermissions.Write);
		permissionsOnChannel.add(ChannelPermissions.Read);

		channelsPermissions.put("liveroom:*", permissionsOnChannel);
		boolean isAutenticado = false;
		int tentativasFalhas = 0;

		// Autentica, salvo quando a autenticacao foi dispensada e o teste esta desligado
		if (this.defaultNeedsAuthentication || !getString(R.string.teste_autenticacao_realtime).equals("false")) {

			do {
				try {
					Log.e("", "Authenticating..." + tentativasFalhas);
					isAutenticado = Ortc.saveAuthentication(server, isCluster, authToken, false, appKey, 180000, privateKey, channelsPermissions);
					if (!isAutenticado) {
						Log.e("", "Unable to authenticate");
						tentativasFalhas++;
					} else {
						Log.e("", "Authentication successful");
					}

				} catch (Exception e) {
					Log.e("Excep. na autenticação:", e.toString());
					tentativasFalhas++;
				}
			} while (!isAutenticado && tentativasFalhas < 10);
		} else
			isAutenticado = true;

		// Repeated runs while connected only refresh the authentication and do not reconnect.
		if (isAutenticado && !isConnectedToRealTime) {
			if (isCluster) {
				client.setClusterUrl(server);
			} else {
				client.setUrl(server);
			}
			client.setConnectionMetadata(connectionMetadata);

			Log.e("", "Connecting...");

			try {
				client.connect(appKey, authToken);
			} catch (Exception e) {
				Log.e("Excep. na conexão:", e.toString());
				// A connect exception returns false, and then onPostExecute schedules no
				// reauthentication.
				return false;
			}
		}
		return isAutenticado;
	}

	/**
	 * Handles of the periodic reauthentication, created in onPostExecute and cancelled and cleared
	 * by pararRealtime.
	 */
	private ScheduledFuture scheduledAutenticacaoRealTime;
	private ScheduledExecutorService executorAutenticacaoRealTime;

	/**
	 * Takes the room id from the hidden channel field only when that field has text; otherwise the
	 * current liveroomid is kept.
	 */
	public void connectToRealTime(boolean defaultNeedsAuthentication) {
		if (!((EditText) findViewById(R.id.canalID)).getText().toString().isEmpty()) {
			liveroomid = ((EditText) findViewById(R.id.canalID)).getText().toString();
		}

		this.defaultNeedsAuthentication = defaultNeedsAuthentication;

		// Without connectivity, only a toast is shown and no connection is attempted.
		if (InternetUtils.isOnline(this))
			new ConexaoRealTimeTask().execute(null, null, null);
		else
			Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
	}

	private class ConexaoRealTimeTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			return autenticarConectarRealTime();
		}

		@Override
		protected void onPostExecute(Boolean connected) {
			super.onPostExecute(connected);

			// Schedules reauthentication only after a successful first run, when the flag is set
			// or the resource is "true". The initial delay of 0 repeats it at once, then every
			// intervalo_autenticacao_realtime minutes on a new single-thread executor.
			if (connected
					&& (defaultNeedsAuthentication || getString(R.string.teste_autenticacao_realtime).equals("true"))) {
				// Reautenticar periodicamente
				executorAutenticacaoRealTime = Executors.newSingleThreadScheduledExecutor();

				scheduledAutenticacaoRealTime = executorAutenticacaoRealTime.scheduleAtFixedRate(new Runnable() {
					@Override
					public void run() {
						autenticarConectarRealTime();
					}
				}, 0, Integer.parseInt(getString(R.string.intervalo_autenticacao_realtime)), TimeUnit.MINUTES);
			}
		}
	}

	/**
	 * Does nothing unless the connected flag is set; otherwise it unsubscribes the data channel
	 * and then disconnects.
	 */
	public void disconnectRealTime(){
		Log.e("Desconectando da RT:", Boolean.toString(isConnectedToRealTime));
		if (isConnectedToRealTime) {
			Log.d("", "Disconnecting...");
			this.unsubscribeToRealTime();
			client.disconnect();
		}
	}


	/**
	 * Must run after webRTCClient exists; a true MUTE extra disables audio so the client matches
	 * isMuteON before the buttons are drawn.
	 */
	public void carregarDadosTela(Intent intent) {
		verificaTituloBtCamera();
		isMuteON = intent.getBooleanExtra("MUTE", false);
		if (isMuteON)
			webRTCClient.disableAudio();
		configMuteButton();
	}

	public void verificaTituloBtCamera(){

		if(this.camera_type == Camera.CameraInfo.CAMERA_FACING_BACK) {
			((Button) this.findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_traseira);
		}
		else {
			((Button) this.findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_frontal);
		}
	}

	/**
	 * Tracking the dialog in isTaskRunning is what lets onStreaming block taps while a task shows
	 * progress.
	 */
	@Override
	public void showLoadingProgressDialog(String message) {
		isTaskRunning = true;
		super.showLoadingProgressDialog(message);
	}

	@Override
	public void dismissProgressDialog() {
		isTaskRunning = false;
		super.dismissProgressDialog();
	}

	/**
	 * The null check lets this run more than once, since both onPause and stopStreaming call it;
	 * cancel(true) and shutdownNow stop the reauthentication thread.
	 */
	private void pararRealtime() {
		if (scheduledAutenticacaoRealTime != null) {
			scheduledAutenticacaoRealTime.cancel(true);
			scheduledAutenticacaoRealTime = null;
			executorAutenticacaoRealTime.shutdownNow();
		}

		this.disconnectRealTime();
	}

	@Override
	protected void onPause() {
		// Pairs with the registerReceiver call in onResume.
		unregisterReceiver(mConnectionDetector);

		pararRealtime();

		if (isActive) {
			// Asks the server to stop only when the livecam is online, then marks the session
			// inactive so onResume rebuilds it.
			stopStreaming(isLivecamOnline);
			if (camera != null) {
				destroyCamera();
			}

			isActive = false;
		}
		super.onPause();
	}

	@Override
	protected void onResume() {
		registerReceiver(mConnectionDetector, mIntentFilter);
		// After onCreate isActive is already true, so the first resume does not initialise the
		// client a second time.
		if (!isActive) {
			createPreview();
			initWebRTC();
			isActive = true;
		}
		super.onResume();
	}

	private void destroyCamera() {
		camera.release();
		camera = null;
	}

	/**
	 * Inicia o streaming da livecam
	 */
	public void startStreaming() {

		// The start web service runs only when the livecam is not already online. The UI switches
		// to streaming mode before the publish is confirmed, and any exception stops everything
		// and marks the livecam offline.
		try {
			if (InternetUtils.isOnline(this)) {
				if (!isLivecamOnline)
					new IniciarTransmissaoLiveCamAntMediaTask(getApplicationContext(), this).execute(null, null, null);
				updateUI(true); // Exibir botao para parar a transmissao da livecam

				this.captureStart();
			}
			else {
				Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("CameraSteamerActivity", "Ocorreu um erro no startStreaming, ERRO: " + e.getMessage());

			stopStreaming(true);
			setLivecamOnline(false);
		}
	}

	/**
	 * <b>Metodo</b>: Inicia a captura para transmissao de video
	 */
	private void captureStart() {

		// Failures here undo the start the same way startStreaming's own handler does.
		try {
			startBroadcasting();
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("captureStart", "Ocorreu um erro no captureStart, ERRO: " + e.getCause() + " " + e.getLocalizedMessage());

			stopStreaming(true);
			setLivecamOnline(false);
		}
	}

	/**
	 * <b>Metodo</b>: Para o streaming da livecam e atualiza a UI
	 */
	public void stopStreaming(boolean pararTransmissaoWebServices) {
		// The server is asked to stop only when requested and the livecam is online. When the
		// device is offline, only the UI is reset locally and isLivecamOnline is left unchanged;
		// realtime and the WebRTC stream are stopped in every case.
		if(pararTransmissaoWebServices && isLivecamOnline) {
			if (InternetUtils.isOnline(this)) {
				new PararTransmissaoLiveCamAntMediaTask(getApplicationContext(), this).execute(null, null, null);
			} else {
				updateUI(false);
				Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
			}
		}

		pararRealtime();

		if (webRTCClient.isStreaming()) {
			webRTCClient.stopStream();
		}
	}

	/**
	 * Atualiza a UI com os botoes (en)desativados
	 */
	public void updateUI(boolean inProgress) {
		// Switches between the configuration layout and the streaming controls; when no stream is
		// in progress, it also closes the full chat panel.
		Log.d("updateUI","Chamada do método! Param inProgress: " + inProgress);
		// View que avisa que a transmissao da liveCam esta rolando
		View rightBar = findViewById(R.id.video_rightBar);
		View imgRightBar = findViewById(R.id.video_roundImgRightBar);
		View btnStopRecord = findViewById(R.id.video_btnStopRecord);
		View layoutConfig = findViewById(R.id.streamer_config);
		View chatRealTime = findViewById(R.id.streaming_layout_realtime);

		if (!inProgress) {

			rightBar.setVisibility(View.GONE);
			imgRightBar.setVisibility(View.GONE);
			btnStopRecord.setVisibility(View.GONE);
			chatRealTime.setVisibility(View.GONE);
			chatFullRelativeLayout.setVisibility(View.GONE);

			layoutConfig.setVisibility(View.VISIBLE);
		} else {

			rightBar.setVisibility(View.VISIBLE);
			imgRightBar.setVisibility(View.VISIBLE);
			btnStopRecord.setVisibility(View.VISIBLE);
			chatRealTime.setVisibility(View.VISIBLE);

			layoutConfig.setVisibility(View.GONE);
		}
	}


	/**
	 * Muda a câmera usada na transmissao
	 */
	public void changeCamera(View view) {
		// Toggles between the back and front camera constants and updates the button label to
		// match.
		if (this.camera_type == Camera.CameraInfo.CAMERA_FACING_BACK) {
			this.camera_type = Camera.CameraInfo.CAMERA_FACING_FRONT;
			((Button) this.findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_frontal);
		} else {
			this.camera_type = Camera.CameraInfo.CAMERA_FACING_BACK;
			((Button) this.findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_traseira);
		}

		// Wraps to a valid index on devices with fewer cameras: with a single camera, front (1) is
		// not less than 1, so it becomes 0 (back).
		if (this.camera_type >= Camera.getNumberOfCameras()) {
			this.camera_type = this.camera_type - Camera.getNumberOfCameras();
		}

		// The activity is restarted only while video is on; otherwise only the field and the label
		// change.
		if (this.webRTCClient.isVideoOn()) {
			this.recarregarTelaStreaming();
		}
	}

	/**
	 * Restarts this activity with its own intent, now carrying camera, transmission type and mute
	 * state. Transitions are disabled around finish so the restart does not animate.
	 * onDisconnected also uses this to rebuild the client.
	 */
	public void recarregarTelaStreaming() {
		// Atualiza as preferencias do usuário
		Intent intent = getIntent();
		intent.putExtra("CAMERA_TYPE", this.camera_type);
		intent.putExtra("TIPO_TRANSMISSAO", tipoTransmissao);
		intent.putExtra("MUTE", isMuteON);

        overridePendingTransition( 0, 0); // Disabling transition
        finish();
        overridePendingTransition( 0, 0); // Disabling transition
        startActivity(getIntent());
	}

    /**
     * Flash toggle handler that relies on isFlashON to reflect the last requested state.
     */
    public void setFlashMode(View view) {
		if (isFlashON)
			turnLightOff();
		else
			turnLightOn(); // Iniciar luz flash
	}

	/**
	 * Sets both microphone controls from isMuteON; the drawable padding differs, 35 dp when muted
	 * and 50 dp when live.
	 */
	private void configMuteButton() {
		ImageView ivMicrofone = (ImageView) findViewById(R.id.video_btnMute);
		Button btnMicrofone = (Button) findViewById(R.id.streaming_config_btMic);

		if (isMuteON) {
			ivMicrofone.setImageResource(R.drawable.ic_mic_off);
			btnMicrofone.setText(R.string.streaming_microfone_desligado);
			btnMicrofone.setCompoundDrawablePadding(AppUtils.getPixelFromDP(35, CameraStreamerActivity.this));
			btnMicrofone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_off, 0, 0, 0);
		} else {
			ivMicrofone.setImageResource(R.drawable.ic_mic);
			btnMicrofone.setText(R.string.streaming_microfone_ligado);

			btnMicrofone.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic, 0, 0, 0);
			btnMicrofone.setCompoundDrawablePadding(AppUtils.getPixelFromDP(50, CameraStreamerActivity.this));
		}
	}

	public void onMicrophoneConfigPressed(View view){
		onMutePressed(view);
	}

	/**
	 * Ativa ou desativa o mute
	 */
	public void onMutePressed(View view) {
		// The flag flips on its own while the audio follows the client's actual state, so the two
		// stay in step only because carregarDadosTela aligned them at start.
		isMuteON = !isMuteON;

		if (webRTCClient.isAudioOn()) {
			webRTCClient.disableAudio();
		} else {
			webRTCClient.enableAudio();
		}

		configMuteButton();
	}

	/**
	 * The flag and icon are reset before the camera checks, so the UI shows "off" even when there
	 * is no camera or flash; FLASH_MODE_OFF is applied only when it is supported and not already
	 * active.
	 */
	private void turnLightOff() {
		if(isFlashON)
		{
			isFlashON = false;
			((ImageView) findViewById(R.id.video_btnFlash)).setImageResource(R.drawable.ic_flashlight);

			if (camera == null) {
				return;
			}

			// Obtendo parametros da camera
			Camera.Parameters parameters = camera.getParameters();
			if (parameters == null) {
				return;
			}

			List<String> flashModes = parameters.getSupportedFlashModes();
			// O valor atual do modo flash
			String flashMode = parameters.getFlashMode();

			// Check if camera flash exists
			if (flashModes == null) {
				return;
			}

			Log.i("Flashlight", "Flash mode: " + flashMode);
			Log.i("Flashlight", "Flash modes: " + flashModes);
			if (!Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {

				// Turn off the flash
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
					camera.setParameters(parameters);

				} else {
					Log.e("FlashLight", "Flashlight OFF não suportado");
				}
			}
		}
	}

	/**
	 * The flag is set only after the camera check, and an exception reverts both the flag and the
	 * icon; torch mode is applied only when it is supported and not already on.
	 */
	private void turnLightOn() {
		ImageView ivFlash = (ImageView) findViewById(R.id.video_btnFlash);

		try {
			// Verifica se existe camera
			if (camera == null) {
				Toast.makeText(this, getResources().getText(R.string.camera_nao_encontrada), Toast.LENGTH_LONG).show();
				return;
			}

			// Flash
			isFlashON = true;
			ivFlash.setImageResource(R.drawable.ic_flashlight_off);

			// Obtendo a lista de modos flash suportados e ligando a lanterna
			Camera.Parameters parameters = camera.getParameters();
			if (parameters == null) {
				return;
			}
			List<String> flashModes = parameters.getSupportedFlashModes();

			// Check lanterna flash está disponivel
			if (flashModes == null) {
				return;
			}

			String flashMode = parameters.getFlashMode();
			Log.i("FlashLight", "Flash mode: " + flashMode);
			Log.i("FlashLight", "Flash modes: " + flashModes);
			if (!Camera.Parameters.FLASH_MODE_TORCH.equals(flashMode)) {

				// Turn on the flash
				if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
					parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
					camera.setParameters(parameters);
				} else {
					Toast.makeText(this, "Flash mode (torch) not supported", Toast.LENGTH_LONG).show();
					Log.e("FlashLight", "FLASH_MODE_TORCH não suportado");
				}
			}

		} catch (Exception ex) {
			ex.printStackTrace();

			isFlashON = false;
			ivFlash.setImageResource(R.drawable.ic_flashlight);
			Toast.makeText(this, getText(R.string.flash_nao_suportado), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops an active stream, then replaces the whole back stack with HomeActivity through the
	 * NEW_TASK and CLEAR_TASK flags.
	 */
	public void startHome() {
		if (webRTCClient.isStreaming()) {
			stopStreaming(true);
		}
		Intent intent = new Intent(this, HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		startActivity(intent);
	}

	// Inicia ou para o streaming, metodo ligado ao botao
	public void onStreaming(View view) {

		LoginUtils loginUtils = new LoginUtils(this);

		// One button both starts and stops the stream; it is ignored while a progress task runs,
		// and without an access token it opens the login screen instead.
		if(!isTaskRunning) {

			if (!loginUtils.containsToken(LoginUtils.TypeToken.ACCESS_TOKEN)) {
				// Caso o usuário não esteja logado no sistema será redirecionado para a tela de login
				Intent intent = new Intent(this, DrateroLoginActivity.class);
				intent.putExtra("active", true);
				startActivity(intent);
			}
			else {
				// Caso já esteja logado ajusta interface e inicia streaming
				if (webRTCClient.isStreaming()) {
					stopStreaming(true);
				}
				else {
					startStreaming();
				}
			}
		}
		else{
			Toast.makeText(this, getString(R.string.task_em_andamento), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops only when a stream is active and, like the other stop paths, asks the server to stop.
	 */
	public void pararStreaming(View view) {
		Log.d("pararStreaming ","Parando o streaming! inProgress: " + webRTCClient.isStreaming());
		if (webRTCClient.isStreaming()) {
			stopStreaming(true);
		}
	}

	/**
	 * Opens the login screen with an informative message asking the user to log in again.
	 */
	public void direcionarTelaLogin(){
		Log.d("##### ApiUtils ","Direcionando para a tela de login, pois o refresh token não retorne o token!");
		Intent intent = new Intent(this, DrateroLoginActivity.class);
		intent.putExtra("active", true);
		intent.putExtra("mensagem_informativa", getText(R.string.efetuar_login));
		startActivity(intent);
	}

	public boolean isConnectedToRealTime() {
		return isConnectedToRealTime;
	}

	public void setIsConnectedToRealTime(boolean isConnectedToRealTime) {
		this.isConnectedToRealTime = isConnectedToRealTime;
	}

	/**
	 * Channel name in the form "<DefaultChannel>:<liveroomid>:<DataChannel>"; the chat channel
	 * below differs only in its last part.
	 */
	public String getChannelData() {
		return getString(R.string.DefaultChannel) + ":" + this.liveroomid + ":" + getString(R.string.DataChannel);
	}

	public String getChannelChatMessage() {
		return getString(R.string.DefaultChannel) + ":" + this.liveroomid + ":" + getString(R.string.ChatMessageChannel);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stops the WebRTC stream whenever the activity leaves the screen.
		webRTCClient.stopStream();
	}

	@Override
	public void onPublishStarted() {
		// Dismissing the dialog also clears isTaskRunning through the override, so onStreaming
		// accepts taps again.
		dismissProgressDialog();
		Toast.makeText(this, R.string.livecam_online, Toast.LENGTH_LONG).show();
	}

	@Override
	public void noStreamExistsToPlay() {

	}

	@Override
	public void onConnected() {

	}

	@Override
	public void onDisconnected() {
		// When the signalling connection drops, the whole activity is restarted with the current
		// camera and mute settings.
		recarregarTelaStreaming();
	}

	@Override
	public void onTrackList(String[] tracks) {

	}

	@Override
	public void onPublishFinished() {
		// Publishing ended on the server side, so the livecam is stopped, including the
		// server-side stop when it is online.
		stopStreaming(true);
	}

	@Override
	public void onPlayStarted() {

	}

	@Override
	public void onPlayFinished() {

	}

	@Override
	public void onError(String description) {
		Toast.makeText(this, "Error: " + description, Toast.LENGTH_LONG).show();
		// Skips the server stop call, then marks the livecam offline and returns the UI to the
		// configuration layout.
		stopStreaming(false);
		setLivecamOnline(false);
		updateUI(false);
		Toast.makeText(this,R.string.livecam_erro_transmissao, Toast.LENGTH_LONG).show();
	}

	@Override
	public void onSignalChannelClosed(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code) {

	}

	public void onStreamingDone() {
		Log.d("onStreamingDone()","Chamada do método!");
	}

	/**
	 * <b>Método</b>: Inicia o streaming
	 */
	public void startBroadcasting() {
		// The guard keeps a second start request from starting the stream again.
		if (!webRTCClient.isStreaming()) {
			webRTCClient.startStream();
		}
	}

	/**
	 * The local preview is mirrored and set as the only renderer (the second one is null); it runs
	 * before initWebRTC in both onCreate and onResume.
	 */
	private void createPreview() {
		surfaceViewRenderer = findViewById(R.id.camera_view_renderer);

		surfaceViewRenderer.setMirror(true);
		webRTCClient.setVideoRenderers(surfaceViewRenderer, null);
	}

}
