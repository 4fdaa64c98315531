package com.ralbefen.common.sql;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A JDBC connection whose string values pass through a codec (none when null).
 */
public class iConnection implements AutoCloseable {
	private Connection m_con;
	private iCodec m_codec;

	public iConnection(Connection con, iCodec codec) {
		m_con = con;
		m_codec = codec;
	}

	public iStatement createStatement() throws SQLException {
		return new iStatement(m_con.createStatement(), m_codec);
	}

	public iPreparedStatement prepareStatement(String sSql) throws SQLException {
		return new iPreparedStatement(m_con.prepareStatement(sSql), sSql, m_codec);
	}

	/** The wrapped JDBC connection. */
	public Connection getConnection() {
		return m_con;
	}

	@Override
	public void close() throws SQLException {
		m_con.close();
	}
}
