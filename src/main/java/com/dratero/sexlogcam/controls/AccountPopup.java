/*
 * Builds and shows the account popup each time show is called: it inflates a fresh layout, reads
 * the login state from LoginUtils, and wires one button whose action depends on whether a refresh
 * token is stored. Logged in, the avatar path stored in preferences is loaded and the button logs
 * off, hides the anchor and rebuilds the options menu. Logged out, the avatar is hidden and the
 * button opens DrateroLoginActivity. The popup is placed under the anchor, or at the top end of
 * the window when there is no anchor.
 */
package com.dratero.sexlogcam.controls;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dratero.sexlogcam.DrateroLoginActivity;
import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.utils.ImageLoader;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.PreferencesUtils;

/**
 * Popup da conta: avatar e usuário, com logoff quando logado ou login quando não.
 */
public class AccountPopup {

	private Activity activity;

	public AccountPopup(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Abre sob a âncora (no alto da tela quando o item não tem view). focusable vai para a
	 * PopupWindow; um toque fora fecha o popup.
	 */
	public void show(final View anchor, boolean focusable) {
		View conteudo = activity.getLayoutInflater().inflate(R.layout.popup_conta, null);
		final PopupWindow popup = new PopupWindow(conteudo, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, focusable);
		// The popup needs a background for the outside touch set next to close it; transparent
		// leaves only the layout's own look.
		popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		popup.setOutsideTouchable(true);

		final LoginUtils loginUtils = new LoginUtils(activity);
		ImageView avatar = (ImageView) conteudo.findViewById(R.id.popup_conta_avatar);
		((TextView) conteudo.findViewById(R.id.popup_conta_usuario)).setText(loginUtils.getUsername());

		Button botao = (Button) conteudo.findViewById(R.id.popup_conta_botao);
		// A stored refresh token is the only test of being logged in here.
		if (loginUtils.containsToken(LoginUtils.TypeToken.REFRESH_TOKEN)) {
			new ImageLoader().displayImage(PreferencesUtils.getProperty(activity, R.string.preference_avatar), avatar, activity, true);
			botao.setText(R.string.popup_conta_sair);
			botao.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					loginUtils.removeAllCredentials();
					Toast.makeText(activity, R.string.user_logoff, Toast.LENGTH_SHORT).show();
					popup.dismiss();
					// Deslogado, a âncora (avatar ou item da conta) some, como nas telas
					if (anchor != null)
						anchor.setVisibility(View.INVISIBLE);
					// Rebuilds the options menu so items that depend on the login state reflect
					// the logoff.
					activity.invalidateOptionsMenu();
				}
			});
		} else {
			avatar.setVisibility(View.GONE);
			botao.setText(R.string.login);
			botao.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					popup.dismiss();
					Intent intent = new Intent(activity, DrateroLoginActivity.class);
					intent.putExtra("active", true);
					activity.startActivity(intent);
				}
			});
		}

		if (anchor != null)
			popup.showAsDropDown(anchor);
		else
			popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.TOP | Gravity.END, 0, 0);
	}
}
