package com.dratero.sexlogcam.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Resposta do /token: os dois tokens, ou returnMessage quando o login deve esperar.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginResponse {

	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("refresh_token")
	private String refreshToken;
	private String returnMessage;

	public String getAccessToken() {
		return accessToken;
	}

	public String getRefreshToken() {
		return refreshToken;
	}

	public String getReturnMessage() {
		return returnMessage;
	}
}
