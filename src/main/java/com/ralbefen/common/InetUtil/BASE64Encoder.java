package com.ralbefen.common.InetUtil;

import java.util.Base64;

public class BASE64Encoder {

	/**
	 * Base64 in lines of 76 characters, each ending with a line break.
	 */
	public String encodeBuffer(byte[] ba) {
		String s = Base64.getMimeEncoder(76, new byte[] { '\n' }).encodeToString(ba);
		return s + "\n";
	}
}
