package com.dratero.sexlogcam.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Resposta comum da API: code "0" é sucesso; error e error_description vêm nos erros do OAuth.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonResponse {

	private String code;
	private String message;
	private String error;
	@JsonProperty("error_description")
	private String errorDescription;

	public String getCode() {
		return code;
	}

	public String getMessage() {
		return message;
	}

	public String getError() {
		return error;
	}

	public String getErrorDescription() {
		return errorDescription;
	}
}
