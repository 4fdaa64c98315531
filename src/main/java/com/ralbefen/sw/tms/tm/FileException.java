package com.ralbefen.sw.tms.tm;

import java.io.IOException;

/**
 * A settings file that cannot be written.
 */
public class FileException extends IOException {
	private static final long serialVersionUID = 1L;

	public FileException(String sMsg) {
		super(sMsg);
	}
}
