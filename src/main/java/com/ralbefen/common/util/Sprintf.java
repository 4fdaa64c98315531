package com.ralbefen.common.util;

public class Sprintf {

	/**
	 * A printf "%Ns" field: padded to |iWidth|, left-justified for a negative width, and cut to
	 * |iWidth|. Null is taken as "".
	 */
	public static String format(String sText, int iWidth) {
		String s = String.format("%" + (iWidth == 0 ? "" : String.valueOf(iWidth)) + "s", sText == null ? "" : sText);
		int iMax = Math.abs(iWidth);
		return (iMax > 0 && s.length() > iMax) ? s.substring(0, iMax) : s;
	}
}
