package com.ralbefen.common.security;

import java.util.Properties;

/**
 * setAdditionalConfig supplies algorithm settings before any encode call.
 */
public interface MailSecurity {

	// security 알고리즘에 필요한 추가 설정을 전달한다
	public void setAdditionalConfig(Properties additionalConfig) throws Exception;

	// security 알고리즘에 따라서 메일 메시지를 인코딩한다
	public String encode(String msg, String securityKey) throws Exception;

	public String encode(String msg, String securityKey, String infoMsg) throws Exception;

	public String encode(String msg, String securityKey, String[] attachFilePathArray) throws Exception;
}
