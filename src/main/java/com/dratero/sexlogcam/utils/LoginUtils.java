/*
 * Stores the signed-in user's name plus an access token and a refresh token in one private
 * SharedPreferences file named by a string resource, and requests tokens from an OAuth2-style
 * token endpoint. The instance methods look up the file name and each key through the Context, and
 * getTokenKey maps the TypeToken enum to its key. login is static and does not touch the stored
 * values. It returns the parsed response or null, so saving the tokens is left to its caller
 * through saveToken and saveUsername.
 */
package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.rest.response.LoginResponse;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpBasicAuthentication;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

public class LoginUtils {
    /**
     * Used both for resource lookups and for opening the preferences file.
     */
    private Context context;

    public LoginUtils(Context context) {
        this.context = context;
    }

    private SharedPreferences getSharedPreferences(){
        return context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
    }


    private SharedPreferences.Editor getEditor(){
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        return sharedPref.edit();
    }

    /**
     * Same key mapping as getTokenKey but without the throw. commit writes synchronously, so a
     * containsToken call right after sees the new value.
     */
    public void saveToken(String token, TypeToken tipoToken) {
        SharedPreferences.Editor editor = getEditor();
        String tipoTokenString = "";

        switch (tipoToken) {
            case ACCESS_TOKEN:
                tipoTokenString = context.getString(R.string.preference_token);
                break;
            case REFRESH_TOKEN:
                tipoTokenString = context.getString(R.string.preference_refresh_token);
                break;
        }
        Log.e("LoginUtils", "Salvando " + tipoTokenString);
        editor.putString(tipoTokenString, token);
        editor.commit();
    }

    public void saveUsername(String username){
        SharedPreferences.Editor editor = getEditor();
        editor.putString(context.getString(R.string.preference_username), username);
        editor.commit();
    }

    public  String getUsername(){
        SharedPreferences sharedPref = context.getSharedPreferences(context.getString(R.string.preference_file_key), Context.MODE_PRIVATE);
        // Returns an empty string, not null, when no name was saved.
        return sharedPref.getString(context.getString(R.string.preference_username), "");
    }

    /**
     * Central key mapping for reads; the default branch throws only if TypeToken gains a value
     * that is not handled here.
     */
    private String getTokenKey(TypeToken tipoToken){
        String tipoTokenString;

        switch (tipoToken) {
            case ACCESS_TOKEN:
                tipoTokenString = context.getString(R.string.preference_token);
                break;
            case REFRESH_TOKEN:
                tipoTokenString = context.getString(R.string.preference_refresh_token);
                break;
            default:
                throw new UnsupportedOperationException("Tipo de TypeToken não suportada!");
        }
        return tipoTokenString;
    }

    public boolean containsToken(TypeToken tipoToken) {
        String tipoTokenString = getTokenKey(tipoToken);
        // Tests only that the key exists, so a token saved as an empty string still counts as
        // present.
        return getSharedPreferences().contains(tipoTokenString);
    }


    public String getToken(TypeToken tipoToken){
        String tipoTokenString = getTokenKey(tipoToken);
        // null when the key was never saved or has been removed.
        return getSharedPreferences().getString(tipoTokenString, null);
    }

    private void removeToken(TypeToken tipoToken){
        String tipoTokenString = "";

        switch (tipoToken) {
            case ACCESS_TOKEN:
                tipoTokenString = context.getString(R.string.preference_token);
                break;
            case REFRESH_TOKEN:
                tipoTokenString = context.getString(R.string.preference_refresh_token);
                break;
        }
        SharedPreferences.Editor editor = getEditor();
        editor.remove(tipoTokenString);
        editor.commit();
    }

    private void removeUsername(){
        SharedPreferences.Editor editor = getEditor();
        editor.remove(context.getString(R.string.preference_username));
        editor.commit();
    }

    /**
     * Makes three separate commits. Afterwards containsToken returns false for both types and
     * getUsername returns "".
     */
    public void removeAllCredentials(){
        removeToken(TypeToken.ACCESS_TOKEN);
        removeToken(TypeToken.REFRESH_TOKEN);
        removeUsername();
    }

    /**
     * refresh_token must be non-null: an empty string selects the password grant, anything else
     * the refresh grant. For example, ("user", "pw", "") sends grant_type=password with both
     * credentials, while ("", "", "abc") sends grant_type=refresh_token with only the token.
     */
    public static LoginResponse login(String url, String username, String password, String refresh_token) {
        // set headers
        HttpHeaders headers = new HttpHeaders();
        // Because of this content type, the form converter writes the MultiValueMap body as
        // multipart parts.
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        // Client credentials go in a Basic header on every request, separate from the user's own
        // credentials in the body.
        headers.setAuthorization(new HttpBasicAuthentication(getClientId(), getClientSecret()));

        // create body
        MultiValueMap<String, String> body = new LinkedMultiValueMap<String, String>();
        if (!refresh_token.isEmpty()) {
            body.add("refresh_token", refresh_token);
            body.add("grant_type", "refresh_token");
        } else {
            body.add("username", username);
            body.add("password", password);
            body.add("grant_type", "password");
        }

        // use rest
        RestTemplate restTemplate = new RestTemplate();
        // Replaces the defaults: Jackson reads the JSON reply into LoginResponse, the form
        // converter writes the body and the string converter covers plain text.
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new MappingJackson2HttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        restTemplate.setMessageConverters(converters);
        try {
            // Network errors, error statuses and unparseable replies all end in the catch and
            // yield null, so callers get the same result for each.
            return restTemplate.postForObject(url, new HttpEntity<Object>(body, headers), LoginResponse.class);
        }catch(Exception e){
            Log.e("##### LoginUtils",e.toString());
        }
        return null;
    }

    /**
     * Supplies the client id used in the Basic header.
     */
    private static String getClientId() {
        return "YOUR_CLIENT_ID";
    }

    /**
     * Supplies the client secret paired with getClientId in the Basic header.
     */
    private static String getClientSecret() {
        return "YOUR_CLIENT_SECRET";
    }

    /**
     * Objetive: Identificar o tipo de token sendo salvo ou acessado
     * ACCESS_TOKEN: Dá acesso aos privilégios do usuário
     * REFRESH_TOKEN: Serve para revalidar o accessToken
     * Projeto: sexlogcam
     */
    public  enum TypeToken {

        /**
         * Token que dá acesso aos privilégios do usuário
         */
        ACCESS_TOKEN,

        /**
         * Serve para revalidar o accessToken
         */
        REFRESH_TOKEN;

    }
}
