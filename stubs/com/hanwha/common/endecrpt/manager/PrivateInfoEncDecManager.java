// Stand-in for the KSign client's PrivateInfoEncDecManager, which asks an outside encryption
// server to encrypt; not the real client: it encrypts locally (AES/ECB/PKCS5Padding, Base64)
// with a key derived from the target given to initTarget, so no server is needed.
package com.hanwha.common.endecrpt.manager;

import com.hanwha.common.endecrpt.VO.EncDecVO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class PrivateInfoEncDecManager {

	private String domain = "";
	private String port = "";

	public PrivateInfoEncDecManager() {
	}

	/** Records the target; the key is SHA-256(domain + port), first 16 bytes. */
	public void initTarget(String domain, String port) {
		this.domain = domain == null ? "" : domain;
		this.port = port == null ? "" : port;
	}

	/** Encrypts the local part of an e-mail address and keeps "@domain"; no '@': the whole text. */
	public String encryptEmail(String text, EncDecVO vo) throws Exception {
		if (text == null) {
			return null;
		}
		int at = text.lastIndexOf('@');
		String local = at < 0 ? text : text.substring(0, at);
		String rest = at < 0 ? "" : text.substring(at);
		byte[] enc = cipher(Cipher.ENCRYPT_MODE).doFinal(local.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(enc) + rest;
	}

	public String decryptEmail(String text, EncDecVO vo) throws Exception {
		if (text == null) {
			return null;
		}
		int at = text.indexOf('@'); // Base64 has no '@', so the first one ends the cipher text
		String local = at < 0 ? text : text.substring(0, at);
		String rest = at < 0 ? "" : text.substring(at);
		byte[] dec = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.getDecoder().decode(local));
		return new String(dec, StandardCharsets.UTF_8) + rest;
	}

	private Cipher cipher(int mode) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest((domain + port).getBytes(StandardCharsets.UTF_8));
		Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
		c.init(mode, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"));
		return c;
	}
}
