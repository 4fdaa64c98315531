/*
 * A checked exception that carries only a message text.
 */
package com.ralbefen.sw.tms.tm;

public class DuplicateKeyException extends Exception {
	private static final long serialVersionUID = 1L;

	public DuplicateKeyException(String sMsg) {
		super(sMsg);
	}
}
