package com.ralbefen.common.sql;

import java.sql.DriverManager;

/**
 * Opens a single (unpooled) iConnection.
 */
public class iDriverManager {

	/**
	 * The codec is a class name or a short name X for com.ralbefen.common.sql.iCodec_X; null or
	 * blank means none.
	 */
	public static iConnection getConnection(String sDriver, String sUrl, String sUser, String sPassword, String sCodec) throws Exception {
		Class.forName(sDriver);
		iCodec codec = null;
		if (sCodec != null && sCodec.trim().length() > 0) {
			String sClass = sCodec.trim();
			if (!sClass.toLowerCase().startsWith("com.ralbefen.common.sql.")) sClass = "com.ralbefen.common.sql.iCodec_" + sClass;
			codec = (iCodec) Class.forName(sClass).getDeclaredConstructor().newInstance();
		}
		return new iConnection(DriverManager.getConnection(sUrl, sUser, sPassword), codec);
	}
}
