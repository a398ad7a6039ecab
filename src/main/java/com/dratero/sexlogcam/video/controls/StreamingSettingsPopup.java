/*
 * Edits the RTSP server, port, application and stream name in a focusable popup. setSettings fills
 * the fields and keeps the current parameters, and setEventListener sets the receiver. Both are
 * needed before OK is pressed, since salvar copies the audio and video flags from the kept
 * parameters and calls the listener. salvar rejects a port outside 1..65535 with an error on the
 * field and leaves the popup open; otherwise it hands a new StreamingParameters to the listener
 * and closes.
 */
package com.dratero.sexlogcam.video.controls;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.dratero.sexlogcam.R;
import com.intel.inde.mp.StreamingParameters;

/**
 * Popup da tela RTSP que edita servidor, porta, aplicacao e nome do stream e entrega os novos parametros ao listener.
 */
public class StreamingSettingsPopup {

	public interface CameraStreamingSettings {
		void onStreamingParamsChanged(StreamingParameters streamingParameters);
	}

	private PopupWindow popupWindow;
	private EditText txtServidor, txtPorta, txtAplicacao, txtStream;
	private CameraStreamingSettings eventListener;
	private StreamingParameters settings;

	public StreamingSettingsPopup(Activity activity) {
		// Um pai só para ler a largura do layout (280dp)
		View layout = activity.getLayoutInflater().inflate(R.layout.streaming_settings_popup, new FrameLayout(activity), false);
		// Focusable so the EditTexts can take keyboard input.
		popupWindow = new PopupWindow(layout, layout.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		txtServidor = (EditText) layout.findViewById(R.id.rtsp_config_servidor);
		txtPorta = (EditText) layout.findViewById(R.id.rtsp_config_porta);
		txtAplicacao = (EditText) layout.findViewById(R.id.rtsp_config_aplicacao);
		txtStream = (EditText) layout.findViewById(R.id.rtsp_config_stream);
		layout.findViewById(R.id.rtsp_config_ok).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				salvar();
			}
		});
	}

	public void setEventListener(CameraStreamingSettings eventListener) {
		this.eventListener = eventListener;
	}

	public void setSettings(StreamingParameters settings) {
		this.settings = settings;
		txtServidor.setText(settings.Host);
		txtPorta.setText(String.valueOf(settings.Port));
		txtAplicacao.setText(settings.ApplicationName);
		txtStream.setText(settings.StreamName);
	}

	/**
	 * Mostra o popup no centro da tela ou logo abaixo do anchor.
	 */
	public void show(View anchor, boolean centralizado) {
		if (centralizado) {
			// The anchor here only supplies the window; the popup is centred in that window.
			popupWindow.showAtLocation(anchor, Gravity.CENTER, 0, 0);
		} else {
			popupWindow.showAsDropDown(anchor);
		}
	}

	private void salvar() {
		int porta;
		try {
			// Text that is not a number becomes 0, so the single range check rejects it: " 554 "
			// is trimmed and accepted, while "abc" and 70000 are rejected.
			porta = Integer.parseInt(txtPorta.getText().toString().trim());
		} catch (NumberFormatException e) {
			porta = 0;
		}
		if (porta < 1 || porta > 65535) {
			txtPorta.setError(txtPorta.getContext().getString(R.string.rtsp_porta_invalida));
			return;
		}

		// A new object leaves the kept settings untouched; the listener decides what to use.
		StreamingParameters novos = new StreamingParameters();
		novos.Host = txtServidor.getText().toString().trim();
		novos.Port = porta;
		novos.ApplicationName = txtAplicacao.getText().toString().trim();
		novos.StreamName = txtStream.getText().toString().trim();
		novos.isToPublishAudio = settings.isToPublishAudio;
		novos.isToPublishVideo = settings.isToPublishVideo;
		eventListener.onStreamingParamsChanged(novos);
		popupWindow.dismiss();
	}
}
