/*
 * Asks the server to stop the live cam transmission for the webrtc streaming activity. A loading
 * dialog is shown while an empty form is posted with the access token. On the UI thread, code "0"
 * shows an offline toast and clears the online flag, and any other code shows the server message.
 * Whatever the reply, the UI is then reset and the real-time channel disconnected.
 */
package com.dratero.sexlogcam.video.webservices;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.Toast;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.rest.response.JsonResponse;
import com.dratero.sexlogcam.utils.ApiUtils;
import com.dratero.sexlogcam.utils.LoginUtils;
import com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity;

import org.springframework.util.LinkedMultiValueMap;

public class PararTransmissaoLiveCamAntMediaTask extends AsyncTask<Void, Void, JsonResponse> {
	private Context mContext;
	private CameraStreamerActivity cameraStreamerActivity;
	private ProgressDialog progressDialog;
	private String title;
	private String description;
	
	public PararTransmissaoLiveCamAntMediaTask(Context context, CameraStreamerActivity cameraStreamerActivity) {
		this.mContext = context;
		this.cameraStreamerActivity = cameraStreamerActivity;
	}

	@Override
	protected void onPreExecute() {
		cameraStreamerActivity.showLoadingProgressDialog(mContext.getString(R.string.loading_finalizando_livecam));
	}

	@Override
	protected JsonResponse doInBackground(Void... params) {
		LoginUtils loginUtils = new LoginUtils(mContext);
	    
	    try {
			
    		String url = mContext.getString(R.string.api_base_url) + "/" + mContext.getString(R.string.WS_PARAR_TRANSMISSAO_LIVE_CAM) + "?access_token=" + loginUtils.getToken(LoginUtils.TypeToken.ACCESS_TOKEN);
    		// The stop call sends no form fields, so only the token in the URL identifies the
    		// caller. Any exception yields null.
    		LinkedMultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
	    	
    		return new ApiUtils().execute(mContext, url, map, JsonResponse.class, true);
	    	
        } catch (Exception e) {
            Log.e("Parar Transmissao", "Ocorreu um erro na execução do Webservice");
            e.printStackTrace();
        }
        return null;
	}

	@Override
	protected void onPostExecute(JsonResponse response) {
		cameraStreamerActivity.dismissProgressDialog();
		
        // A null reply skips every toast and leaves the online flag untouched, yet the UI reset
        // and disconnect below still run.
        if(response != null) {
        	
	        try {
	        	if(response.getCode() != null) {
		            String responseCode = response.getCode();
		            if (responseCode != null) {
		            	// On a non-"0" code only the server message is shown; the online flag is
		            	// not cleared.
		            	if(!responseCode.equals("0")){
		        			Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_LONG).show();
		            	}else{
	            			Toast.makeText(mContext, R.string.livecam_offline, Toast.LENGTH_LONG).show();
		                	cameraStreamerActivity.setLivecamOnline(false);
		                    Log.d("######### STREAMING ", "STATUS: OK - CODE: " + responseCode);
		                }
		            }
	        	}
	        } catch (Exception e) {
	            Log.e("PararTransmissaoLiveCam","Retorno do Webservice, response: " + (response != null ? response.getCode() : ""));
	            e.printStackTrace();
	        }
        }
        
        // These two calls sit outside both the null check and the try, so they run for success,
        // error codes, null replies and caught exceptions alike.
        cameraStreamerActivity.updateUI(false);
        cameraStreamerActivity.disconnectRealTime();
    }
}
