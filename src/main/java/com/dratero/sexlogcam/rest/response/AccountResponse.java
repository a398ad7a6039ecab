/*
 * Jackson target for the account endpoint, read through result and then account; unknown keys are
 * ignored at every level.
 */
package com.dratero.sexlogcam.rest.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Informações da conta: {result: {account: {login, genero, urlAvatar}}}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountResponse {

	private Result result;

	public Result getResult() {
		return result;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Result {

		private Account account;

		public Account getAccount() {
			return account;
		}
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	public static class Account {

		/**
		 * Fields absent from the JSON keep the empty-string defaults, while a missing result or
		 * account object stays null.
		 */
		private String login = "";
		private String genero = "";
		private String urlAvatar = "";

		public String getLogin() {
			return login;
		}

		public String getGenero() {
			return genero;
		}

		public String getUrlAvatar() {
			return urlAvatar;
		}
	}
}
