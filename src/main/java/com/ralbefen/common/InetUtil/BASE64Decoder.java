package com.ralbefen.common.InetUtil;

import java.util.Base64;

public class BASE64Decoder {

	/**
	 * Decodes Base64 text; line breaks and other non-alphabet characters are skipped.
	 */
	public byte[] decodeBuffer(String s) {
		return Base64.getMimeDecoder().decode(s);
	}
}
