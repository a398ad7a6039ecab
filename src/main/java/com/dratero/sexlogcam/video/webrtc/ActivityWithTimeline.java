package com.dratero.sexlogcam.video.webrtc;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.dratero.sexlogcam.AbstractAsyncActivity;
import com.dratero.sexlogcam.R;

/**
 * Base das duas telas de streaming (WebRTC e RTSP).
 */
public abstract class ActivityWithTimeline extends AbstractAsyncActivity {

	/**
	 * Mostra a mensagem com um botao OK que chama o listener (pode ser null).
	 */
	public void showMessageBox(String message, DialogInterface.OnClickListener listener) {
		new AlertDialog.Builder(this).setMessage(message).setPositiveButton(R.string.ok, listener).show();
	}
}
