/*
 * Asks the server to start a live cam transmission for the rtsp streaming activity, showing a
 * loading dialog while the request runs off the UI thread. The reply decides the next step. A null
 * reply or code "401" clears credentials and opens login. A code other than "0" stops streaming
 * and shows an error toast. Code "0" shows an online toast, marks the cam online, stores the room
 * id and connects the real-time channel with the returned authentication. An exception while
 * handling the reply stops streaming and shows a generic error.
 */
package com.dratero.sexlogcam.video.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.rest.response.IniciarTransmissaoResponse;
import com.dratero.sexlogcam.utils.ApiUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.video.rtsp.CameraStreamerActivity;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class IniciarTransmissaoLiveCamTask extends AsyncTask<Void, Void, IniciarTransmissaoResponse> {
	private Context mContext;
	private CameraStreamerActivity cameraStreamerActivity;
	private ProgressDialog progressDialog;
	private String title;
	private String description;
	
	public IniciarTransmissaoLiveCamTask(Context context, CameraStreamerActivity cameraStreamerActivity) {
		this.mContext = context;
		this.cameraStreamerActivity = cameraStreamerActivity;
	}

	@Override
	protected void onPreExecute() {
		// The dialog opened here is closed at the start of onPostExecute, before any branch runs.
		cameraStreamerActivity.showLoadingProgressDialog(mContext.getString(R.string.loading_iniciando_livecam));
	}

	@Override
	protected IniciarTransmissaoResponse doInBackground(Void... params) {
		LoginUtils loginUtils = new LoginUtils(mContext);
		
	    try {

    		// The access token is appended to the URL, not sent in the form. Any exception,
    		// including one from getToken or the request, is logged and the task yields null.
    		String url = mContext.getString(R.string.api_base_url) + "/" + mContext.getString(R.string.WS_INICIAR_TRANSMISSAO_LIVE_CAM) + "?access_token=" + loginUtils.getToken(LoginUtils.TypeToken.ACCESS_TOKEN);
    		
            MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
    	    // Width, height, their maximums and quality come from string resources, and mute is
    	    // always sent as "false".
    	    map.add("resolutionwidth", mContext.getResources().getText(R.string.resolutionwidth));
    	    map.add("resolutionheight", mContext.getResources().getText(R.string.resolutionheight));
    	    map.add("resolutionmaxwidth", mContext.getResources().getText(R.string.resolutionmaxwidth));
    	    map.add("resolutionmaxheight", mContext.getResources().getText(R.string.resolutionmaxheight));
    	    map.add("quality", mContext.getResources().getText(R.string.quality));
    	    map.add("mute", "false");
    	    // Sends SDK level, manufacturer and model without the "AntMedia" prefix used by the
    	    // webrtc start task.
    	    map.add("useragent", "Android API v. "+android.os.Build.VERSION.SDK_INT+" FABRICANTE: "+android.os.Build.MANUFACTURER+" MODELO: "+android.os.Build.MODEL);
            
    	    return new ApiUtils().execute(mContext, url, map, IniciarTransmissaoResponse.class, true);
	    	
        } catch (Exception e) {
            Log.e("Iniciar Transmissao", "Ocorreu um erro na execução do Webservice");
            e.printStackTrace();
        }
        return null;
	}

	@Override
	protected void onPostExecute(IniciarTransmissaoResponse response) {
		LoginUtils loginUtils = new LoginUtils(mContext);
		// Dismissing first means every outcome below, including the redirect to login, runs with
		// the dialog already gone.
		cameraStreamerActivity.dismissProgressDialog();
		
        try {
        	
            // A null reply here may also mean a network failure caught in doInBackground, and it
            // is treated like an expired session. A null code throws at equals and falls into the
            // catch block.
            if(response == null || response.getCode().equals("401")) {
            	loginUtils.removeAllCredentials();
                cameraStreamerActivity.updateUI(false);
                cameraStreamerActivity.direcionarTelaLogin();
        		return;
            }

            String responseCode = response.getCode();
            if (responseCode != null) {
                if(!responseCode.equals("0")){
                    Log.e("Iniciar Transmissao", "Ocorreu um erro no retorno do Webservice, response: " + responseCode);
                    cameraStreamerActivity.stopStreaming(false);
                	cameraStreamerActivity.setLivecamOnline(false);
                	cameraStreamerActivity.updateUI(false);

                	
            		// Replies whose message mentions ConnectException show the localized error;
            		// others show the server text. A null message throws and runs the catch-block
            		// teardown.
            		if(response.getMessage().contains("ConnectException")){
            			Toast.makeText(mContext, R.string.livecam_erro_transmissao, Toast.LENGTH_LONG).show();
        			}else{
        				Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_LONG).show();
        			}
                } else {
                	// The online toast and flag are set before getResult is read, so a null result
                	// reaches the catch block, which resets the flag to offline.
                	Toast.makeText(mContext, R.string.livecam_online, Toast.LENGTH_LONG).show();
                	cameraStreamerActivity.setLivecamOnline(true);
                	cameraStreamerActivity.setLiveroomid(response.getResult().getLiveRoomID());
                	cameraStreamerActivity.connectToRealTime(response.getResult().getAutentication());
                	
                    Log.d("############ STREAMING ", "STATUS: OK - CODE: " + responseCode);
                }
            }
        } catch (Exception e) {
            Log.e("Iniciar Transmissao","Ocorreu um erro no retorno do Webservice, response: " + (response != null ? response.getCode() : response));
            cameraStreamerActivity.stopStreaming(false);
        	cameraStreamerActivity.setLivecamOnline(false);
        	cameraStreamerActivity.updateUI(false);
        	
        	Toast.makeText(mContext, R.string.livecam_erro_transmissao, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
