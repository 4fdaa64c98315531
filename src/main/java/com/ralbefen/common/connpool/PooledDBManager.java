package com.ralbefen.common.connpool;

import com.ralbefen.common.dbcp.ConnectionPoolDriver;

import java.sql.DriverManager;
import java.time.Duration;

import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.impl.GenericObjectPool;

/**
 * Creates named pools on ConnectionPoolDriver's dbcp2 pools and hands them out as PooledConnection.
 */
public class PooledDBManager {
	private static PooledDBManager instance;

	private PooledDBManager() { }

	public static synchronized PooledDBManager getInstance() {
		if (instance == null) instance = new PooledDBManager();
		return instance;
	}

	/**
	 * @param iInit minimum idle connections
	 * @param iMax maximum connections
	 * @param sCodec codec class or short name, null for none
	 * @param iCheckSec seconds between idle checks
	 * @param iIdleSec seconds a connection may stay idle before it is closed
	 * @param iUseSec seconds a connection may stay in use before the pool takes it back
	 * @param bTestWhileIdle whether idle connections are validated at each check
	 */
	@SuppressWarnings("unchecked")
	public PooledConnection createPooledObject(String sName, String sDriver, String sUrl, String sUser, String sPassword,
			int iInit, int iMax, String sCodec, int iCheckSec, int iIdleSec, int iUseSec, boolean bTestWhileIdle) throws Exception {
		ConnectionPoolDriver.connInit(sDriver, sUrl, sUser, sPassword, sCodec, iMax, iMax, iInit, null, sName);
		PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
		GenericObjectPool<PoolableConnection> pool = (GenericObjectPool<PoolableConnection>) driver.getConnectionPool(sName);
		pool.setTimeBetweenEvictionRuns(Duration.ofSeconds(iCheckSec));
		pool.setMinEvictableIdleTime(Duration.ofSeconds(iIdleSec));
		pool.setTestWhileIdle(bTestWhileIdle);
		return new PooledConnection(sName, pool, iUseSec);
	}
}
