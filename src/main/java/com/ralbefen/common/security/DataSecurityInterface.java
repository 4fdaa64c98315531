package com.ralbefen.common.security;

/**
 * DataSecurity calls setSecretKey and setKsign once, right after instantiation. Only then does it
 * call the one-argument variants, which use that key.
 */
public interface DataSecurityInterface {

	public String encrypt(String context, String secretKey) throws Exception;

	public String decrypt(String context, String secretKey) throws Exception;

	public String encrypt(String context) throws Exception;

	public String decrypt(String context) throws Exception;

	public void setSecretKey(String secretKey);

	/**
	 * domainNm및 csPort를 설정한다.
	 * @param domainNm ksign server domain
	 * @param csPort ksign server port
	 */
	public void setKsign(String domainNm, String csPort);
}
