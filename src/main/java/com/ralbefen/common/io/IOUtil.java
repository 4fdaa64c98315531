package com.ralbefen.common.io;

public class IOUtil {

	/**
	 * Closes streams, readers, writers, sockets, channels and the common.sql wrappers, ignoring
	 * null and any error.
	 */
	public static void closeQuietly(AutoCloseable c) {
		if (c == null) return;
		try {
			c.close();
		} catch (Exception e) {
			// ignored
		}
	}
}
