/*
 * Diagnostic helpers: a debug-level hex dump of a byte array, an info-level dump of selected JVM
 * and OS system properties, and a format check that a string is one or more 32-character
 * hexadecimal blocks.
 */
package com.ralbefen.common.security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Cipher {

	private static final Logger logger = LoggerFactory.getLogger(Cipher.class.getName());

	public static final void hexDump(String message, byte[] bytes) {

		if (logger.isDebugEnabled()) {
			logger.debug(message + ", Bytes: " + bytes.length);
	
			StringBuffer sb = new StringBuffer();
			boolean dumped = false;
	
			for (int i = 0; i < bytes.length; i++) {
				dumped = false;
	
				sb.append(String.format("%02X ", bytes[i]));
	
				// A line is logged after every 16th byte, so 20 bytes give one line of 16 and then
				// a final line of 4.
				if ((i != 0) && (((i + 1) % 16) == 0)) {
					dumped = true;
	
					logger.debug(sb.toString());
					sb.setLength(0);
				}
			}
	
			// This flushes the remainder; with exactly 16 bytes the last pass already logged it,
			// while an empty array logs one empty line.
			if (dumped == false) {
				logger.debug(sb.toString());
				sb.setLength(0);
			}
		}

	}

	public static void showSystemInfo() {

		if (logger.isInfoEnabled()) {
			final String infos[] = { "os.name", "os.version", "os.arch",
				"java.vm.vendor", "java.vm.name", "java.vm.version",
				"java.runtime.name", "java.runtime.version" };

			logger.info("============================================================");

			for (int i = 0; i < infos.length; i++) {
				logger.info("  " + infos[i] + ": " + System.getProperty(infos[i]));
			}

			logger.info("============================================================");
		}

	}

	public static boolean isCipherShinhanCard(String shinhanCard) {

		// matches needs the whole string to match, so valid lengths are 32, 64 and so on, and an
		// empty string fails.
		String regex = "([0-9A-Fa-f]{32})+";

		return shinhanCard.matches(regex);

	}

}
