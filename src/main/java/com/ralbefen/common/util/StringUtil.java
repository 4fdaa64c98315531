package com.ralbefen.common.util;

public class StringUtil {

	public static boolean equalsAny(String s, String[] saValues) {
		if (s == null || saValues == null) return false;
		for (String sValue : saValues) {
			if (s.equals(sValue)) return true;
		}
		return false;
	}

	/**
	 * Null-safe substring; begin and end are clamped to the length.
	 */
	public static String substring(String s, int iBegin, int iEnd) {
		if (s == null) return null;
		int iLen = s.length();
		iEnd = Math.min(Math.max(iEnd, 0), iLen);
		iBegin = Math.min(Math.max(iBegin, 0), iEnd);
		return s.substring(iBegin, iEnd);
	}

	public static String replaceNull(String s, String sDefault) {
		return s == null ? sDefault : s;
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * True when the bytes are well-formed UTF-8. A sequence cut off by the end of the array counts
	 * as well-formed, since a read buffer may end inside a character.
	 */
	public static boolean isUTF8(byte[] ba) {
		if (ba == null) return false;
		int i = 0;
		while (i < ba.length) {
			int b = ba[i] & 0xff;
			int iMore;
			if (b < 0x80) iMore = 0;
			else if (b >= 0xc2 && b <= 0xdf) iMore = 1;
			else if (b >= 0xe0 && b <= 0xef) iMore = 2;
			else if (b >= 0xf0 && b <= 0xf4) iMore = 3;
			else return false;
			for (int j = 1; j <= iMore; j++) {
				if (i + j >= ba.length) return true;
				if ((ba[i + j] & 0xc0) != 0x80) return false;
			}
			i += iMore + 1;
		}
		return true;
	}
}
