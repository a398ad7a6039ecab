package com.dratero.sexlogcam.realtime.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Mensagem do chat da sala. Sem tokens a mensagem vale "0" (sem presente); cssClass traz os
 * estilos (presented, exhibitionist, gold, silver, bronze).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LivecamMessage {

	private String login = "";
	private String message = "";
	private String tokens = "0";
	private String cssClass = "";

	public String getLogin() {
		return login;
	}

	public String getMessage() {
		return message;
	}

	public String getTokens() {
		return tokens;
	}

	public String getCssClass() {
		return cssClass;
	}
}
