/*
 * Asks the server to start a live cam transmission for the webrtc streaming activity. onPreExecute
 * shows a loading dialog, doInBackground posts stream settings and device details with the stored
 * access token, and onPostExecute handles the parsed reply on the UI thread. A null reply or code
 * "401" clears credentials and opens login. Any other code except "0" stops streaming and shows
 * the error. Code "0" marks the cam online, stores the room id and connects the real-time channel
 * with the returned authentication.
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
import com.dratero.sexlogcam.video.webrtc.CameraStreamerActivity;

import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;

public class IniciarTransmissaoLiveCamAntMediaTask extends AsyncTask<Void, Void, IniciarTransmissaoResponse> {
	private Context mContext;
	private CameraStreamerActivity cameraStreamerActivity;
	private ProgressDialog progressDialog;
	private String title;
	private String description;
	
	public IniciarTransmissaoLiveCamAntMediaTask(Context context, CameraStreamerActivity cameraStreamerActivity) {
		this.mContext = context;
		this.cameraStreamerActivity = cameraStreamerActivity;
	}

	@Override
	protected void onPreExecute() {
		// The dialog shown here is dismissed in this class only on the error-code and exception
		// paths; the null/401 and success paths do not dismiss it.
		cameraStreamerActivity.showLoadingProgressDialog(mContext.getString(R.string.loading_iniciando_livecam));
	}

	@Override
	protected IniciarTransmissaoResponse doInBackground(Void... params) {
		LoginUtils loginUtils = new LoginUtils(mContext);
		
	    try {

    		// The token travels as a query parameter while the form fields go in the map. Any
    		// exception while building or sending, including one from getToken, is logged and
    		// becomes a null result.
    		String url = mContext.getString(R.string.api_base_url) + "/" + mContext.getString(R.string.WS_INICIAR_TRANSMISSAO_LIVE_CAM) + "?access_token=" + loginUtils.getToken(LoginUtils.TypeToken.ACCESS_TOKEN);
    		
            MultiValueMap<String, Object> map = new LinkedMultiValueMap<String, Object>();
    	    // Each dimension and quality value is read from string resources, so the requested
    	    // stream size follows those resources.
    	    map.add("resolutionwidth", mContext.getResources().getText(R.string.resolutionwidth));
    	    map.add("resolutionheight", mContext.getResources().getText(R.string.resolutionheight));
    	    map.add("resolutionmaxwidth", mContext.getResources().getText(R.string.resolutionmaxwidth));
    	    map.add("resolutionmaxheight", mContext.getResources().getText(R.string.resolutionmaxheight));
    	    map.add("quality", mContext.getResources().getText(R.string.quality));
    	    map.add("mute", "false");
    	    // Describes the client by SDK level, manufacturer and model, with a prefix that the
    	    // rtsp start task does not send.
    	    map.add("useragent", "AntMedia Android API v. "+android.os.Build.VERSION.SDK_INT+" FABRICANTE: "+android.os.Build.MANUFACTURER+" MODELO: "+android.os.Build.MODEL);
            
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
		
        try {
        	
            // Null covers both a failed request and an exception swallowed in doInBackground, so
            // network errors also clear credentials and open login. A null code throws here and
            // lands in the catch block.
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

                	cameraStreamerActivity.dismissProgressDialog();
                	
            		// Connection failures get a localized message instead of the raw server text.
            		// A null message would throw here and run the teardown again in the catch
            		// block.
            		if(response.getMessage().contains("ConnectException")){
            			Toast.makeText(mContext, R.string.livecam_erro_transmissao, Toast.LENGTH_LONG).show();
        			}else{
        				Toast.makeText(mContext, response.getMessage(), Toast.LENGTH_LONG).show();
        			}
                } else {
                	cameraStreamerActivity.setLivecamOnline(true);
                	// A null result object throws here, after the cam was already marked online,
                	// and the catch block then sets it back to offline.
                	cameraStreamerActivity.setLiveroomid(response.getResult().getLiveRoomID());
                	cameraStreamerActivity.connectToRealTime(response.getResult().getAutentication());
                	
                    Log.d("############ STREAMING ", "STATUS: OK - CODE: " + responseCode);
                }
            }
        } catch (Exception e) {
        	cameraStreamerActivity.dismissProgressDialog();
            Log.e("Iniciar Transmissao","Ocorreu um erro no retorno do Webservice, response: " + (response != null ? response.getCode() : response));
            cameraStreamerActivity.stopStreaming(false);
        	cameraStreamerActivity.setLivecamOnline(false);
        	cameraStreamerActivity.updateUI(false);

        	Toast.makeText(mContext, R.string.livecam_erro_transmissao, Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }
}
