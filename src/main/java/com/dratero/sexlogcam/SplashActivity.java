/*
 * Shows a splash layout, then opens the home screen after a delay: 2500 ms on the first launch and
 * 200 ms afterwards, tracked by the first_time flag in the default preferences. It also sets up an
 * analytics instance and tracker held in public static fields.
 */
package com.dratero.sexlogcam;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class SplashActivity extends Activity {

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(final Message msg) {
			// Home is started and the splash finished in one step, so Back from Home does not
			// return here.
			final Intent it = new Intent(SplashActivity.this, HomeActivity.class);
			startActivity(it);
			finish();
		}
	};

	public static GoogleAnalytics analytics;
	public static Tracker tracker;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean firstTimeOpened = preferences.getBoolean("first_time", true);

		if (!firstTimeOpened) {
			setContentView(R.layout.activity_splash);
			handler.sendEmptyMessageDelayed(0, 200);
		} else {
			setContentView(R.layout.activity_splash);
			handler.sendEmptyMessageDelayed(0, 2500);
		}

		// setLocalDispatchPeriod takes seconds, so queued hits are sent every 1800 s, i.e. 30
		// minutes.
		analytics = GoogleAnalytics.getInstance(this);
		analytics.setLocalDispatchPeriod(1800);

		tracker = analytics.newTracker("UA-00000000-0"); // Substitua pelo trackingId fornecido pelo seu provider

		tracker.enableExceptionReporting(true);
		tracker.enableAdvertisingIdCollection(true);
		tracker.enableAutoActivityTracking(true);

	}

	@Override
	protected void onDestroy() {
		// Sair durante a espera cancela a abertura da Home
		handler.removeCallbacksAndMessages(null);
		// first_time is cleared whenever the splash is destroyed, even if the user left before
		// Home opened, so the long delay appears only until the first exit from this screen.
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
		editor.putBoolean("first_time", false);
		editor.commit();
		super.onDestroy();
	}

}
