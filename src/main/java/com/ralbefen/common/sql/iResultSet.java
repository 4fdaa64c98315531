/*
 * Wraps a ResultSet so strings read by column name pass through the codec's decode, matching
 * encode on the statement side. next, getInt and close pass straight through.
 */
package com.ralbefen.common.sql;

import java.sql.ResultSet;
import java.sql.SQLException;

public class iResultSet implements AutoCloseable {
	private ResultSet m_rs;
	private iCodec m_codec;

	iResultSet(ResultSet rs, iCodec codec) {
		m_rs = rs;
		m_codec = codec;
	}

	public boolean next() throws SQLException {
		return m_rs.next();
	}

	public String getString(String sColumn) throws SQLException {
		String s = m_rs.getString(sColumn);
		// SQL NULL comes back as null without reaching the codec.
		return (m_codec == null || s == null) ? s : m_codec.decode(s);
	}

	public int getInt(String sColumn) throws SQLException {
		return m_rs.getInt(sColumn);
	}

	@Override
	public void close() throws SQLException {
		m_rs.close();
	}
}
