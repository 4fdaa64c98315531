/*
 * Formats dates and re-formats date texts with a new SimpleDateFormat on each call, so no
 * formatter is shared between threads.
 */
package com.ralbefen.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

	public static String dateToString(String sPattern, Date date) {
		return new SimpleDateFormat(sPattern).format(date);
	}

	/**
	 * Re-formats a date text, e.g. ("202612181030", "yyyyMMddHHmm", "yyyy-MM-dd HH:mm").
	 */
	public static String convertFormat(String sText, String sFromPattern, String sToPattern) throws ParseException {
		if (sText == null) throw new ParseException("null date", 0);
		// parse reads from the start and ignores trailing text. Because parsing is lenient by
		// default, a month of 13 rolls into January of the next year.
		return dateToString(sToPattern, new SimpleDateFormat(sFromPattern).parse(sText));
	}
}
