/*
 * Wraps a Statement so each result set from executeQuery carries the same codec.
 */
package com.ralbefen.common.sql;

import java.sql.SQLException;
import java.sql.Statement;

public class iStatement implements AutoCloseable {
	private Statement m_stmt;
	private iCodec m_codec;

	iStatement(Statement stmt, iCodec codec) {
		m_stmt = stmt;
		m_codec = codec;
	}

	/**
	 * The query text goes to the driver as given, and only strings read back are decoded.
	 */
	public iResultSet executeQuery(String sSql) throws SQLException {
		return new iResultSet(m_stmt.executeQuery(sSql), m_codec);
	}

	@Override
	public void close() throws SQLException {
		m_stmt.close();
	}
}
