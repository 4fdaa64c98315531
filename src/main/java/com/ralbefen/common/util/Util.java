package com.ralbefen.common.util;

import java.io.IOException;
import java.io.StringReader;
import java.io.UncheckedIOException;
import java.util.Enumeration;
import java.util.Properties;

/**
 * Helpers for "name=value" settings texts. Edits keep every other line as it is.
 */
public class Util {

	public static Properties stringToProperties(String sText) {
		Properties p = new Properties();
		try {
			p.load(new StringReader(sText == null ? "" : sText));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return p;
	}

	/**
	 * The value of the "name=value" line, or "" when there is none.
	 */
	public static String getValueOfName(String sText, String sName) {
		String[] saLines = sText.split("\n", -1);
		for (String sLine : saLines) {
			if (isNameLine(sLine, sName)) {
				return sLine.substring(sLine.indexOf('=') + 1).trim();
			}
		}
		return "";
	}

	/**
	 * The text with the line of sName set to sValue; the line is appended when absent.
	 */
	public static String replaceValueOfName(String sText, String sName, String sValue) {
		if (hasName(sText, sName)) {
			return modifyValueOfName(sText, sName, sValue);
		}
		String sSep = sText.contains("\r\n") ? "\r\n" : "\n";
		if (sText.length() > 0 && !sText.endsWith("\n")) {
			sText += sSep;
		}
		return sText + sName + "=" + sValue + sSep;
	}

	/**
	 * The text with the existing line of sName set to sValue; unchanged when there is no such line.
	 */
	public static String modifyValueOfName(String sText, String sName, String sValue) {
		String[] saLines = sText.split("\n", -1);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < saLines.length; i++) {
			String sLine = saLines[i];
			if (isNameLine(sLine, sName)) {
				sLine = sLine.substring(0, sLine.indexOf('=') + 1) + sValue + (sLine.endsWith("\r") ? "\r" : "");
			}
			sb.append(sLine);
			if (i < saLines.length - 1) sb.append('\n');
		}
		return sb.toString();
	}

	private static boolean hasName(String sText, String sName) {
		for (String sLine : sText.split("\n")) {
			if (isNameLine(sLine, sName)) return true;
		}
		return false;
	}

	/** whether the line is the "name=value" line of sName */
	private static boolean isNameLine(String sLine, String sName) {
		int iEq = sLine.indexOf('=');
		return iEq > 0 && sLine.substring(0, iEq).trim().equals(sName);
	}

	/**
	 * Replaces each ${KEY} of the template with the value of KEY in pValues.
	 */
	public static String getCombinedString(String sTemplate, Properties pValues) {
		String sResult = sTemplate;
		Enumeration<?> enu = pValues.propertyNames();
		while (enu.hasMoreElements()) {
			String sKey = (String) enu.nextElement();
			sResult = sResult.replace("${" + sKey + "}", pValues.getProperty(sKey));
		}
		return sResult;
	}
}
