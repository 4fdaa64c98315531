/*
 * Builds one shared SqlMapClient from an SqlMapConfig resource and global.conf properties, then
 * forwards each data call to it. init must run first: until it succeeds, m_smc is null and every
 * other method throws NullPointerException. A later init replaces the client for all callers.
 */
package com.ralbefen.sw.lib.data;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.Util;

import java.io.Reader;
import java.sql.SQLException;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A static front of one iBATIS SqlMapClient. The database settings (jdbc.*) come from
 * <wiseu.home>/conf/tms/global.conf, the same keys Conn reads. Transactions are per thread.
 */
public class BaseDao {
	private static final Logger logger = LoggerFactory.getLogger(BaseDao.class);

	/**
	 * This is assigned only after a successful build, so a failed init leaves the previous client
	 * in place.
	 */
	private static SqlMapClient m_smc;

	/**
	 * Loads the SqlMapConfig resource; a failure throws IllegalStateException.
	 */
	public static synchronized void init(String sSqlMapConfig) {
		try (Reader reader = Resources.getResourceAsReader(sSqlMapConfig)) {
			// If wiseu.home is unset, the path begins with "null/", readFileToString throws
			// FileNotFoundException, and init wraps it.
			String sGlobalConf = System.getProperty("wiseu.home") + "/conf/tms/global.conf";
			// Every key of global.conf, not only jdbc.*, becomes a property the SqlMapConfig can
			// refer to as ${key}.
			Properties pProp = Util.stringToProperties(FileUtil.readFileToString(sGlobalConf));
			// with cipher=on the password is decrypted, as Conn does
			if (pProp.getProperty("cipher", "off").trim().equalsIgnoreCase("on"))
				pProp.setProperty("jdbc.password", Aria.wiseuDecrypt(pProp.getProperty("jdbc.password")));
			m_smc = SqlMapClientBuilder.buildSqlMapClient(reader, pProp);
			logger.info("BaseDao initialized with " + sSqlMapConfig + " and " + sGlobalConf);
		} catch (Exception e) {
			throw new IllegalStateException("BaseDao init failed: " + sSqlMapConfig, e);
		}
	}

	public static void startTransaction() throws SQLException {
		m_smc.startTransaction();
	}

	public static void commitTransaction() throws SQLException {
		m_smc.commitTransaction();
	}

	/**
	 * Call this in a finally block after startTransaction. iBATIS rolls back work when
	 * commitTransaction was not reached.
	 */
	public static void endTransaction() throws SQLException {
		m_smc.endTransaction();
	}

	/**
	 * Outside startTransaction, each call like this runs in an automatic transaction of its own.
	 */
	public static Object insert(String sId, Object param) throws SQLException {
		return m_smc.insert(sId, param);
	}

	public static int update(String sId, Object param) throws SQLException {
		return m_smc.update(sId, param);
	}

	public static int delete(String sId, Object param) throws SQLException {
		return m_smc.delete(sId, param);
	}

	public static Object queryForObject(String sId, Object param) throws SQLException {
		return m_smc.queryForObject(sId, param);
	}

	public static List queryForList(String sId) throws SQLException {
		return m_smc.queryForList(sId);
	}

	public static List queryForList(String sId, Object param) throws SQLException {
		return m_smc.queryForList(sId, param);
	}
}
