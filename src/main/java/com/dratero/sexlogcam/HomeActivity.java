/*
 * Start screen. It asks for camera, audio and storage permissions when created and starts the
 * camera, gallery and live-cam screens from button clicks. On every resume it sets the avatar's
 * visibility and the banner's visibility from two facts: whether a refresh token is stored and
 * whether the banner was closed before. refreshAvatarPosition reads the same two facts to set the
 * avatar's top margin. It runs on resume and again when the banner is closed. If the permissions
 * are denied, a dialog either requests them again or finishes the activity.
 */
package com.dratero.sexlogcam;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.mcastro.utils.permissions.PermissionHandler;
import com.mcastro.utils.permissions.PermissionListener;
import com.dratero.sexlogcam.controls.AccountPopup;
import com.dratero.sexlogcam.opencamera.CameraActivity;
import com.dratero.sexlogcam.utils.BannerUtils;
import com.dratero.sexlogcam.utils.ImageLoader;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.PreferencesUtils;
import com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity;

public class HomeActivity extends Activity {

	private static final int REQUEST_CODE_ALL_PERMISSIONS = 0;
	private static final String DOWNLOAD_SL_TALK_LINK = "https://download.example/app";

	private PermissionHandler permissionHandler;
	private ImageView imgAvatar;
	private View advertisingView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_home);

		// Below Jelly Bean the window is made fullscreen through window flags.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {

			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		this.hideActionBar();
		this.handlePermissions();

		this.imgAvatar = (ImageView) this.findViewById(R.id.home_avatar);
		this.advertisingView = this
				.findViewById(R.id.advertisingView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Tapping the avatar opens the account popup anchored on it.
		this.imgAvatar.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				AccountPopup account = new AccountPopup(HomeActivity.this);
				account.show(v, false);

			}
		});

		// Carrega avatar
		ImageLoader loader = new ImageLoader();
		// The avatar image path comes from the stored preferences.
		loader.displayImage(
				PreferencesUtils.getProperty(this,
						R.string.preference_avatar), this.imgAvatar, this, true);

		LoginUtils loginUtils = new LoginUtils(this);
		boolean containsToken = loginUtils
				.containsToken(LoginUtils.TypeToken.REFRESH_TOKEN);

		// The avatar stays in the layout but is invisible when no refresh token is stored.
		if (this.imgAvatar != null && !containsToken)
			this.imgAvatar.setVisibility(View.INVISIBLE);
		else
			this.imgAvatar.setVisibility(View.VISIBLE);

		// The banner is shown only when a refresh token is stored and the banner has not been
		// closed; the closed state is kept by BannerUtils, so it stays hidden across resumes.
		boolean shouldShowAdvertising = containsToken
				&& !BannerUtils.bannerIsClosed(this);

		this.advertisingView.setVisibility(shouldShowAdvertising ? View.VISIBLE : View.GONE);

		// Refresh avatar position
		this.refreshAvatarPosition();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		// Forwarded so the handler can call the listener registered in handlePermissions.
		this.permissionHandler.onRequestPermissionsResult(requestCode,
				permissions, grantResults);
	}

	private void hideActionBar() {
		this.getActionBar().hide();
	}

	public void onCameraClicked(View view) {

		Intent intent = new Intent(this, CameraActivity.class);
		this.startActivity(intent);
	}

	public void onGaleryClicked(View view) {
		Intent intent = new Intent(this, GalleryActivity.class);
		this.startActivity(intent);
	}

	public void onLiveCamClicked(View view) {
		// Live cam needs API 18 (JELLY_BEAN_MR2); older devices get a toast instead.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
			Toast.makeText(this,
					this.getText(R.string.livecam_versao_android_nao_suportada),
					Toast.LENGTH_LONG).show();
		else {

			Intent intent = new Intent(this, CameraStreamerActivity.class);
			this.startActivity(intent);
		}
	}

	public void openAccountPopup(View view) {
		AccountPopup account = new AccountPopup(this);
		account.show(view, false);
	}

	private void handlePermissions() {
		// All three permissions are requested together under request code 0.
		String[] permissionsToHandle = new String[] {
				Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
				Manifest.permission.WRITE_EXTERNAL_STORAGE };

		this.permissionHandler = new PermissionHandler(this)
				.setPermissionListener(new PermissionListener() {

					public void onPermissionGranted() {
					}

					public void onPermissionDenied() {
						HomeActivity.this.showPermissionsDeniedDialog();
					}
				}).handlePermissions(permissionsToHandle,
						REQUEST_CODE_ALL_PERMISSIONS);
	}

	private void showPermissionsDeniedDialog() {
		// The dialog cannot be cancelled, so the user must choose: cancel finishes this activity,
		// and "ask me again" runs handlePermissions again, which builds a new handler and
		// listener.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
				.setCancelable(false)
				.setMessage(
						this.getString(R.string.error_permission_must_be_granted))
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								HomeActivity.this.finish();
							}
						})
				.setPositiveButton(R.string.ask_me_again,
						new DialogInterface.OnClickListener() {

							public void onClick(DialogInterface dialog,
									int which) {
								HomeActivity.this.handlePermissions();
							}
						}).create();
		alertDialog.show();
	}

	public void onDownloadSLTalkClick(View view) {
		// Opens the fixed download link in whatever app handles ACTION_VIEW for it.
		Intent slTalkLinkIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_SL_TALK_LINK));
		startActivity(slTalkLinkIntent);
	}
	
	public void onCloseAdvertisingClick(View view) {
		this.advertisingView.setVisibility(View.GONE);
		// The closed flag must be saved before refreshAvatarPosition runs, because that method
		// reads the flag back.
		BannerUtils.setBannerIsClosed(this, true);
		this.refreshAvatarPosition();
	}
	
	private void refreshAvatarPosition() {
		boolean containsToken = new LoginUtils(this).containsToken(LoginUtils.TypeToken.REFRESH_TOKEN);
		boolean shouldShowAdvertising = containsToken && !BannerUtils.bannerIsClosed(this);
		// The existing layout params object is changed in place.
		RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.imgAvatar.getLayoutParams();
		Resources resources = this.getResources();
		// With the banner shown the margin is 0; otherwise it is the avatar_top_margin dimension
		// converted to pixels and truncated to an int.
		layoutParams.topMargin = shouldShowAdvertising ? 0 : (int) resources.getDimension(R.dimen.avatar_top_margin);
	}
}
