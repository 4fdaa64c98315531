/*
 * Builds named Apache DBCP2 connection pools, registers them with the one PoolingDriver known to
 * DriverManager, and keeps an optional codec object per pool name. The connInit overloads all fill
 * in default values and call the twelve-argument version, which does the setup. getConnection then
 * asks DriverManager for "jdbc:apache:commons:dbcp:" plus the pool name and wraps the result with
 * that pool's codec. run, on the single shared instance, logs pool usage every five minutes and
 * reads the static driver and poolNames, so connInit must have run first. A null pool name stands
 * for "wiseU".
 */
package com.ralbefen.common.dbcp;

import com.ralbefen.common.sql.iCodec;
import com.ralbefen.common.sql.iConnection;

import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.dbcp2.ConnectionFactory;
import org.apache.commons.dbcp2.DriverManagerConnectionFactory;
import org.apache.commons.dbcp2.PoolableConnection;
import org.apache.commons.dbcp2.PoolableConnectionFactory;
import org.apache.commons.dbcp2.PoolingDriver;
import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectionPoolDriver extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(ConnectionPoolDriver.class);
	/**
	 * Set by each connInit call and read by run.
	 */
	private static PoolingDriver driver;
	/**
	 * Maps pool name to codec; a value is null when the pool was set up without one.
	 */
	private static HashMap<String, iCodec> codec = new HashMap<String, iCodec>();
	private static final String defaultName = "wiseU";
	/**
	 * Snapshot of registered pool names, refreshed at the end of each connInit for run to walk.
	 */
	private static String[] poolNames;
	/**
	 * Created lazily on first request and kept for later calls.
	 */
	private static ConnectionPoolDriver instance;
	
	private ConnectionPoolDriver() { }

	public static ConnectionPoolDriver getInstance() {
		if(instance==null) {
			instance = new ConnectionPoolDriver();
		}
		return instance;
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		// The shorter overloads fill in defaults: no codec, 8, 8, 0, no test query, writable, auto-commit on.
		connInit(_driver, _jdbcUrl, _userId,
				_password, null, 8, 8, 0, null, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, 8, 8, 0, null, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, String _poolName, String testQuery) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, 8, 8, 0, testQuery, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, int _maxActive, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, _maxActive, 8, 0, null, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, int _maxActive, int _maxIdle, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, _maxActive, _maxIdle, 0, null, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, int _maxActive, int _maxIdle, int _minIdle, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, _maxActive, _maxIdle, _minIdle, null, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, int _maxActive, int _maxIdle, int _minIdle, String testQuery, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, _maxActive, _maxIdle, _minIdle, testQuery, false, true, _poolName);
	}
	
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, int _maxActive, int _maxIdle, int _minIdle, String testQuery, boolean _readOnly, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		connInit(_driver, _jdbcUrl, _userId,
				_password, _codec, _maxActive, _maxIdle, _minIdle, testQuery, _readOnly, true, _poolName);
	}

	/**
	 * Throws if the codec class cannot be found or created, and in that case the pool and its
	 * codec are not registered.
	 */
	public static void connInit(String _driver, String _jdbcUrl, String _userId,
			String _password, String _codec, int _maxActive, int _maxIdle,
            int _minIdle, String _testQuery, boolean _readOnly,
            boolean _autoCommit, String _poolName) throws ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException {
		iCodec tmpCodec = null;
		 // A missing JDBC driver class is only printed here, so the failure shows up later, when a
		 // connection is first opened.
		 try {
			Class.forName(_driver);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		ConnectionFactory connFactory = new DriverManagerConnectionFactory(_jdbcUrl,
				_userId, _password);
		
		// DB와 Pool간에 연결되는 기능을 하는 역할, Factory...
        PoolableConnectionFactory poolableConnFactory = new PoolableConnectionFactory(connFactory, null);
        // testOnBorrow below is true, so every borrowed connection is checked, using this query
        // when one is given.
        poolableConnFactory.setValidationQuery(_testQuery);
        poolableConnFactory.setDefaultReadOnly (_readOnly);
        poolableConnFactory.setDefaultAutoCommit(_autoCommit);
        
        GenericObjectPoolConfig poolConfig = new GenericObjectPoolConfig();
        // With -1 here and blocking enabled below, a caller waits without limit once _maxActive
        // connections are in use.
        poolConfig.setMaxWaitMillis(-1);	//max 대기 시간 (ms)
        poolConfig.setMaxTotal(_maxActive);	//max 커넥션 수
        poolConfig.setMaxIdle(_maxIdle);
        poolConfig.setMinIdle(_minIdle);	//min 커넥션 수
        poolConfig.setTestOnBorrow(true);
        poolConfig.setTestOnReturn(false);
        // With -1 the idle evictor never runs, so the tests-per-run, idle-time and test-while-idle
        // settings take no effect.
        poolConfig.setTimeBetweenEvictionRunsMillis(-1);
        poolConfig.setNumTestsPerEvictionRun(3);
        poolConfig.setMinEvictableIdleTimeMillis(1800000);
        poolConfig.setTestWhileIdle(false);
        poolConfig.setBlockWhenExhausted(true);
        
        GenericObjectPool<PoolableConnection> pool = new GenericObjectPool<>(poolableConnFactory, poolConfig);
        // The factory needs the pool so that pooled connections are returned to it; this must be
        // set before any connection is borrowed.
        poolableConnFactory.setPool(pool);        
        
		// A null or blank codec stores null for the pool. A name starting with
		// "com.ralbefen.common.sql." (case-insensitive) is loaded as given. Any other name X loads
		// "com.ralbefen.common.sql.iCodec_X".
		if(_codec!=null && _codec.trim().length()>0) {
			if(_codec.toLowerCase().startsWith("com.ralbefen.common.sql.")) {
				tmpCodec = (iCodec)Class.forName(_codec).newInstance();
			} else {
				tmpCodec = (iCodec)Class.forName("com.ralbefen.common.sql.iCodec_"+_codec).newInstance();
			}
		}
		// Loading PoolingDriver registers it with DriverManager, which lets getDriver find it by
		// the dbcp URL prefix.
		Class.forName("org.apache.commons.dbcp2.PoolingDriver");
		driver = (PoolingDriver)DriverManager.getDriver("jdbc:apache:commons:dbcp:");
		if(_poolName ==null) _poolName = defaultName;
		driver.registerPool(_poolName, pool);
		logger.info("[ConnectionPoolDriver][" + _poolName + "] max: " + pool.getMaxTotal() + ", min: " + pool.getMinIdle());
		// Stored even when null, replacing any codec kept earlier under the same name.
		codec.put(_poolName, tmpCodec);
        poolNames = driver.getPoolNames();
	}
	
    /**
     * Loops forever; any exception, including an interrupt while sleeping, is swallowed and the
     * loop goes on.
     */
    public void run() {
        StringBuffer sb = new StringBuffer();
        GenericObjectPool pool = null;
        for(;;) {
        	try {
        		sb.setLength(0);
	            for(int i=0; i<poolNames.length; i++) {
	                // The pool is cast to GenericObjectPool because the count and limit getters
	                // used below live there.
	                pool = (GenericObjectPool)driver.getConnectionPool(poolNames[i]);
	                sb.append("[ConnectionPoolDriver][").append(poolNames[i]).append("] Active: ")
	                		.append(pool.getNumActive()).append("/").append(pool.getMaxTotal())
	                		.append(", Idle: ").append(pool.getNumIdle()).append("/").append(pool.getMinIdle()).append("\n");
	            }   
	            logger.debug(sb.toString());
	            // 1000*60*5 = 300000 ms, which is five minutes between reports.
	            sleep(1000*60*5);
        	} catch (Exception e) {
        		// ignore
        	}
        }
    }

	
	public static synchronized iConnection getConnection() throws SQLException {
		return getConnection(defaultName);
	}

	/**
	 * The pool name must be one registered through connInit; the codec passed along may be null.
	 */
	public static synchronized iConnection getConnection(String _poolName) throws SQLException {
		return new iConnection(DriverManager
				.getConnection("jdbc:apache:commons:dbcp:" + _poolName), getCodec(_poolName));
	}

	public static synchronized void freeConnection() throws SQLException {
		freeConnection(defaultName);
	}
	/**
	 * Closes and unregisters the whole named pool rather than a single connection, so later
	 * getConnection calls for that name need a new connInit.
	 */
	public static synchronized void freeConnection(String _poolName)
			throws SQLException {
		// Poolfactory, Pool들을 관리할 수 있는 역할을 제공 및 기능들 (DriveManager)

		PoolingDriver driver = (PoolingDriver) DriverManager
				.getDriver("jdbc:apache:commons:dbcp:");
		driver.closePool(_poolName);
	}
	
	public static iCodec getCodec() {
		return getCodec(defaultName);
	}
	/**
	 * Returns null both for a pool without a codec and for a name that was never registered.
	 */
	public static iCodec getCodec(String _poolName) {
		return codec.get(_poolName);
	}
	
}
