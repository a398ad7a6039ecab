package com.dratero.sexlogcam.realtime.json;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Mensagem do canal de dados da sala: saldo, pessoas online e presente (name, description, lang).
 * O que a mensagem não traz fica com o valor que a tela ignora (0, -1, "").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LivecamData {

	private int balance;
	private int connections = -1;
	private String name = "";
	private String description = "";
	private String lang = "";

	public int getBalance() {
		return balance;
	}

	public int getConnections() {
		return connections;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public String getLang() {
		return lang;
	}
}
