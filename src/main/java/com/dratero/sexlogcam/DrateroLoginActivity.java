/*
 * Signs a user in against the API and then hands control to the share screen. When an access token
 * is already stored, onCreate skips the form, posts a message to the handler and finishes.
 * Otherwise the sign-in button starts a background task that requests tokens, stores them with the
 * username, and loads the account's avatar, gender and login into preferences. A successful
 * response makes onPostExecute post the same handler message. That message opens the share screen
 * unless the launching intent carried active=true, and it forwards any image URI and the
 * chamada_interna flag.
 */
package com.dratero.sexlogcam;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dratero.sexlogcam.rest.response.AccountResponse;
import com.dratero.sexlogcam.rest.response.LoginResponse;
import com.dratero.sexlogcam.utils.ApiUtils;
import com.dratero.sexlogcam.utils.FileUtils;
import com.dratero.sexlogcam.utils.InternetUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;
import com.dratero.sexlogcam.utils.PreferencesUtils;

import java.io.File;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class DrateroLoginActivity extends AbstractAsyncActivity {

	protected static final String TAG = DrateroLoginActivity.class.getSimpleName();
	private Button btnSignIn;
	private EditText txtLogin;
	private EditText txtPassword;

	/**
	 * Runs on the thread that created the activity, so the share screen is started after onCreate
	 * or onPostExecute has returned, even though finish() was already called. The share screen
	 * passes active=true when it sends the user back here, so in that case this handler opens
	 * nothing and no second share screen is started.
	 */
	private Handler handler = new Handler() {
		
		@Override
		public void handleMessage(Message msg) {
				boolean active = getIntent().getBooleanExtra("active", false);
				boolean chamada_interna = getIntent().getBooleanExtra("chamada_interna", false);
				
				if(!active){
					Uri imageUri = (Uri) getIntent().getParcelableExtra(Intent.EXTRA_STREAM);
					
					Intent drateroShareIntent = new Intent(DrateroLoginActivity.this, DrateroShareActivity.class);
					// The action, JPEG type, URI and chamada_interna flag are copied only when an
					// image came with this intent; without one the share screen falls back to the
					// image path it saved earlier.
					if(imageUri != null) {
						drateroShareIntent.setAction(Intent.ACTION_SEND);
						drateroShareIntent.setType("image/jpeg");
						drateroShareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
						drateroShareIntent.putExtra("chamada_interna", chamada_interna);
					}
					startActivity(drateroShareIntent);
				}
		}
	};

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.login));

		final LoginUtils loginUtils = new LoginUtils(this);
		// A stored access token counts as signed in: the 10 ms delayed message lets this activity
		// finish first, then opens the share screen without ever showing the form.
		if (loginUtils.containsToken(TypeToken.ACCESS_TOKEN)) {
			handler.sendEmptyMessageDelayed(0, 10);
			finish();
		} else {
			setContentView(R.layout.activity_dratero_login);
			btnSignIn = (Button) findViewById(R.id.btnSignIn);
			txtLogin = (EditText) findViewById(R.id.txtLogin);
			txtPassword = (EditText) findViewById(R.id.txtPassword);

			btnSignIn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(final View v) {
					if (InternetUtils.isOnline(DrateroLoginActivity.this)) {
						new FetchSecuredResourceTask().execute();
					} else {
						Toast.makeText(DrateroLoginActivity.this, getResources().getText(R.string.internet_error),
								Toast.LENGTH_LONG).show();
					}
				}
			});
			
			// An optional message from the caller is shown once over the form; null or empty shows
			// nothing.
			String mensagemInformativa = getIntent().getStringExtra("mensagem_informativa");
			if(mensagemInformativa != null && !mensagemInformativa.isEmpty()) {
				Toast.makeText(DrateroLoginActivity.this, mensagemInformativa, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Sign-in runs off the main thread: onPreExecute reads the fields, doInBackground calls the
	 * token endpoint and on success stores credentials and loads account data, and onPostExecute
	 * picks the toast and navigation.
	 */
	private class FetchSecuredResourceTask extends AsyncTask<Void, String, LoginResponse> {
		String username;
		String password;

		@Override
		protected void onPreExecute() {
			showLoadingProgressDialog(getString(R.string.efetuando_login));
			// Fields are read here on the main thread because doInBackground must not touch views;
			// trimming means " joe " is sent as "joe".
			username = txtLogin.getText().toString().trim();
			password = txtPassword.getText().toString().trim();

		}

		@Override
		protected void onProgressUpdate(String... values) {
			super.onProgressUpdate(values);
			// Only the first value is used, replacing the dialog text, e.g. with the
			// account-loading message published after the tokens are saved.
			if (values.length > 0) {
				updateDialogMessage(values[0]);
			}
		}

		@Override
		protected LoginResponse doInBackground(Void... voids) {

			LoginResponse response = null;
			try {

				final String url = getString(R.string.api_base_url) + "/token";

				response = LoginUtils.login(url, username, password, "");

				// Tokens and username are stored only for a non-empty access token, and before
				// loadAccountInfo, which reads the access token back from storage to build its
				// URL.
				if (response.getAccessToken() != null && !response.getAccessToken().isEmpty()) {
					final LoginUtils loginUtils = new LoginUtils(DrateroLoginActivity.this);
					loginUtils.saveToken(response.getAccessToken(), TypeToken.ACCESS_TOKEN);
					loginUtils.saveToken(response.getRefreshToken(), TypeToken.REFRESH_TOKEN);
					loginUtils.saveUsername(username);

					// Carrega as informações do usuário em caso de sucesso
					publishProgress(getString(R.string.carregando_informacoes_usuario));
					loadAccountInfo();

				}

			} catch (Exception e) {
				// Any exception leaves response as it was, null if the login call itself threw,
				// which onPostExecute reports as a login error.
				Log.e("####### doInBackground ", "Erro no login do usuário!");
				e.printStackTrace();
			}

			return response;
		}

		@Override
		protected void onPostExecute(final LoginResponse response) {
			dismissProgressDialog();

			// A null response shows login_error. A non-empty return message shows
			// login_few_moments even if a token also came back. Otherwise only a non-empty token
			// shows success, opens the share screen and finishes; a response with neither just
			// closes the dialog.
			if (response != null) {

				if (response.getReturnMessage() != null && !response.getReturnMessage().isEmpty()) {

					final Toast toast = Toast.makeText(DrateroLoginActivity.this, getResources()
							.getText(R.string.login_few_moments), Toast.LENGTH_LONG);
					toast.setGravity(Gravity.CENTER, 0, 0);
					toast.show();

				} else {
					if (response.getAccessToken() != null && !response.getAccessToken().isEmpty()) {

						final Toast toast = Toast.makeText(DrateroLoginActivity.this, getResources().getText(
								R.string.login_sucess), Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER, 0, 0);
						toast.show();
						handler.sendEmptyMessage(0);
						finish();
					}
				}
			} else {

				final Toast toast = Toast.makeText(DrateroLoginActivity.this, getResources().getText(R.string.login_error), Toast.LENGTH_LONG);
				toast.setGravity(Gravity.CENTER, 0, 0);
				toast.show();
			}
		}

		/**
		 * Fetches the account with the just-saved token and copies avatar path, gender and login
		 * into preferences; errors are logged and yield null or the partial result.
		 */
		private AccountResponse loadAccountInfo() {
			AccountResponse result = null;
			try {
				LoginUtils utils = new LoginUtils(DrateroLoginActivity.this);
				String url = getString(R.string.api_base_url) + "/" + getString(R.string.WS_INFORMACOES_CONTA) + "?access_token="
						+ utils.getToken(TypeToken.ACCESS_TOKEN);

				MultiValueMap<String, Object> params = new LinkedMultiValueMap<String, Object>();
				result = new ApiUtils().execute(DrateroLoginActivity.this, url, params, AccountResponse.class, true);

				if (result != null) {
					// Gender is saved only together with a non-empty avatar URL; the avatar is
					// downloaded to a local file and its absolute path stored under the avatar
					// preference.
					if(!result.getResult().getAccount().getUrlAvatar().isEmpty()){
						final File file = FileUtils.downloadPhoto(DrateroLoginActivity.this, result.getResult().getAccount().getUrlAvatar());
						PreferencesUtils.saveProperty(DrateroLoginActivity.this, getString(R.string.preference_avatar), file.getAbsolutePath());
						PreferencesUtils.saveProperty(DrateroLoginActivity.this, getString(R.string.preference_genero), result.getResult().getAccount().getGenero());
					}
					// A non-empty account login replaces the username typed in the form.
					if (!result.getResult().getAccount().getLogin().isEmpty())
						utils.saveUsername(result.getResult().getAccount().getLogin());
				}
			} catch (Exception e) {
				Log.e("(buscarInformacoes)", "Ocorreu um erro na execução do Webservice");
				e.printStackTrace();
			}
			return result;
		}

	}

}
