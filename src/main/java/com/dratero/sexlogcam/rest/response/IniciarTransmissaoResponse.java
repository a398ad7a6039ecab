package com.dratero.sexlogcam.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Resposta do início da live cam: code, message e result (sala e se o realtime pede autenticação).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class IniciarTransmissaoResponse {

	private String code;
	private String message;
	private Result result;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public Result getResult() {
		return result;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Result {

		private String liveRoomID;
		private boolean autentication;

		public String getLiveRoomID() {
			return liveRoomID;
		}

		public boolean getAutentication() {
			return autentication;
		}
	}
}
