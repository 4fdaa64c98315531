/*
 * A checked exception that carries only a message text.
 */
package com.ralbefen.sw.tms.tm;

public class InvalidFormatException extends Exception {
	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String sMsg) {
		super(sMsg);
	}
}
