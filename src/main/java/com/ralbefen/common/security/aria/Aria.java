package com.ralbefen.common.security.aria;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * ARIA-128 (ECB, PKCS7 padding) through Bouncy Castle, for passwords kept encrypted in global.conf
 * (cipher=on).
 */
public class Aria {

	/** The 128-bit key the stored passwords are encrypted under. */
	static final byte[] KEY = "ralbefen-tms-key".getBytes(StandardCharsets.US_ASCII);

	/**
	 * Decrypts a Base64 ARIA-encrypted text; a value that does not decrypt throws
	 * IllegalArgumentException.
	 */
	public static String wiseuDecrypt(String sEncrypted) {
		try {
			byte[] baIn = Base64.getMimeDecoder().decode(sEncrypted.trim());
			PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new ARIAEngine());
			c.init(false, new KeyParameter(KEY));
			byte[] baOut = new byte[c.getOutputSize(baIn.length)];
			int iLen = c.processBytes(baIn, 0, baIn.length, baOut, 0);
			iLen += c.doFinal(baOut, iLen);
			return new String(Arrays.copyOf(baOut, iLen), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new IllegalArgumentException("ARIA decrypt failed", e);
		}
	}
}
