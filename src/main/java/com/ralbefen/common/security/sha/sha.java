/*
 * Hashes the string's platform-charset bytes with SHA-1 and returns the digest as Base64. When
 * debug logging is on, it logs the lengths and a hex dump.
 */
package com.ralbefen.common.security.sha;

import com.ralbefen.common.security.Cipher;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class sha {
	private final static Logger logger = LoggerFactory.getLogger(sha.class.getName());

	public static String encrypt(String plainText) {
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (NoSuchAlgorithmException e) {
			logger.error(e.getMessage());
		}
		md.update(plainText.getBytes());
		// SHA-1 always yields 20 bytes, so the Base64 string is 28 characters, including one "=".
		byte[] digest = md.digest();
		String base64 = Base64.encodeBase64String(digest);
		if (logger.isDebugEnabled()) {
			logger.debug("PLAIN TEXT: " + plainText.length());
			Cipher.hexDump("CipherText", digest);
			logger.debug("BASE64: " + base64.length());
			logger.debug(base64);
		}
		return base64;
	}

}
