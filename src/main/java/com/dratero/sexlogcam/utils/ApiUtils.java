/*
 * Posts a multipart form to a URL and maps the reply onto the requested class, recovering once
 * from a 401. A new RestTemplate is built per call. A 401 makes the first post throw; the stored
 * refresh token is then exchanged through LoginUtils.login at /token, both new tokens are saved,
 * and the same entity is posted again to the URL with its access_token parameter replaced.
 */
package com.dratero.sexlogcam.utils;

import android.content.Context;
import android.util.Log;

import com.dratero.sexlogcam.R;
import com.dratero.sexlogcam.rest.response.LoginResponse;
import com.dratero.sexlogcam.utils.LoginUtils.TypeToken;

import java.util.ArrayList;
import java.util.List;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.client.SimpleClientHttpRequestFactory;
import org.springframework.http.converter.FormHttpMessageConverter;
import org.springframework.http.converter.HttpMessageConverter;
import org.springframework.http.converter.StringHttpMessageConverter;
import org.springframework.http.converter.json.MappingJackson2HttpMessageConverter;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.DefaultResponseErrorHandler;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Objetive: Chamar os webservices da API (formulário multipart, resposta JSON)
 * Projeto: sexlogcam
 */
public class ApiUtils {

    /**
     * bufferRequestBody false envia o corpo em partes (uploads grandes). Respostas de erro, menos
     * o 401, também são lidas na classe pedida. Um 401 (token de acesso recusado) renova o token
     * uma vez com o refresh token e repete a chamada; se a renovação falhar devolve null.
     */
    public <T> T execute(Context context, String url, MultiValueMap<String, Object> params, Class<T> responseType, boolean bufferRequestBody) {
        SimpleClientHttpRequestFactory requestFactory = new SimpleClientHttpRequestFactory();
        requestFactory.setBufferRequestBody(bufferRequestBody);
        RestTemplate restTemplate = new RestTemplate(requestFactory);
        // Jackson reads JSON replies, the form converter writes the MultiValueMap body as
        // multipart, and the string converter handles plain text.
        List<HttpMessageConverter<?>> converters = new ArrayList<HttpMessageConverter<?>>();
        converters.add(new MappingJackson2HttpMessageConverter());
        converters.add(new FormHttpMessageConverter());
        converters.add(new StringHttpMessageConverter());
        restTemplate.setMessageConverters(converters);
        restTemplate.setErrorHandler(new DefaultResponseErrorHandler() {
            @Override
            protected boolean hasError(HttpStatus statusCode) {
                // With only 401 treated as an error, DefaultResponseErrorHandler raises
                // HttpClientErrorException for that status alone, and it is caught below.
                return statusCode == HttpStatus.UNAUTHORIZED;
            }
        });

        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.MULTIPART_FORM_DATA);
        HttpEntity<Object> entity = new HttpEntity<Object>(params, headers);

        try {
            return restTemplate.postForObject(url, entity, responseType);
        } catch (HttpClientErrorException e) {
            Log.d("ApiUtils", "Token de acesso recusado, renovando");
        }

        LoginUtils loginUtils = new LoginUtils(context);
        String refreshToken = loginUtils.getToken(TypeToken.REFRESH_TOKEN);
        // No stored refresh token means no renewal and a null result; otherwise /token is called
        // with two empty strings and the refresh token.
        LoginResponse login = refreshToken == null ? null
                : LoginUtils.login(context.getString(R.string.api_base_url) + "/token", "", "", refreshToken);
        if (login == null || login.getAccessToken() == null || login.getAccessToken().isEmpty())
            return null;
        // Saved before the retry so later calls use the renewed tokens.
        loginUtils.saveToken(login.getAccessToken(), TypeToken.ACCESS_TOKEN);
        loginUtils.saveToken(login.getRefreshToken(), TypeToken.REFRESH_TOKEN);

        // Only the first access_token value, up to the next &, is swapped:
        // ...?access_token=old&x=1 becomes ...?access_token=new&x=1. A URL without that parameter
        // is posted unchanged.
        String novaUrl = url.replaceFirst("access_token=[^&]*", "access_token=" + login.getAccessToken());
        try {
            return restTemplate.postForObject(novaUrl, entity, responseType);
        } catch (HttpClientErrorException e) {
            // A second 401 ends with null; there is no further renewal.
            return null;
        }
    }
}
