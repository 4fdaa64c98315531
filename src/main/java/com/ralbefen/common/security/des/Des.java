/*
 * Encrypts a UTF-8 text to raw DES bytes and decrypts such bytes back to text. Each call builds
 * its own Cipher through cipher, so the class keeps no state, and any failure comes out as
 * IllegalArgumentException, including a null seed or text.
 */
package com.ralbefen.common.security.des;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES (ECB, PKCS5 padding) keyed by the first 8 bytes of a seed, zero-padded when shorter.
 */
public class Des {

	public static byte[] encrypt(String sSeed, String sText) {
		try {
			// PKCS5 padding rounds the output up to the next multiple of 8 and always adds at
			// least one byte: 5 text bytes give 8, and 8 give 16.
			return cipher(Cipher.ENCRYPT_MODE, sSeed).doFinal(sText.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalArgumentException("DES encrypt failed", e);
		}
	}

	public static String decrypt(String sSeed, byte[] ba) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, sSeed).doFinal(ba), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("DES decrypt failed", e);
		}
	}

	private static Cipher cipher(int iMode, String sSeed) throws Exception {
		// Bytes past the eighth are dropped, so seeds that share their first 8 UTF-8 bytes, such
		// as "abcdefgh1" and "abcdefgh2", give the same key.
		byte[] baKey = Arrays.copyOf(sSeed.getBytes(StandardCharsets.UTF_8), 8);
		Cipher c = Cipher.getInstance("DES/ECB/PKCS5Padding");
		c.init(iMode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(baKey)));
		return c;
	}
}
