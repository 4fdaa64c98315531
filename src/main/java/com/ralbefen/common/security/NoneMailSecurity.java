/*
 * Pass-through mail encoder: every encode overload returns the message unchanged, ignoring the key
 * and extra arguments.
 */
package com.ralbefen.common.security;

import java.util.Properties;

public class NoneMailSecurity implements MailSecurity {

	@Override
	public String encode(String msg, String securityKey) throws Exception {
		return msg;
	}

	@Override
	public void setAdditionalConfig(Properties additionalConfig) throws Exception {
		// No settings are stored, so any argument, including null, is accepted.
		;
	}

	@Override
	public String encode(String msg, String securityKey, String infoMsg) throws Exception {
		return msg;
	}

	@Override
	public String encode(String msg, String securityKey, String[] attachFilePathArray) throws Exception {
		return msg;
	}
}
