/*
 * Wraps a PreparedStatement so string parameters pass through the codec's encode before binding.
 * Int and long values and the update pass straight through, and toString gives the prepared SQL
 * text.
 */
package com.ralbefen.common.sql;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Only classes in com.ralbefen.common.sql can construct it, since the constructor is
 * package-private.
 */
public class iPreparedStatement implements AutoCloseable {
	private PreparedStatement m_pstmt;
	private String m_sSql;
	private iCodec m_codec;

	iPreparedStatement(PreparedStatement pstmt, String sSql, iCodec codec) {
		m_pstmt = pstmt;
		m_sSql = sSql;
		m_codec = codec;
	}

	public void setString(int iIndex, String s) throws SQLException {
		// A null value is bound as null without calling the codec.
		m_pstmt.setString(iIndex, (m_codec == null || s == null) ? s : m_codec.encode(s));
	}

	public void setInt(int iIndex, int i) throws SQLException {
		m_pstmt.setInt(iIndex, i);
	}

	public void setLong(int iIndex, long l) throws SQLException {
		m_pstmt.setLong(iIndex, l);
	}

	public int executeUpdate() throws SQLException {
		return m_pstmt.executeUpdate();
	}

	@Override
	public String toString() {
		return m_sSql;
	}

	@Override
	public void close() throws SQLException {
		m_pstmt.close();
	}
}
