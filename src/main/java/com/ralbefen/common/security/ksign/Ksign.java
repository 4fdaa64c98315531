/*
 * Implements DataSecurityInterface by handing every encrypt and decrypt to the
 * PrivateInfoEncDecManager email routines. One static manager and one EncDecVO are shared by all
 * instances. setKsign must run first to create them. Otherwise aMan is still null and each call
 * throws NullPointerException. The key arguments and setSecretKey have no effect on the result.
 */
package com.ralbefen.common.security.ksign;

import com.hanwha.common.endecrpt.VO.EncDecVO;
import com.hanwha.common.endecrpt.manager.PrivateInfoEncDecManager;
import com.ralbefen.common.security.DataSecurityInterface;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Ksign  implements DataSecurityInterface {
	private static final Logger logger = LoggerFactory.getLogger(Ksign.class.getName());

	private static PrivateInfoEncDecManager aMan = null;
	private static EncDecVO eVo = null;

	private String key = "";

	@Override
	public String encrypt(String plainText, String key) throws Exception {
		// The key parameter is ignored, and the shared eVo supplies the caller identity.
		return aMan.encryptEmail(plainText, eVo);
	}

	@Override
	public String decrypt(String securityText, String key) throws Exception {
		return aMan.decryptEmail(securityText, eVo);
	}

	@Override
	public String encrypt(String plainText) throws Exception {
		return encrypt(plainText, key);
	}

	@Override
	public String decrypt(String securityText) throws Exception {
		return decrypt(securityText, key);
	}

	@Override
	public void setSecretKey(String key) { }

	@Override
	public void setKsign(String domainNm, String serverPort) {
        // Only the first call creates the manager. Later calls with another domain or port leave
        // the static instance as it is.
        if (aMan == null) {
            aMan = new PrivateInfoEncDecManager();
            aMan.initTarget(domainNm, serverPort);
        }

        if (eVo == null) {
        	eVo = new EncDecVO();
        	eVo.setUserId("N/A");
        	try {
        		eVo.setIp(InetAddress.getLocalHost().getHostAddress());
        		logger.info("ksign server connect successed..........");
			} catch (UnknownHostException e) {
				eVo.setIp("0.0.0.0");
				logger.error("Fail to Get SDBAPI Infomation... (Fail getInstance())");
			}
        }
	}

	/**
	 * Demonstrates the required order: configure with setKsign, then encrypt and decrypt.
	 */
	public static void main(String[] args) {
		Ksign ksign = new Ksign();
		ksign.setKsign("gateway.example", "9003");

		try {
			System.out.println(ksign.encrypt("user@mail.example"));
			System.out.println(ksign.decrypt("vv5JWG3lbrJkK3vHc2cfJw==@mail.example"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
