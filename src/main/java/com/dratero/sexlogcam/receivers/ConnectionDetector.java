package com.dratero.sexlogcam.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dratero.sexlogcam.utils.InternetUtils;

/**
 * Recebe as mudanças de conectividade e avisa a tela quando não há mais rede.
 */
public class ConnectionDetector extends BroadcastReceiver {

	private ConnectionDetectorInterface activity;

	public void setActivity(ConnectionDetectorInterface activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!InternetUtils.isOnline(context))
			activity.handleConnectionLost();
	}
}
