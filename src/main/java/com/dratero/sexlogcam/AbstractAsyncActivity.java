/*
 * Base activity that owns one indeterminate progress dialog. It creates the dialog on first use
 * and reuses it afterwards. showLoadingProgressDialog stamps a start time, then showProgressDialog
 * shows the dialog and sends the milliseconds elapsed since that stamp to
 * GoogleUtils.analyticsTimer. onDestroy sets a flag that makes dismissProgressDialog do nothing
 * from then on.
 */
package com.dratero.sexlogcam;

import android.app.Activity;
import android.app.ProgressDialog;

import com.dratero.sexlogcam.utils.GoogleUtils;

public abstract class AbstractAsyncActivity extends Activity {

	@SuppressWarnings("unused")
	protected static final String TAG = AbstractAsyncActivity.class
			.getSimpleName();

	private ProgressDialog progressDialog;
	private boolean destroyed = false;
	private Long tempoInicio, tempoFim;

	@Override
	protected void onDestroy() {
		super.onDestroy();
		destroyed = true;
	}

	public void showLoadingProgressDialog() {
		this.showLoadingProgressDialog(this.getString(R.string.loading_wait));
	}

	public void showLoadingProgressDialog(String string) {
		this.tempoInicio = System.currentTimeMillis();
		this.showProgressDialog(string);
	}

	public void updateDialogMessage(String string) {
		// Expects showProgressDialog to have run first, since that is where the dialog is created.
		this.progressDialog.setMessage(string);
	}

	public void showProgressDialog(CharSequence str) {
		// The dialog is built once and cannot be dismissed by touching outside it; later calls
		// only swap the message and show it again.
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(this);
			this.progressDialog.setCanceledOnTouchOutside(false);
			this.progressDialog.setIndeterminate(true);
		}
		this.progressDialog.setMessage(str);
		this.progressDialog.show();
		this.tempoFim = System.currentTimeMillis();
		GoogleUtils.analyticsTimer(this, "Tempo de chamada de Webservice",
				this.tempoFim - this.tempoInicio, str.toString(), "");
	}

	public void dismissProgressDialog() {
		// Skipped once onDestroy has run.
		if ((this.progressDialog != null) && !this.destroyed) {
			this.progressDialog.dismiss();
		}
	}
}
