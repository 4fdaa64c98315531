/*
 * A checked exception that carries only a message text.
 */
package com.ralbefen.sw.tms.tm;

public class InsufficientInfoException extends Exception {
	private static final long serialVersionUID = 1L;

	public InsufficientInfoException(String sMsg) {
		super(sMsg);
	}
}
