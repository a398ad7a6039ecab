/*
 * Runs a landscape camera screen that previews the camera on an OpenGL surface, renders one
 * selectable video effect plus a mute audio effect, and pushes the capture to an RTSP server.
 * onCreate builds camera, media factory, streaming parameters, effects, capture pipeline and
 * preview in that order, then prepares the realtime client. onPause tears that pipeline down and
 * onResume rebuilds it. Starting a stream asks the server to open the live room, configures
 * formats and starts the capture. A background task authenticates and connects the realtime
 * client, whose onConnected handler subscribes to a data channel and a chat channel. Every
 * realtime handler hops to the UI thread and appends views to listTextViewsChat, which moves
 * between a reduced overlay showing the newest three entries and a full scrolling panel.
 */
package com.dratero.sexlogcam.video.rtsp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.opengl.GLSurfaceView;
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
import com.intel.inde.mp.CameraCapture;
import com.intel.inde.mp.IProgressListener;
import com.intel.inde.mp.IVideoEffect;
import com.intel.inde.mp.StreamingParameters;
import com.intel.inde.mp.android.AndroidMediaObjectFactory;
import com.intel.inde.mp.android.AudioFormatAndroid;
import com.intel.inde.mp.android.VideoFormatAndroid;
import com.intel.inde.mp.android.graphics.VideoEffect;
import com.intel.inde.mp.domain.FileSegment;
import com.intel.inde.mp.domain.IPreview;
import com.intel.inde.mp.domain.Resolution;
import com.intel.inde.mp.domain.graphics.TextureRenderer;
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
import com.dratero.sexlogcam.video.controls.StreamingSettingsPopup;
import com.dratero.sexlogcam.video.controls.TipoTransmissao;
import com.dratero.sexlogcam.video.efeitos.GrayScaleEffect;
import com.dratero.sexlogcam.video.efeitos.InverseEffect;
import com.dratero.sexlogcam.video.efeitos.MuteAudioEffect;
import com.dratero.sexlogcam.video.efeitos.SepiaEffect;
import com.dratero.sexlogcam.video.utils.CameraUtils;
import com.dratero.sexlogcam.video.webrtc.ActivityWithTimeline;
import com.dratero.sexlogcam.video.webservices.IniciarTransmissaoLiveCamTask;
import com.dratero.sexlogcam.video.webservices.PararTransmissaoLiveCamTask;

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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Camera RTSP streaming.
 * Broadcast video from camera over RTSP.
 */
public class CameraStreamerActivity extends ActivityWithTimeline implements StreamingSettingsPopup.CameraStreamingSettings,ConnectionDetectorInterface{

	/**
	 * Whether the live room counts as open. startStreaming sends the start request only while it
	 * is false, and stopStreaming sends the stop request only while it is true.
	 */
	private boolean isLivecamOnline = false;

	public boolean isLivecamOnline() {
		return isLivecamOnline;
	}

	public void setLivecamOnline(boolean livecamOnline) {
		isLivecamOnline = livecamOnline;
	}

	/**
	 * Stops the stream with a stop request before clearing the flag, so that stopStreaming still
	 * sees the room as online and takes its request-or-offline branch; when there is no connection
	 * that branch resets the controls and shows its own no-internet toast.
	 */
	@Override
	public void handleConnectionLost() {
		Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
		stopStreaming(true);
		setLivecamOnline(false);

	}

	/**
	 * Set by showLoadingProgressDialog and cleared by dismissProgressDialog; onStreaming refuses
	 * to start or stop while it is true.
	 */
	private boolean isTaskRunning;

	public boolean isTaskRunning() {
		return isTaskRunning;
	}

	public void setTaskRunning(boolean taskRunning) {
		isTaskRunning = taskRunning;
	}

	/**
	 * Moves every chat view from the full panel back into the reduced overlay, hides them all at
	 * 0.6 alpha and then shows only the newest three. The full container is emptied first because
	 * a view can have only one parent and addView would throw otherwise.
	 */
	public void fecharChatFull(View v){
		try{
			chatLinearLayoutFull.removeAllViews();

			for(TextView textView : listTextViewsChat){
				chatLinearLayoutReduzido.addView(textView);
				textView.setVisibility(View.GONE);
				textView.setAlpha(0.6f);
			}

			// Walks back from the end of the list: with five messages indices 4, 3 and 2 become
			// visible, with two messages indices 1 and 0.
			for(int i = 1; i <= listTextViewsChat.size() && i <= 3; i++){
				listTextViewsChat.get(listTextViewsChat.size() - i).setVisibility(View.VISIBLE);
			}

			chatFullRelativeLayout.setVisibility(View.GONE);
			findViewById(R.id.video_rightBar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_roundImgRightBar).setVisibility(View.VISIBLE);
			findViewById(R.id.video_btnStopRecord).setVisibility(View.VISIBLE);
			chatLinearLayoutReduzido.setVisibility(View.VISIBLE);

		}catch(Exception e){
			Log.e("ERROR: ", e.toString());
		}
	}

	/**
	 * Opens the full chat panel only when there is at least one message and the settings bar is
	 * hidden, which updateUI arranges while streaming.
	 */
	public void abreChatFull(View v){
		if(!listTextViewsChat.isEmpty() && findViewById(R.id.streamer_config).getVisibility()==View.GONE) {
			try {

				chatFullRelativeLayout.setVisibility(View.VISIBLE);
				// The reduced container is emptied before the views are re-added below, since each
				// view may sit in only one parent.
				chatLinearLayoutReduzido.removeAllViews();
				chatLinearLayoutReduzido.setVisibility(View.GONE);

				for(TextView textView : listTextViewsChat){
					textView.setVisibility(View.VISIBLE);

					if(textView.getTag()!=null && textView.getTag().equals(getText(R.string.mensagem_notification))) {
						textView.setAlpha(0.9f);
					}else {
						textView.setAlpha(0.9f);
					}

					// Undoes the slide-out offset left by removeFourthViewAnimated so hidden older
					// messages appear in place.
					textView.setTranslationX(0);
					chatLinearLayoutFull.addView(textView);
				}


				// Marking the bottom as reached makes new chat messages autoscroll; the scroll is
				// posted so it runs after the newly added views are laid out.
				scrollview.setIsChatScrollBottomReached(true);
				scrollview.post(new Runnable() {
					@Override
					public void run() {
						scrollview.fullScroll(ScrollView.FOCUS_DOWN);
					}
				});


				// Hides the side controls and the new-messages button so the panel covers them;
				// fecharChatFull restores all but the button.
				findViewById(R.id.video_rightBar).setVisibility(View.GONE);
				findViewById(R.id.video_roundImgRightBar).setVisibility(View.GONE);
				findViewById(R.id.video_btnStopRecord).setVisibility(View.GONE);
				findViewById(R.id.streaming_novas_msg).setVisibility(View.GONE);

				Toast toast = Toast.makeText(this, getText(R.string.toque_para_fechar), Toast.LENGTH_SHORT);
				toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
				toast.show();

			} catch (Exception e) {
				Log.e("ERROR: ", e.toString());
			}
		}

	}

	/**
	 * Posts the scroll so it runs after any pending layout of added messages.
	 */
	public void scrollToBottom(View v){

		scrollview.post(new Runnable() {
			@Override
			public void run() {
				scrollview.fullScroll(ScrollView.FOCUS_DOWN);
			}
		});
	}

