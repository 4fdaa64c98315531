/*
 * Turns strings into Base64 ciphertext and back with DES or triple DES, and converts between byte
 * arrays and hex text. The three-argument encrypt and decrypt build a JCE key from the password
 * bytes and run the cipher in ECB mode with PKCS5 padding. The two-argument pair hands the bytes
 * to Des and trims the result. The one-argument pair fills in the class's fixed seed.
 */
package com.ralbefen.common.security.des;

import com.ralbefen.common.InetUtil.BASE64Decoder;
import com.ralbefen.common.InetUtil.BASE64Encoder;

import java.security.spec.KeySpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;

public class xCryption {

	private static final String seed = "changeme";

	/**
	 * Any algorithm name other than "DES" (case-insensitive) gets a DESede key spec. The key comes
	 * from the password bytes in the platform charset, and the JCE needs at least 8 bytes for DES
	 * and 24 for DESede.
	 */
	public static String encrypt(String aPassword, String aMessage, String aAlgorithm) throws Exception {
		KeySpec keySpec;
		if (aAlgorithm.equalsIgnoreCase("DES")) {
			keySpec = new DESKeySpec(aPassword.getBytes());
		} else {
			keySpec = new DESedeKeySpec(aPassword.getBytes());
		}
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(aAlgorithm);
		SecretKey key = keyFactory.generateSecret(keySpec);
		Cipher c = Cipher.getInstance(aAlgorithm + "/ECB/PKCS5Padding");
		c.init(Cipher.ENCRYPT_MODE, key);
		byte[] input = aMessage.getBytes();
		byte[] encrypted = c.doFinal(input);
		BASE64Encoder enc = new BASE64Encoder();
		// Unlike the two-argument encrypt, the encoded text is returned without trimming.
		return enc.encodeBuffer(encrypted);
	}

	public static String decrypt(String aPassword, String aMessage, String aAlgorithm) throws Exception {
		KeySpec keySpec;
		if (aAlgorithm.equalsIgnoreCase("DES")) {
			keySpec = new DESKeySpec(aPassword.getBytes());
		} else {
			keySpec = new DESedeKeySpec(aPassword.getBytes());
		}
		SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(aAlgorithm);
		SecretKey key = keyFactory.generateSecret(keySpec);
		Cipher c = Cipher.getInstance(aAlgorithm + "/ECB/PKCS5Padding");
		c.init(Cipher.DECRYPT_MODE, key);
		BASE64Decoder dec = new BASE64Decoder();
		// The input must be Base64 of a whole number of cipher blocks, because doFinal strips the
		// PKCS5 padding and fails on bad padding.
		byte[] output = c.doFinal(dec.decodeBuffer(aMessage));
		return new String(output);
	}
	/**
	 * DES 복호화를 위한 함수
	 *
	 * @param	seed	key값
	 * @param	message	암호화된 문자열 패턴-BASE64
	 * @return 복호화 문자열
	 */
	public static String decrypt(String seed, String message) {
		BASE64Decoder dec = new BASE64Decoder();
		byte[] deValue = dec.decodeBuffer(message);

		String strDecrypt = Des.decrypt(seed, deValue);
		// The trim also strips leading and trailing whitespace that belonged to the plaintext, so
		// such text does not round-trip unchanged.
		return strDecrypt.trim();
	}

	public static String decrypt(String message) {
		// A null message gives "" here, while encrypt(null) gives null.
		if (message == null) return "";
		return decrypt(seed, message);
	}

	/**
	 * DES 암호화를 위한 함수
	 *
	 * @param	seed	key값
	 * @param	message	암호화하고자 하는 문자열
	 * @return 암호화된 문자열 패턴-BASE64
	 */
	public static String encrypt(String seed, String message) {
		if (message == null) return null;
		byte[] enValue = Des.encrypt(seed, message);
		BASE64Encoder enc = new BASE64Encoder();
		String strEncrypt = enc.encodeBuffer(enValue);

		return strEncrypt.trim();
	}
	public static String encrypt(String message) {
		return encrypt(seed, message);
	}
	// Hex --> byte[]
	public static byte[] hexToByteArray(String hex){
		if(hex == null || hex.length() == 0) return null;

		// An odd length drops the last character, so "abc" gives the single byte 0xAB. Non-hex
		// pairs throw NumberFormatException.
		byte [] ba = new byte[hex.length() / 2];

		for(int i = 0; i < ba.length; i++){
			ba[i] = (byte) Integer.parseInt(hex.substring(2*i, 2*i+2), 16);
		}

		return ba;
	}

	// byte[] --> Hex
	public static String byteArrayToHex(byte[] ba){
		if(ba == null || ba.length == 0) return null;

		StringBuffer sb = new StringBuffer(ba.length * 2);
		String hexNumber;

	 	for(int x = 0; x < ba.length; x++){
		 	// The byte is masked to 0..255 and padded with "0", then the last two characters are
		 	// kept: 0x0A gives "0a" → "0a", and -1 gives "0ff" → "ff".
		 	hexNumber = "0" + Integer.toHexString(0xff & ba[x]);
		 	sb.append(hexNumber.substring(hexNumber.length() - 2));
		}

		return sb.toString();
	}

}
