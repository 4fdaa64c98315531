package com.ralbefen.common.sql;

/**
 * A named codec (class com.ralbefen.common.sql.iCodec_NAME) converting the strings an iConnection
 * sends to the database (encode) and reads from it (decode).
 */
public interface iCodec {

	public String encode(String s);

	public String decode(String s);
}