    /**
     * Loads the token animation resource on each call and plays it on the heart image.
     */
    public void animarToken(View v){

            ImageView imageTokenHeart = (ImageView)findViewById(R.id.streaming_token_heart);
			Animation animation = AnimationUtils.loadAnimation(this,R.anim.token);

			imageTokenHeart.startAnimation(animation);
    }

	/**
	 * Effect index saved from allEffects in onPause and written back in onResume, so the chosen
	 * effect survives rebuilding the pipeline.
	 */
	private int activeEffectId;

	/**
	 * Realtime connection settings, all read from string resources in initRealTimeParameters.
	 */
	private String appKey;
	private String authToken;
	private String message;
	private String privateKey;
	private String server;
	private String connectionMetadata;
	private boolean isCluster;
	/**
	 * Set by connectToRealTime. When false and the test resource reads "false", authentication is
	 * skipped; when true, ConexaoRealTimeTask schedules periodic reauthentication.
	 */
	private boolean defaultNeedsAuthentication = true;
	/**
	 * Set true in onConnected and false in onDisconnected; gates connecting, unsubscribing and
	 * disconnecting.
	 */
	private boolean isConnectedToRealTime = false;
	int counterTest = 0;
	/**
	 * Count of onReconnecting events since the last onReconnected; only logged.
	 */
	private int reconnectingTries;
	/**
	 * Periodic reauthentication job and its executor, both created by ConexaoRealTimeTask after a
	 * successful connect and stopped by pararRealtime.
	 */
	private ScheduledFuture scheduledAutenticacaoRealTime;
	private ScheduledExecutorService executorAutenticacaoRealTime;


	/**
	 * Middle segment of both channel names; while it is null string concatenation puts the text
	 * "null" in the channel names.
	 */
	private String liveroomid;

	private OrtcClient client;

	private TextView txtTokens;
	private TextView txtUsuariosOnline;
	private LinearLayout chatLinearLayoutReduzido;
	private RelativeLayout chatFullRelativeLayout;
	private LinearLayout chatLinearLayoutFull;
	private ChatRealTimeScrollView scrollview;
	/**
	 * Chat and notification views in arrival order, oldest at index 0; each view sits in exactly
	 * one of the two chat containers at a time.
	 */
	private LinkedList<TextView> listTextViewsChat;

	/**
	 * Login of the last chat message; a following message from the same login without tokens is
	 * appended to txtUltimoChat instead of getting a new bubble.
	 */
	private String usuarioUltimoChat = "";
	private TextView txtUltimoChat;
	/**
	 * The view that drops out of the three-message overlay, handed to removeFourthViewAnimated.
	 */
	private TextView txtQuartoChat;

	private TipoTransmissao tipoTransmissao;

	public void setLiveroomid(String liveroomid) {
		this.liveroomid = liveroomid;
	}

	/**
	 * Must run before any realtime message arrives, because the handlers append to the list
	 * created here; isCluster true makes the connect step use a cluster URL.
	 */
	private void initRealTimeParameters(){
		server = getString(R.string.DefaultServer);
		isCluster = true;
		authToken = getString(R.string.DefaultAuthenticationToken);
		appKey = getString(R.string.DefaultApplicationKey);
		privateKey = getString(R.string.DefaultPrivateKey);
		connectionMetadata = getString(R.string.DefaultConnectionMetadata);
		message = getString(R.string.DefaultText);
		this.listTextViewsChat = new LinkedList<>();

	}

	/**
	 * If the client factory throws, client stays null and no handlers are attached. Each handler
	 * posts its work to the UI thread, so the fields and views it touches are only changed there.
	 */
	private void initRealTime() {
		try {
			this.client = new Ortc().loadOrtcFactory("IbtRealtimeSJ").createClient();
		} catch (Exception e) {
			Log.e("", String.format("ORTC CREATE ERROR: %s", e.toString()));
		}

		if (this.client != null) {
			// define events
			try {
				// Subscribes first and sets the connected flag afterwards; the log line shows the
				// flag's value before the change.
				this.client.onConnected = new OnConnected() {
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							public void run() {
								Log.e("", String.format("Connected to: %s", sender.getUrl()));
								subscribeToRealTime();
								Log.e("isConnectedToRealTime: ",Boolean.toString(isConnectedToRealTime));
								isConnectedToRealTime = true;

							}
						});
					}
				};

