package com.ralbefen.common.connpool;

import com.ralbefen.common.dbcp.ConnectionPoolDriver;
import com.ralbefen.common.sql.iConnection;

import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Map;
import java.util.WeakHashMap;

import org.apache.commons.dbcp2.DelegatingConnection;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.pool2.impl.AbandonedConfig;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * One named pool. Connections are taken with getIConnection and given back with freeIConnection,
 * or dropped from the pool with closeIConnection.
 */
public class PooledConnection {
	private final String m_sName;
	private final GenericObjectPool<PoolableConnection> m_pool;
	private final int m_iUseSec;
	/** the time each physical connection was first handed out, which is when the pool created it */
	private final Map<Connection, Long> m_mCreateTime = new WeakHashMap<Connection, Long>();

	PooledConnection(String sName, GenericObjectPool<PoolableConnection> pool, int iUseSec) {
		m_sName = sName;
		m_pool = pool;
		m_iUseSec = iUseSec;
		setFreeUsingConnection(true);
	}

	/**
	 * The query that validates a connection before it is handed out.
	 */
	public void setQuery(String sSql) {
		((PoolableConnectionFactory) m_pool.getFactory()).setValidationQuery(sSql);
	}

	/**
	 * Whether the pool takes back a connection kept in use longer than its use time.
	 */
	public void setFreeUsingConnection(boolean bFree) {
		AbandonedConfig ac = new AbandonedConfig();
		ac.setRemoveAbandonedOnMaintenance(bFree);
		ac.setRemoveAbandonedTimeout(Duration.ofSeconds(m_iUseSec));
		m_pool.setAbandonedConfig(ac);
	}

	public iConnection getIConnection() throws SQLException {
		iConnection con = ConnectionPoolDriver.getConnection(m_sName);
		synchronized (m_mCreateTime) {
			m_mCreateTime.putIfAbsent(pooled(con), System.currentTimeMillis());
		}
		return con;
	}

	public void freeIConnection(iConnection con) throws SQLException {
		con.close();
	}

	/**
	 * Closes the connection itself, so the pool drops it instead of taking it back.
	 */
	public void closeIConnection(iConnection con) throws Exception {
		pooled(con).close();
		con.close();
	}

	/**
	 * The time in ms the pool created the connection.
	 */
	public long getIConCreateTime(iConnection con) throws SQLException {
		synchronized (m_mCreateTime) {
			Long l = m_mCreateTime.get(pooled(con));
			if (l == null) throw new SQLException("connection not from pool " + m_sName);
			return l.longValue();
		}
	}

	private static Connection pooled(iConnection con) throws SQLException {
		Connection c = con.getConnection();
		if (!(c instanceof DelegatingConnection)) throw new SQLException("not a pooled connection");
		return ((DelegatingConnection<?>) c).getInnermostDelegateInternal();
	}
}