				this.client.onDisconnected = new OnDisconnected() {
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							public void run() {
								isConnectedToRealTime = false;
								Log.e("", "Disconnected");
							}
						});
					}
				};

				this.client.onSubscribed = new OnSubscribed() {
					public void run(final OrtcClient sender,final String channel) {
						runOnUiThread(new Runnable() {
							public void run() {

								Log.e("", String.format("Subscribed to channel: %s", channel));

							}
						});
					}
				};

				this.client.onUnsubscribed = new OnUnsubscribed() {
					public void run(final OrtcClient sender,final String channel) {

						runOnUiThread(new Runnable() {
							public void run() {
								Log.e("", String.format("Unsubscribed from channel: %s", channel));
							}
						});
					}
				};

				this.client.onException = new OnException() {
					public void run(OrtcClient sender,final Exception ex) {
						runOnUiThread(new Runnable() {
							public void run() {
								Log.e("", String.format("Error: %s", ex.getMessage()));
							}
						});
					}
				};

				this.client.onReconnected = new OnReconnected() {
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							public void run() {
								// A successful reconnect resets the attempt counter.
								reconnectingTries = 0;

								Log.e("", String.format("Reconnected to: %s", sender.getUrl()));
							}
						});
					}
				};

				this.client.onReconnecting = new OnReconnecting() {
					public void run(final OrtcClient sender) {
						runOnUiThread(new Runnable() {
							public void run() {
								reconnectingTries++;

								Log.e("", String.format("Reconnecting %s...",reconnectingTries));
							}
						});
					}
				};

			} catch (Exception e) {

				Log.e("", String.format("ORTC EXCEPTION: %s", e.toString()));
			}
		}
	}

	/**
	 * Subscribes to the data channel and the chat channel. Both handlers parse JSON with Jackson
	 * on the UI thread and log and drop any message that fails to parse or to render.
	 */
	public void subscribeToRealTime() {
		Log.d("", "Subscribing...");


		client.subscribe(getChannelData(), true, new OnMessage() {
			@Override
			public void run(OrtcClient sender, final String channel, final String message) {

				CameraStreamerActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("", String.format("Message on channel %s: %s", channel, message));
						try {
							ObjectMapper mapper = new ObjectMapper();
							LivecamData livecamData = mapper.readValue(message, LivecamData.class);

							// Balance updates only when positive, so a balance of 0 leaves the
							// previous token count on screen; connections update from 0 upwards.
							if(livecamData.getBalance()>0) {
								Log.e("meu BALANCE: ",Integer.toString(livecamData.getBalance()));
								txtTokens.setText(Integer.toString(livecamData.getBalance()));
							}
							if(livecamData.getConnections()>-1) {
								Log.e("Pessoas online: ",Integer.toString(livecamData.getConnections()));
								txtUsuariosOnline.setText(Integer.toString(livecamData.getConnections()));
							}

							// A non-empty name or description produces a notification bubble,
							// though its text is built from the language field and the name only.
							if(!livecamData.getName().isEmpty() || !livecamData.getDescription().isEmpty()) {

								final TextView textView = new TextView(CameraStreamerActivity.this);
								final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParam.setMargins(10, 0, 200, 30);
								textView.setLayoutParams(layoutParam);
								textView.setPadding(15, 15, 15, 15);
								textView.setAlpha(0.9f);
								textView.setGravity(Gravity.CENTER_VERTICAL);
								// The notification tag lets later code tell these bubbles apart
								// from chat bubbles.
								textView.setTag(getText(R.string.mensagem_notification));

								textView.setTextColor(Color.WHITE);

								textView.setTextAppearance(CameraStreamerActivity.this, R.style.Theme_Dratero_strokeText);

							// The bubble goes into whichever container is showing, reduced overlay
							// or full panel.
							if (chatLinearLayoutReduzido.getVisibility() == View.VISIBLE) {
								textView.setText(livecamData.getLang() + livecamData.getName());
								chatLinearLayoutReduzido.addView(textView);
							} else {
								textView.setText(livecamData.getLang() + livecamData.getName());
								chatLinearLayoutFull.addView(textView);
							}

							listTextViewsChat.add(textView);
							txtUltimoChat = textView;
							// Clearing the last sender ensures the next chat message starts a new
							// bubble rather than merging into this notification.
							usuarioUltimoChat = "";

							// In reduced mode only the newest three stay visible: with five
							// entries, index 1 slides out. This path does not trim the list to the
							// chat maximum.
							if(listTextViewsChat.size() > 3 && chatFullRelativeLayout.getVisibility()==View.GONE){
								txtQuartoChat = listTextViewsChat.get(listTextViewsChat.size() - 4);

								removeFourthViewAnimated();
							}
						}

						} catch (Exception e) {
							Log.e("", e.toString());
						}
					}
				});
			}
		});

		client.subscribe(getChannelChatMessage(),true,new OnMessage(){
			@Override
			public void run(OrtcClient sender, final String channel, final String message) {

				CameraStreamerActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						Log.d("", String.format("Message on channel %s: %s", channel, message));
						try {
							ObjectMapper mapper = new ObjectMapper();
							final LivecamMessage mensagem = mapper.readValue(message, LivecamMessage.class);
							Log.e("Chat: ",mensagem.getMessage());
							TextView textViewMensagem;

							// Merges into the previous bubble only when the sender matches the
							// last one, the message carries tokens "0" and the previous bubble is
							// not a token gift. On the first message usuarioUltimoChat is empty,
							// so the check fails before txtUltimoChat is read.
							if(usuarioUltimoChat.equals(mensagem.getLogin()) && mensagem.getTokens().equals("0") &&
									!(txtUltimoChat.getTag()!=null && txtUltimoChat.getTag().equals(getText(R.string.mensagem_com_token)))) {
								// The merged text is rebuilt as plain text, so only the leading
								// login is bolded again: "user1: hi" plus "ok" becomes "user1:
								// hi\nok" with the first five characters bold.
								Spannable txtFinal = new SpannableString(txtUltimoChat.getText() + "\n" + mensagem.getMessage());
								txtFinal.setSpan(new StyleSpan(Typeface.BOLD), 0,mensagem.getLogin().length(), 0);
								// Styling runs first to set background and colour; the merged text
								// set next replaces the text that styling wrote.
								defineEstiloMensagem(mensagem, txtUltimoChat);

								txtUltimoChat.setText(txtFinal);
							}else{
								textViewMensagem = new TextView(CameraStreamerActivity.this);
								defineEstiloMensagem(mensagem, textViewMensagem);
								final LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
								layoutParam.setMargins(10,0,200,30);
								textViewMensagem.setLayoutParams(layoutParam);
								textViewMensagem.setPadding(15,15,15,15);
								textViewMensagem.setGravity(Gravity.CENTER_VERTICAL);

								// Alpha matches the container's look: 0.6 in the overlay and 0.9
								// in the full panel, as fecharChatFull and abreChatFull set it.
								if(chatLinearLayoutReduzido.getVisibility()==View.VISIBLE){
									textViewMensagem.setAlpha(0.6f);
									chatLinearLayoutReduzido.addView(textViewMensagem);
								}else{
									textViewMensagem.setAlpha(0.9f);
									chatLinearLayoutFull.addView(textViewMensagem);
								}
                                listTextViewsChat.add(textViewMensagem);

								//remove a mensagem mais antiga quando o chat atinge o limite (max_num_msg_chat_livecam)
								if(listTextViewsChat.size() > Integer.parseInt(getString(R.string.max_num_msg_chat_livecam))){
									listTextViewsChat.remove(0);

									if (chatFullRelativeLayout.getVisibility() == View.VISIBLE) {
										chatLinearLayoutFull.post(new Runnable() {
											@Override
											public void run() {
												chatLinearLayoutFull.removeViewAt(0);
											}
										});

									} else {
										chatLinearLayoutReduzido.post(new Runnable() {
											@Override
											public void run() {
												chatLinearLayoutReduzido.removeViewAt(0);
											}
										});

									}
								}


								// Only a new bubble becomes the merge target; a merged message
								// keeps the previous target.
								txtUltimoChat = textViewMensagem;

								if(listTextViewsChat.size() > 3 && chatFullRelativeLayout.getVisibility()==View.GONE){
									txtQuartoChat = listTextViewsChat.get(listTextViewsChat.size() - 4);

									removeFourthViewAnimated();
								}
							}

							// Autoscrolls only when the user is already at the bottom; otherwise
							// the new-messages button handed to the scroll view in onCreate is
							// shown.
							if(scrollview.isChatScrollBottomReached()) {
								scrollview.post(new Runnable() {
									@Override
									public void run() {
										scrollview.fullScroll(ScrollView.FOCUS_DOWN);
									}
								});
							}else{
								findViewById(R.id.streaming_novas_msg).setVisibility(View.VISIBLE);
							}

							// Recorded for both new and merged messages, so a run of plain
							// messages from one sender keeps merging.
							usuarioUltimoChat = mensagem.getLogin();
						} catch (Exception e) {
							Log.e("", e.toString());
						}
					}
				});

			}
		});
	}

	private void removeFourthViewAnimated(){
		// O listener guarda a sua view: txtQuartoChat muda se outra mensagem chega durante a animação
		final TextView quartoChat = txtQuartoChat;
		// Starts from full opacity so the fade runs over the whole animation; the view stays in
		// the list and its container and is only hidden.
		quartoChat.setAlpha(1f);
		quartoChat.animate().translationX(-quartoChat.getWidth()).alpha(0f).setListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				super.onAnimationEnd(animation);

				quartoChat.setVisibility(View.GONE);
				// Resetting the offset lets fecharChatFull show this view again in its normal
				// position.
				quartoChat.setTranslationX(0f);
			}
		});
	}

	/**
	 * Chooses the look by substring checks on the CSS class, so several markers can combine. For a
	 * "presented" class with login "user1" and tokens "5" the text is "user1 <gift word> 5 Tokens"
	 * plus an optional message line, bold on "user1" and from "5" to the end. Later checks can
	 * override earlier ones: "exhibitionist" replaces background and colour, and of the medals
	 * only the first match among gold, silver and bronze is shown. A null or empty class gives a
	 * plain bubble in dark gray.
	 */
	private void defineEstiloMensagem(LivecamMessage mensagem, TextView textViewMensagem){
		if(mensagem.getCssClass()!=null && !mensagem.getCssClass().isEmpty()){

			if(mensagem.getCssClass().contains("presented")){
				textViewMensagem.setBackgroundResource(R.drawable.rect_token);

				String txtConcatenado = mensagem.getLogin() + " " + getString(R.string.presenteou) + " ";
				StringBuilder msgComTokens = new StringBuilder(txtConcatenado + mensagem.getTokens() + " Tokens");

				if(!mensagem.getMessage().isEmpty())
					msgComTokens.append("\n" + mensagem.getMessage());

				Spannable txtFinal = new SpannableString(msgComTokens);
				txtFinal.setSpan(new StyleSpan(Typeface.BOLD), 0,mensagem.getLogin().length(), 0);
				txtFinal.setSpan(new StyleSpan(Typeface.BOLD), txtConcatenado.length() , msgComTokens.length(), 0);

				textViewMensagem.setText(txtFinal);

				textViewMensagem.setTextColor(Color.WHITE);

				// This tag keeps later messages from being merged into a gift bubble.
				textViewMensagem.setTag(getText(R.string.mensagem_com_token));
			}else{
				textViewMensagem.setBackgroundResource(R.drawable.rect_chat);
				String txtConcatenado = mensagem.getLogin() + ": " + mensagem.getMessage();
				Spannable txtFinal = new SpannableString(txtConcatenado);
				txtFinal.setSpan(new StyleSpan(Typeface.BOLD), 0,mensagem.getLogin().length(), 0);
				textViewMensagem.setText(txtFinal);

				textViewMensagem.setTextColor(Color.BLACK);
			}

			if(mensagem.getCssClass().contains("exhibitionist")){
				textViewMensagem.setBackgroundResource(R.drawable.rect_exhibitionist);
				textViewMensagem.setTextColor(Color.WHITE);
			}

			if(mensagem.getCssClass().contains("gold")){
				textViewMensagem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.gold, 0, 0, 0);
				textViewMensagem.setCompoundDrawablePadding(10);
			}else if(mensagem.getCssClass().contains("silver")){
				textViewMensagem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.silver, 0, 0, 0);
				textViewMensagem.setCompoundDrawablePadding(10);
			}else if(mensagem.getCssClass().contains("bronze")){
				textViewMensagem.setCompoundDrawablesWithIntrinsicBounds(R.drawable.bronze, 0, 0, 0);
				textViewMensagem.setCompoundDrawablePadding(10);
			}

		}else{
			textViewMensagem.setBackgroundResource(R.drawable.rect_chat);
			String txtConcatenado = mensagem.getLogin() + ": " + mensagem.getMessage();
			Spannable txtFinal = new SpannableString(txtConcatenado);
			txtFinal.setSpan(new StyleSpan(Typeface.BOLD), 0,mensagem.getLogin().length(), 0);
			textViewMensagem.setText(txtFinal);

			textViewMensagem.setTextColor(getResources().getColor(R.color.cinza_escuro));
		}
	}

	/**
	 * Unsubscribes from the data channel only, and only while connected.
	 */
	private void unsubscribeToRealTime() {
		if (isConnectedToRealTime) {
			Log.d("", "Unsubscribing...");
			client.unsubscribe(getChannelData());
		}

	}

	/**
	 * Sends the default text resource to the data channel; needs a created client.
	 */
	public void sendClickEventHandler(View view) {


		Log.d("", String.format("Sending %s to %s...", message, getChannelData()));

		client.send(getChannelData(), message);
	}


	/**
	 * Runs off the UI thread, from ConexaoRealTimeTask and from the periodic job. It grants read
	 * and write on "liveroom:*", then retries saving the authentication with no pause until it
	 * succeeds or ten attempts fail, refusals and exceptions counting alike. With three refusals
	 * then a success it authenticates; with ten failures it returns false. Afterwards it connects
	 * only if not connected yet, so periodic runs just refresh the authentication and return true.
	 */
	protected Boolean autenticarConectarRealTime(){
		Integer contAuthRealTime = 0;
		HashMap<String, LinkedList<ChannelPermissions>> permissions = new HashMap<>();
		LinkedList<ChannelPermissions> linkedListPermissions = new LinkedList<ChannelPermissions>();
		linkedListPermissions.add(ChannelPermissions.Write);
		linkedListPermissions.add(ChannelPermissions.Read);
		permissions.put("liveroom:*",linkedListPermissions);
		boolean authenticated = false;
		boolean needsAuthentication = true;

		// Authentication is skipped only when the caller asked for none and the test resource is
		// "false".
		if (!defaultNeedsAuthentication && getString(R.string.teste_autenticacao_realtime).equals("false")) {
			authenticated = true;
		} else {
			authenticated = false;
		}

		// recusas e excecoes contam para o limite de tentativas
		while(!authenticated && needsAuthentication) {
			try {
				Log.e("", "Authenticating..." + contAuthRealTime);
				if (Ortc.saveAuthentication(server, isCluster,
						authToken, false,
						appKey, 180000,
						privateKey, permissions)) {

					Log.e("", "Authentication successful");
					authenticated = true;
					contAuthRealTime = 0;
				} else {
					Log.e("", "Unable to authenticate");
					authenticated = false;
					contAuthRealTime++;
					if (contAuthRealTime >= 10) {
						needsAuthentication = false;
					}
				}
			} catch (Exception exc) {
				Log.e("Excep. na autenticação:",exc.toString());
				contAuthRealTime++;
				if (contAuthRealTime >= 10) {
					needsAuthentication = false;
				}
			}
		}

		if (authenticated) {
			if(!isConnectedToRealTime) {
				if (isCluster) {
					client.setClusterUrl(server);
				} else {
					client.setUrl(server);
				}

				client.setConnectionMetadata(connectionMetadata);

				Log.e("", "Connecting...");

				try {
					// A failed connect returns false, so no periodic reauthentication is
					// scheduled.
					client.connect(appKey, authToken);
				} catch (Exception exc) {
					Log.e("Excep. na conexão:",exc.toString());
					return false;
				}
			}

			return true;
		}else {

			return authenticated;
		}

	}

	/**
	 * Uses the channel id field only when it holds text, otherwise keeps liveroomid as set; the
	 * field is hidden in onCreate but its content is still read. Without internet only a toast is
	 * shown.
	 */
	public void connectToRealTime(boolean needsAuthentication){


		if(!((EditText) findViewById(R.id.canalID)).getText().toString().isEmpty()) {
			liveroomid = ((EditText) findViewById(R.id.canalID)).getText().toString();
		}

		defaultNeedsAuthentication = needsAuthentication;
		if(InternetUtils.isOnline(this)) {
			new ConexaoRealTimeTask().execute(null, null, null);
		}else {
			Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Unsubscribes and disconnects only while connected; the disconnected flag is cleared later by
	 * onDisconnected.
	 */
	public void disconnectRealTime(){

		Log.e("Desconectando da RT:",Boolean.toString(isConnectedToRealTime));
		if (isConnectedToRealTime) {
			Log.d("", "Disconnecting...");
			unsubscribeToRealTime();
			client.disconnect();
		}
	}

	/**
	 * Authenticates and connects off the UI thread; on success, when authentication is required or
	 * the test resource is "true", it schedules reauthentication at a fixed rate in minutes from a
	 * resource. The initial delay is 0, so the first scheduled run repeats the authentication just
	 * done. Each run makes a new executor that pararRealtime shuts down.
	 */
	private class ConexaoRealTimeTask extends AsyncTask<Void, Void, Boolean> {


		@Override
		protected Boolean doInBackground(Void... params) {
			return autenticarConectarRealTime();
		}

		@Override
		protected void onPostExecute(Boolean result) {

			super.onPostExecute(result);


			if(result) {
				if(CameraStreamerActivity.this.defaultNeedsAuthentication || getString(R.string.teste_autenticacao_realtime).equals("true")){
					CameraStreamerActivity.this.executorAutenticacaoRealTime = Executors.newSingleThreadScheduledExecutor();
					CameraStreamerActivity.this.scheduledAutenticacaoRealTime = executorAutenticacaoRealTime.scheduleAtFixedRate(new Runnable() {
						@Override
						public void run() {
							autenticarConectarRealTime();
						}
					},0, Integer.parseInt(getString(R.string.intervalo_autenticacao_realtime)), TimeUnit.MINUTES);
				}
			}

		}

	}

	/**
	 * Orientation is requested before super.onCreate, and requestWindowFeature must come before
	 * setContentView. The media pipeline is built in dependency order: camera and factory first,
	 * effects filled before the capture attaches allEffects, and the preview last because it needs
	 * both capture and camera. View lookups follow the realtime setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		Intent lIntent = getIntent();
		this.camera_type = lIntent.getIntExtra("CAMERA_TYPE",Camera.CameraInfo.CAMERA_FACING_BACK);
		// Reset here and then overwritten from the MUTE extra in carregarDadosTela.
		muteAudioEffect.setMute(false);
		this.tipoTransmissao = new TipoTransmissao("DRATERO");
		mConnectionDetector.setActivity(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.inde_camera_streamer_activity);
		Button btnConfiguracoes = new Button(this);
		btnConfiguracoes.setText(R.string.rtsp_configuracoes);
		// The settings button goes first in the configuration bar.
		btnConfiguracoes.setOnClickListener(this::onSettings);
		((LinearLayout) findViewById(R.id.streamer_config)).addView(btnConfiguracoes, 0);
		// O layout é o mesmo da tela WebRTC: aqui o preview é o GLSurfaceView de createPreview
		findViewById(R.id.camera_view_renderer).setVisibility(View.GONE);

		camera = createCamera();
		factory = new AndroidMediaObjectFactory(this.getApplicationContext());

		setStreamingParams();

		configureEffects(factory);

		createCapturePipeline();

		createPreview();

		carregarDadosTela(lIntent);

		initRealTimeParameters();

		initRealTime();

		txtTokens = (TextView)findViewById(R.id.streaming_txt_tokens);
		txtUsuariosOnline = (TextView)findViewById(R.id.streaming_txt_usuarios_online);
		chatLinearLayoutReduzido = (LinearLayout)findViewById(R.id.streaming_layoyt_chat);
		chatLinearLayoutFull = (LinearLayout)findViewById(R.id.streaming_lista_chat_full);
		chatFullRelativeLayout = (RelativeLayout)findViewById(R.id.streaming_layout_chat_full);
		scrollview = (ChatRealTimeScrollView)findViewById(R.id.streaming_chat_scroll);
		Button btnNovasMensagens = (Button)findViewById(R.id.streaming_novas_msg);
		btnNovasMensagens.setBackgroundColor(getResources().getColor(R.color.vermelho_highlight));
		scrollview.setNovasMensagensButton(btnNovasMensagens);

		// Hidden, but connectToRealTime still reads its text.
		findViewById(R.id.canalID).setVisibility(View.GONE);

	}

	/**
	 * Camera id passed to Camera.open; swapped by changeCamera and carried across restarts in the
	 * CAMERA_TYPE extra.
	 */
	private int camera_type = Camera.CameraInfo.CAMERA_FACING_BACK;

	private GLSurfaceView surfaceView;
	private IPreview preview;

	/**
	 * Composite effect handed to the capture and the preview. Setup calls (start, resolution, fill
	 * mode, angle) go to every effect in the list, but each frame is rendered only by the effect
	 * at activeEffectId.
	 */
	class AllEffects implements IVideoEffect {

		static final int window = 10;

		/**
		 * The segment stays at (0, 0); setSegment leaves it as is.
		 */
		private FileSegment segment = new FileSegment(0, 0);
		private ArrayList<IVideoEffect> videoEffects = new ArrayList<IVideoEffect>();
		/**
		 * Index into videoEffects in configureEffects order: 0 plain, 1 gray scale, 2 sepia, 3
		 * inverse. A value outside the list makes applyEffect and getAngle throw
		 * IndexOutOfBoundsException.
		 */
		private int activeEffectId;

		private long lastFrameTime;
		private long nsPerFrame = 1;

		/**
		 * Last frame intervals in nanoseconds, at most window entries; the first interval is
		 * measured from lastFrameTime 0 and is therefore very large.
		 */
		ArrayList<Long> frameIntervals = new ArrayList<Long>();

		private TextureRenderer.FillMode fillMode = TextureRenderer.FillMode.PreserveAspectFit;

		@Override
		public FileSegment getSegment() {
			return segment;
		}

		@Override
		public void setSegment(FileSegment segment) {

		}

		@Override
		public void start() {
			for (IVideoEffect effect : videoEffects)
				effect.start();
		}

		@Override
		public void applyEffect(int inTextureID, long timeUs, float[] texTransform) {

			long currentTime = System.nanoTime();
			nsPerFrame = currentTime - lastFrameTime;
			lastFrameTime = currentTime;

			frameIntervals.add(nsPerFrame);
			// With a window of 10, the eleventh frame drops the oldest interval.
			if (frameIntervals.size() > window)
				frameIntervals.remove(0);

			IVideoEffect activeVideoEffect = videoEffects.get(activeEffectId);
			activeVideoEffect.applyEffect(inTextureID, timeUs, texTransform);
		}

		@Override
		public void setInputResolution(Resolution resolution) {

			for (IVideoEffect effect : videoEffects)
				effect.setInputResolution(resolution);
		}

		@Override
		public void setFillMode(TextureRenderer.FillMode fillMode) {
			this.fillMode = fillMode;
			for (IVideoEffect effect : videoEffects)
				effect.setFillMode(fillMode);
		}

		@Override
		public void setAngle(int angle) {
			for (IVideoEffect effect : videoEffects)
				effect.setAngle(angle);
		}

		@Override
		public TextureRenderer.FillMode getFillMode() {
			return fillMode;
		}

		@Override
		public int getAngle() {
			// The angle is read from the active effect alone.
			return videoEffects.get(activeEffectId).getAngle();
		}

		public void setActiveEffectId(int activeEffectId) {
			this.activeEffectId = activeEffectId;
		}

		public int getActiveEffectId() {
			return activeEffectId;
		}

		public ArrayList<IVideoEffect> getVideoEffects() {
			return videoEffects;
		}
	}



	Camera camera = null;

	CameraCapture capture = null;

	StreamingParameters parameters;

	/**
	 * Created once and refilled by configureEffects, so capture and preview keep the same object
	 * across effect resets.
	 */
	AllEffects allEffects = new AllEffects();

	private VideoFormatAndroid videoFormat;
	private AudioFormatAndroid audioFormat;

	/**
	 * Created with the field, so onCreate can set it before any pipeline exists;
	 * createCapturePipeline attaches it to the capture.
	 */
	private MuteAudioEffect muteAudioEffect = new MuteAudioEffect();
	/**
	 * True after capture.start succeeds; cleared on stop, done, error and in stopStreaming.
	 */
	private boolean inProgress = false;
	/**
	 * True while the pipeline built in onCreate or onResume is live; onPause tears it down and
	 * clears it.
	 */
	private boolean isActive = false;

	private boolean isFlashON = false;
	private boolean isMuteON = false;

	private AndroidMediaObjectFactory factory;

	/**
	 * Registered in onResume with the connectivity-change filter, unregistered in onPause, and
	 * given this activity in onCreate.
	 */
	protected final ConnectionDetector mConnectionDetector = new ConnectionDetector();
	protected final IntentFilter mIntentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);


	/**
	 * Capture callbacks. Done, stop and error post their work to the UI thread and clear
	 * inProgress there; done and error also call onStreamingDone, and error shows the exception
	 * message, or its toString when the message is null. Exceptions from posting are swallowed.
	 */
	public IProgressListener progressListener = new IProgressListener() {

		public void onMediaStart() { }

		public void onMediaProgress(float progress) { }

		@Override
		public void onMediaDone() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						inProgress = false;
						onStreamingDone();
					}
				});
			} catch (Exception ex) { }
		}

		@Override
		public void onMediaPause() { }

		@Override
		public void onMediaStop() {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						inProgress = false;
					}
				});
			} catch (Exception ex) { }
		}

		@Override
		public void onError(final Exception exception) {
			try {
				runOnUiThread(new Runnable() {
					public void run() {
						inProgress = false;
						onStreamingDone();
						final String message = exception.getMessage() != null ? exception.getMessage() : exception.toString();

						showMessageBox("Capturing failed\n" + message, null);
					}
				});
			} catch (Exception ex) { }
		}
	};

	/**
	 * Sets the camera button title and restores mute from the MUTE extra, default false, which
	 * recarregarTelaStreaming fills before restarting.
	 */
	public void carregarDadosTela(Intent lIntent){
		verificaTituloBtCamera();

		isMuteON = lIntent.getBooleanExtra("MUTE",false);
		muteAudioEffect.setMute(isMuteON);
		configMuteButton();
	}


	/**
	 * Verifica se o título do botao de mudar camera deve ser frontal ou traseira
	 */
	public void verificaTituloBtCamera(){
		if(camera_type == Camera.CameraInfo.CAMERA_FACING_BACK){
			((Button)findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_traseira);
		}else{
			((Button)findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_frontal);
		}
	}


	/**
	 * Connection flag accessors; the realtime handlers keep the flag themselves.
	 */
	public boolean isConnectedToRealTime() {
		return isConnectedToRealTime;
	}

	public void setIsConnectedToRealTime(boolean realTime){
		isConnectedToRealTime = realTime;
	}

	/**
	 * Marks a task as running so onStreaming refuses input until the dialog is dismissed.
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
	 * Host, port and application come from resources and the stream name is the logged-in
	 * username; onResume refreshes the name. Only video is published. A port resource that is not
	 * an integer throws NumberFormatException.
	 */
	private void setStreamingParams() {
		LoginUtils loginUtils = new LoginUtils(this);
		this.parameters = new StreamingParameters();

		this.parameters.Host = getString(R.string.streaming_server_default_ip);
		this.parameters.Port = Integer.parseInt(getString(R.string.streaming_server_default_port));
		this.parameters.ApplicationName = getString(R.string.STREAMING_APLICATION);
		this.parameters.StreamName = loginUtils.getUsername();
		this.parameters.isToPublishAudio = false;
		this.parameters.isToPublishVideo = true;
	}

    /**
     * Clears and refills the effect list in a fixed order that defines the effect ids. Index 0 is
     * an anonymous subclass of VideoEffect with no overrides. Called again after each stop to give
     * the preview fresh effect objects.
     */
    private void configureEffects(AndroidMediaObjectFactory factory){
        ArrayList<IVideoEffect> effects = allEffects.getVideoEffects();

        if (effects != null)
            effects.clear();

        allEffects.getVideoEffects().add(new VideoEffect(0, factory.getEglUtil()){});
        allEffects.getVideoEffects().add(new GrayScaleEffect(0, factory.getEglUtil()));
        allEffects.getVideoEffects().add(new SepiaEffect(0, factory.getEglUtil()));
        allEffects.getVideoEffects().add(new InverseEffect(0, factory.getEglUtil()));
    }

	/**
	 * Cancels the reauthentication job and shuts its executor down before disconnecting; once the
	 * future is null, later calls only attempt the disconnect.
	 */
	private void pararRealtime(){

		if(scheduledAutenticacaoRealTime!=null){

			scheduledAutenticacaoRealTime.cancel(true);
			scheduledAutenticacaoRealTime = null;
			executorAutenticacaoRealTime.shutdownNow();
		}

		disconnectRealTime();
	}


	/**
	 * Unregisters the receiver and stops realtime, then, if the pipeline is live, stops streaming
	 * (sending the stop request only while the room is online), saves the effect id and releases
	 * preview, camera and capture in that order so the preview stops before its camera is
	 * released.
	 */
	@Override
	protected void onPause() {
		unregisterReceiver(this.mConnectionDetector);

		pararRealtime();

		if (isActive) {
			stopStreaming(isLivecamOnline());
			if (camera != null) {
				saveSettings();

				destroyPreview();
				destroyCamera();
				destroyCapturePipeline();
			}
			isActive = false;
		}

		super.onPause();
	}

	/**
	 * Registers the receiver and refreshes the stream name. After onCreate the camera already
	 * exists, so the first resume only marks the pipeline live; after onPause the camera is null
	 * and everything is rebuilt. restoreSettings then needs the preview in place.
	 */
	@Override
	protected void onResume() {
		LoginUtils loginUtils = new LoginUtils(this);
		registerReceiver(this.mConnectionDetector, this.mIntentFilter);

		parameters.StreamName = loginUtils.getUsername();
		if (!isActive) {
			if (camera == null) {
				camera = createCamera();
				factory = new AndroidMediaObjectFactory(getApplicationContext());
				createCapturePipeline();
				configureEffects(factory);
				createPreview();
			}
			isActive = true;
		}
		restoreSettings();

		super.onResume();
	}

	private void saveSettings() {
		activeEffectId = allEffects.getActiveEffectId();
	}

	private void restoreSettings() {
		allEffects.setActiveEffectId(activeEffectId);
		// Handing allEffects back to the preview makes the restored index take effect there.
		preview.setActiveEffect(allEffects);
	}

	/**
	 * The capture reports through progressListener and holds allEffects and the mute effect for
	 * its whole lifetime.
	 */
	private void createCapturePipeline() {
		this.capture = new CameraCapture(factory, progressListener);

		if(this.allEffects != null){
			this.capture.addVideoEffect(this.allEffects);
		}

		if(this.muteAudioEffect != null){
			this.capture.addAudioEffect(this.muteAudioEffect);
		}
	}

	private void destroyCapturePipeline() {
		this.capture = null;
	}

	/**
	 * Requests an OpenGL ES 2.0 context, lets the capture attach the camera preview to the
	 * surface, and inserts it at index 0 so the controls in streamer_layout draw above it.
	 */
	private void createPreview() {
		// Create surface to render the camera stream using OpenGL ES 2.0
		surfaceView = new GLSurfaceView(getApplicationContext());

		surfaceView.setEGLContextClientVersion(2);
		preview = capture.createPreview(surfaceView, camera);
		((RelativeLayout) findViewById(R.id.streamer_layout)).addView(surfaceView, 0);
	}

	/**
	 * Stops the preview before removing its surface; must run before destroyCamera, as onPause
	 * orders it.
	 */
	private void destroyPreview() {
		preview.stop();
		preview = null;

		RelativeLayout lLayout = (RelativeLayout) findViewById(R.id.streamer_layout);
		lLayout.removeView(surfaceView);
		surfaceView = null;
	}

	/**
	 * Returns the current parameters field, which onStreamingParamsChanged can replace.
	 */
	private StreamingParameters prepareStreamingParams() {
		return parameters;
	}

	/**
	 * H.264 video at the resource resolution, with bit rate and frame rate picked from the current
	 * connection and an I-frame interval from a resource; AAC audio at 44100 Hz mono.
	 */
	private void configureMediaStreamFormat() {
		videoFormat = new VideoFormatAndroid("video/avc", Integer.parseInt(getResources().getText(R.string.resolutionwidth).toString()),Integer.parseInt(getResources().getText(R.string.resolutionheight).toString()));
		videoFormat.setVideoBitRateInKBytes(InternetUtils.getActualBitRateConnection(this));
		videoFormat.setVideoFrameRate(InternetUtils.getActualFrameRateConnection(this));
		videoFormat.setVideoIFrameInterval(Integer.parseInt(getResources().getText(R.string.video_frame_interval).toString()));

		audioFormat = new AudioFormatAndroid("audio/mp4a-latm", 44100, 1);
	}

	/**
	 * Opens the camera with id camera_type and picks the preview size of greatest width, keeping
	 * the first on ties: from 640x480, 1920x1080 and 1280x720 it picks 1920x1080. Also sets the
	 * recording hint and the frame-rate range from CameraUtils.
	 */
	@SuppressWarnings("deprecation")
	private Camera createCamera() {
		Camera cam =  Camera.open(camera_type);

		List<Camera.Size> previewSizes = cam.getParameters().getSupportedPreviewSizes();
		Camera.Size previewSize = previewSizes.get(0);

		for (Camera.Size size : previewSizes) {
			if (previewSize.width < size.width)
				previewSize = size;
		}

		Camera.Parameters parameters = cam.getParameters();
		parameters.setPreviewSize(previewSize.width, previewSize.height);
		parameters.setRecordingHint(true);

		CameraUtils cameraUtils = new CameraUtils(parameters).invoke();
		parameters.setPreviewFpsRange(cameraUtils.getMaxFps0(), cameraUtils.getMaxFps1());

		cam.setParameters(parameters);

		return cam;
	}

	/**
	 * Releases the camera so it can be opened again by the rebuilt pipeline or another app.
	 */
	private void destroyCamera() {
		camera.release();
		camera = null;
	}

	/**
	 * Needs internet. Requests the room start only while not yet online, shows the streaming
	 * controls, sets formats and the RTSP target, then starts the capture. Any exception stops
	 * streaming with a stop request and marks the room offline.
	 */
	public void startStreaming() {
		try {

			if (InternetUtils.isOnline(this)) {

				if(!isLivecamOnline()) {
					new IniciarTransmissaoLiveCamTask(getApplicationContext(), this).execute(null, null, null);
				}

				updateUI(true);
				configureMediaStreamFormat();
				this.capture.setTargetVideoFormat(videoFormat);
				this.capture.setTargetAudioFormat(audioFormat);
				this.capture.setTargetConnection(prepareStreamingParams());
				captureStart();
			} else {
				Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
			}
		}catch (Exception e) {
			e.printStackTrace();
			Log.e("CameraSteamerActivity", "Ocorreu um erro no startStreaming, ERRO: " + e.getMessage());
			stopStreaming(true);
			setLivecamOnline(false);
		}

	}

	/**
	 * inProgress becomes true only after capture.start returns; a failure stops streaming and
	 * marks the room offline.
	 */
	private void captureStart(){
		try {
			configureMediaStreamFormat();
			capture.start();
			inProgress = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("captureStart", "Ocorreu um erro no captureStart, ERRO: " + e.getCause() + " " + e.getLocalizedMessage());
			stopStreaming(true);
			setLivecamOnline(false);
		}
	}

	/**
	 * With sendDestruction and an online room it sends the stop request, or without internet
	 * resets the controls and shows a toast. Realtime is always stopped. A running capture is
	 * stopped and the effects rebuilt and handed back to the preview; the active index is kept.
	 * inProgress ends false in every case.
	 */
	public void stopStreaming(boolean sendDestruction) {

		if (sendDestruction && isLivecamOnline) {
			if (InternetUtils.isOnline(this)) {
				new PararTransmissaoLiveCamTask(getApplicationContext(), this).execute(null, null, null);
			} else {
				updateUI(false);
				Toast.makeText(this, getString(R.string.sem_internet), Toast.LENGTH_LONG).show();
			}
		}

		pararRealtime();
		if (inProgress && capture != null) {
			capture.stop();
			configureEffects(factory);
			preview.setActiveEffect(allEffects);
		}
		inProgress = false;
	}

	public void onStreamingDone() {
		Log.d("onStreamingDone()", "Chamada do método!");
	}

	/**
	 * true shows the streaming controls and hides the settings bar; false does the reverse and
	 * also closes the full chat panel.
	 */
	public void updateUI(boolean inProgress){
		Log.d("updateUI","Chamada do método! Param inProgress: "+inProgress);
		View lRightBar = findViewById(R.id.video_rightBar);
		View lRightBarRedonda = findViewById(R.id.video_roundImgRightBar);
		View lParar = findViewById(R.id.video_btnStopRecord);
		View lConfigButton = findViewById(R.id.streamer_config);
		View lRealTimeLayout = findViewById(R.id.streaming_layout_realtime);
		if(!inProgress){
			lRightBar.setVisibility(View.GONE);
			lRightBarRedonda.setVisibility(View.GONE);
			lParar.setVisibility(View.GONE);
			lRealTimeLayout.setVisibility(View.GONE);
			this.chatFullRelativeLayout.setVisibility(View.GONE);
			lConfigButton.setVisibility(View.VISIBLE);
		}else{
			lRightBar.setVisibility(View.VISIBLE);
			lRightBarRedonda.setVisibility(View.VISIBLE);
			lParar.setVisibility(View.VISIBLE);
			lRealTimeLayout.setVisibility(View.VISIBLE);
			lConfigButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Toggles between the back (0) and front (1) camera ids and wraps ids past the device count:
	 * on a device with one camera, 1 becomes 0. With a camera open, the screen is restarted to
	 * reopen it.
	 */
	public void changeCamera(View pView) {
		if(camera_type == Camera.CameraInfo.CAMERA_FACING_BACK){
			camera_type = Camera.CameraInfo.CAMERA_FACING_FRONT;
			((Button)findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_frontal);
		}else{
			camera_type = Camera.CameraInfo.CAMERA_FACING_BACK;
			((Button)findViewById(R.id.streaming_config_camera)).setText(R.string.streaming_camera_traseira);
		}
		if (camera_type >= Camera.getNumberOfCameras())
			camera_type -= Camera.getNumberOfCameras();
		if (camera != null) {
			recarregarTelaStreaming();

		}
	}

	/**
	 * Reuses the launching intent with the new camera id, transmission type and mute state, then
	 * finishes and restarts this activity with transitions disabled; the new instance reads these
	 * extras in onCreate.
	 */
	public void recarregarTelaStreaming(){
		Intent intent = getIntent();
		intent.putExtra("CAMERA_TYPE",camera_type);
		intent.putExtra("TIPO_TRANSMISSAO",tipoTransmissao);
		intent.putExtra("MUTE",isMuteON);
		overridePendingTransition(0, 0);
		finish();
		overridePendingTransition(0, 0);
		startActivity(intent);
	}

	/**
	 * The popup edits a copy of the settings and reports back through onStreamingParamsChanged.
	 */
	public void onSettings(View pView){

		StreamingSettingsPopup popup = new StreamingSettingsPopup(this);
		popup.setEventListener(this);
		popup.setSettings(parameters);
		popup.show(pView, false);
	}

	public void setFlashMode(View pView) {
		if(isFlashON){
			turnLightOff();
		}else{
			turnLightOn();
		}
	}

	/**
	 * Mic icon and configuration button follow isMuteON; the drawable padding is 35 dp when muted
	 * and 50 dp when not.
	 */
	private void configMuteButton(){
		ImageView btnMute = (ImageView)findViewById(R.id.video_btnMute);
		Button btnConfigMic = (Button)findViewById(R.id.streaming_config_btMic);

		if(isMuteON){
			btnMute.setImageResource(R.drawable.ic_mic_off);
			btnConfigMic.setText(R.string.streaming_microfone_desligado);
			btnConfigMic.setCompoundDrawablePadding(AppUtils.getPixelFromDP(35, this));
			btnConfigMic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic_off,0,0,0);
		}else{
			btnMute.setImageResource(R.drawable.ic_mic);
			btnConfigMic.setText(R.string.streaming_microfone_ligado);
			btnConfigMic.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_mic,0,0,0);
			btnConfigMic.setCompoundDrawablePadding(AppUtils.getPixelFromDP(50, this));
		}
	}

	/**
	 * Flips mute on the audio effect, so a running capture picks up the change without a restart.
	 */
	public void onMutePressed(View pView) {
		isMuteON = !isMuteON;
		muteAudioEffect.setMute(isMuteON);
		configMuteButton();
	}

	/**
	 * Clears the flag and resets the icon first, then sets the camera to flash off only when the
	 * current mode is not off and off is supported; returns early without a camera, parameters or
	 * flash modes.
	 */
	@SuppressLint("NewApi")
	private void turnLightOff() {
		if (isFlashON) {
			isFlashON = false;
			ImageView lFlash = (ImageView) findViewById(R.id.video_btnFlash);
			lFlash.setImageResource(R.drawable.ic_flashlight);
			Camera.Parameters lParams;
			if(camera == null){
				return;
			}

			lParams = camera.getParameters();
			if(lParams == null){
				return;
			}

			List<String> lFlashModes = lParams.getSupportedFlashModes();
			String lFlashMode = lParams.getFlashMode();

			// Check if camera flash mode is at least compatible
			if (lFlashModes == null) {
				return;
			}
			else {
				Log.i("Flashlight", "Flash mode: " + lFlashMode);
				Log.i("Flashlight", "Flash modes: " + lFlashModes);

				if (!Camera.Parameters.FLASH_MODE_OFF.equals(lFlashMode)) {
					// Turn off the flash
					if (lFlashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
						lParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
						camera.setParameters(lParams);
					} else {
						Log.e("FlashLight", "Flashlight OFF não suportado");
					}
				}
			}
		}

	}

	/**
	 * Without a camera only a toast is shown. Otherwise the flag and icon are set first, and torch
	 * mode is applied only when it is not current and is supported; any exception resets flag and
	 * icon and reports flash as unsupported.
	 */
	@SuppressLint("NewApi")
	private void turnLightOn() {
		ImageView lFlash = (ImageView) findViewById(R.id.video_btnFlash);
		try {
			if (camera == null) {
				Toast.makeText(this, getResources().getText(R.string.camera_nao_encontrada), Toast.LENGTH_LONG).show();
				return;
			}
			isFlashON = true;
			lFlash.setImageResource(R.drawable.ic_flashlight_off);
			Camera.Parameters lParams = camera.getParameters();

			if (lParams == null) {
				return;
			}
			List<String> lFlashModes = lParams.getSupportedFlashModes();
			// Check if camera flash is at least compatible
			if (lFlashModes == null) {
				return;
			} else {
				String lFlashMode = lParams.getFlashMode();
				Log.i("FlashLight", "Flash mode: " + lFlashMode);
				Log.i("FlashLight", "Flash modes: " + lFlashModes);
				if (!Camera.Parameters.FLASH_MODE_TORCH.equals(lFlashMode)) {
					// Turn on the flash
					if (lFlashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
						lParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
						camera.setParameters(lParams);
					} else {
						Toast.makeText(this, "Flash mode (torch) not supported", Toast.LENGTH_LONG).show();
						Log.e("FlashLight", "FLASH_MODE_TORCH não suportado");
					}
				}
			}
		}catch (Exception e){//em caso de erro, informa ao usuário que o flash não é suportado
			e.printStackTrace();
			isFlashON = false;
			lFlash.setImageResource(R.drawable.ic_flashlight);
			Toast.makeText(this,getText(R.string.flash_nao_suportado),Toast.LENGTH_LONG).show();
		}
	}


	/**
	 * Stops a running stream with a stop request, then opens the home screen in a fresh task,
	 * clearing this one.
	 */
	public void startHome(){
		if(inProgress){
			stopStreaming(true);
		}
		Intent intent = new Intent(this,HomeActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		CameraStreamerActivity.this.startActivity(intent);

	}

	/**
	 * Ignored with a toast while a task runs. Without an access token it opens login; otherwise it
	 * starts streaming when idle and stops it when running.
	 */
	public void onStreaming(View view){

		LoginUtils loginUtils = new LoginUtils(this);
		if(!isTaskRunning) {
			if (!loginUtils.containsToken(LoginUtils.TypeToken.ACCESS_TOKEN)) {
				Intent intent = new Intent(CameraStreamerActivity.this, DrateroLoginActivity.class);
				intent.putExtra("active", true);
				startActivity(intent);
			} else if (!inProgress) {

				startStreaming();
			} else {
				stopStreaming(true);
			}
		}else{
			Toast.makeText(this,getString(R.string.task_em_andamento),Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stops only a running stream, sending the stop request.
	 */
	public void pararStreaming(View view){
		Log.d("pararStreaming ","Parando o streaming! inProgress: "+inProgress);
		if(inProgress) {

			stopStreaming(true);
		}



	}

	public void onMicrophoneConfigPressed(View view) {
		onMutePressed(view);
	}

	/**
	 * Replaces the parameters object; the next startStreaming uses it as the target connection.
	 */
	@Override
	public void onStreamingParamsChanged(StreamingParameters streamingParameters) {
		this.parameters = streamingParameters;
	}

	/**
	 * Opens login with an informational message resource.
	 */
	public void direcionarTelaLogin(){
		Log.d("##### ApiUtils ","Direcionando para a tela de login, pois o refresh token não retorne o token!");
		Intent intent = new Intent(this, DrateroLoginActivity.class);
		intent.putExtra("active", true);
		intent.putExtra("mensagem_informativa", getText(R.string.efetuar_login));
		startActivity(intent);
	}

	/**
	 * Builds "DefaultChannel:liveroomid:DataChannel" from resources; with liveroomid 42 the middle
	 * segment is 42.
	 */
	public String getChannelData() {
		return getString(R.string.DefaultChannel) + ":"
				+ liveroomid + ":" + getString(R.string.DataChannel);
	}

	/**
	 * Same pattern as getChannelData with the chat message suffix, so both channels share a room.
	 */
	public String getChannelChatMessage() {
		return getString(R.string.DefaultChannel) + ":"
				+ liveroomid + ":" + getString(R.string.ChatMessageChannel);
	}

}
