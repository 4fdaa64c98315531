/*
 * Sets up one or two JDBC connection pools from a properties string, then hands connections out
 * and takes them back. init must run first. It reads the jdbc.* keys, validates them, expands
 * short codec names, decrypts passwords when cipher is on, and stores the pools and close time in
 * static fields that get and free share. get prefers the primary pool and uses the secondary only
 * when the primary is null and dual mode is on. free returns a connection to its pool or closes it
 * once its age passes the close time, trying the secondary pool when the primary call throws.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.common.connpool.PooledConnection;
import com.ralbefen.common.connpool.PooledDBManager;
import com.ralbefen.common.security.aria.Aria;
import com.ralbefen.common.security.des.xCryption;
import com.ralbefen.common.sql.iConnection;
import com.ralbefen.common.util.Util;

import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Conn {

	private static final Logger logger = LoggerFactory.getLogger(Conn.class);

	private static PooledDBManager m_pdbmManager;
	private static PooledConnection m_pcDefault;
	private static PooledConnection m_pcDefault2;
	private static int m_iConnCloseTime;

	/**
	 * Throws before any pool is built if a required key is missing. Driver, url and user must be
	 * non-empty, while password and codec may be empty but not absent.
	 */
	public static void init(String _sGlobalConf) throws Exception {
		Properties pProp = Util.stringToProperties(_sGlobalConf);
		String sDriver = pProp.getProperty("jdbc.driver");
		String sUrl = pProp.getProperty("jdbc.url");
		String sUser = pProp.getProperty("jdbc.user");
		String sPwd = pProp.getProperty("jdbc.password");
		String sCodec = pProp.getProperty("jdbc.codec");
		// Trimming and lowercasing means " ON " also enables cipher, and a missing key defaults to
		// off.
		String sTmp = pProp.getProperty("cipher", "off").trim().toLowerCase();
		boolean bCipher = sTmp.equals("on");

		logger.info("jdbc.driver = " + sDriver);
		logger.info("jdbc.url = " + sUrl);
		logger.info("jdbc.user = " + sUser);
		logger.info("jdbc.codec = " + sCodec);
		logger.info("cipher = " + sTmp);

		if (sDriver == null || sDriver.length() == 0)
			throw new Exception("jdbc.driver not specified in global.conf");
		if (sUrl == null || sUrl.length() == 0)
			throw new Exception("jdbc.url not specified in global.conf");
		if (sUser == null || sUser.length() == 0)
			throw new Exception("jdbc.user not specified in global.conf");
		if (sPwd == null)
			throw new Exception("jdbc.password not specified in global.conf");
		if (sCodec == null)
			throw new Exception("jdbc.codec not specified in global.conf");

		sCodec = sCodec.trim();
		// A value with no dot, or starting with one, is a short codec name; "X" becomes
		// "com.ralbefen.common.sql.iCodec_X", and empty means no codec.
		if (sCodec.indexOf('.') <= 0) {
			if (!sCodec.equals(""))
				sCodec = "com.ralbefen.common.sql.iCodec_" + sCodec;
			else
				sCodec = null;
		}
		if (bCipher) {
			// The primary password is decrypted with Aria, while the secondary one below uses
			// xCryption, so each stored value must be encrypted with its own scheme.
			sPwd = Aria.wiseuDecrypt(sPwd);
		}

		String sDriver2 = null;
		String sUrl2 = null;
		String sUser2 = null;
		String sPwd2 = null;
		String sCodec2 = null;
		// Secondary settings are read and checked only in dual mode. Otherwise they stay null and
		// no second pool is created.
		if (Config.getDbDual().equals("on")) {
			sDriver2 = pProp.getProperty("jdbc.driver2");
			sUrl2 = pProp.getProperty("jdbc.url2");
			sUser2 = pProp.getProperty("jdbc.user2");
			sPwd2 = pProp.getProperty("jdbc.password2");
			sCodec2 = pProp.getProperty("jdbc.codec2");
			sTmp = pProp.getProperty("cipher2", "off").trim().toLowerCase();
			boolean bCipher2 = sTmp.equals("on");

			logger.info("jdbc.driver2 = " + sDriver2);
			logger.info("jdbc.url2 = " + sUrl2);
			logger.info("jdbc.user2 = " + sUser2);
			logger.info("jdbc.codec2 = " + sCodec2);
			logger.info("cipher2 = " + sTmp);

			if (sDriver2 == null || sDriver2.length() == 0)
				throw new Exception("jdbc.driver2 not specified in global.conf");
			if (sUrl2 == null || sUrl2.length() == 0)
				throw new Exception("jdbc.url2 not specified in global.conf");
			if (sUser2 == null || sUser2.length() == 0)
				throw new Exception("jdbc.user2 not specified in global.conf");
			if (sPwd2 == null)
				throw new Exception("jdbc.password2 not specified in global.conf");
			if (sCodec2 == null)
				throw new Exception("jdbc.codec2 not specified in global.conf");

			sCodec2 = sCodec2.trim();
			if (sCodec2.indexOf('.') <= 0) {
				if (!sCodec2.equals(""))
					sCodec2 = "com.ralbefen.common.sql.iCodec_" + sCodec2;
				else
					sCodec2 = null;
			}
			if (bCipher2) {
				sPwd2 = xCryption.decrypt(sPwd2);
			}
		}

		m_iConnCloseTime = Config.getConnCloseTime();
		m_pdbmManager = PooledDBManager.getInstance();
		// -1 keeps pooled connections; otherwise they are closed after m_iConnCloseTime minutes
		if (m_iConnCloseTime == -1) {
			m_pcDefault = m_pdbmManager.createPooledObject("default", sDriver, sUrl, sUser, sPwd, Config.getInitConn(),
					Config.getMaxConn(), sCodec, 60, 5 * 60, 10 * 60, true);
			m_pcDefault.setQuery("select dbinfo_seq from nvdbinfo where dbinfo_seq=1");
			if (Config.getDbDual().equals("on")) {
				m_pcDefault2 = m_pdbmManager.createPooledObject("default2", sDriver2, sUrl2, sUser2, sPwd2,
						Config.getInitConn(), Config.getMaxConn(), sCodec2, 60, 5 * 60, 10 * 60, true);
				m_pcDefault2.setQuery("select dbinfo_seq from nvdbinfo where dbinfo_seq=1");
			}
		} else {
			// The primary pool's last timing argument is the close time in seconds, so 30 minutes
			// gives 1800. The secondary pool below passes 10 * 60 in both branches.
			m_pcDefault = m_pdbmManager.createPooledObject("default", sDriver, sUrl, sUser, sPwd, Config.getInitConn(), Config.getMaxConn(),
					sCodec, 60, 5 * 60, m_iConnCloseTime * 60, true);
			// setFreeUsingConnection(false) is set only when the close time is not -1.
			m_pcDefault.setFreeUsingConnection(false);
			m_pcDefault.setQuery("select dbinfo_seq from nvdbinfo where dbinfo_seq=1");
			if (Config.getDbDual().equals("on")) {
				m_pcDefault2 = m_pdbmManager.createPooledObject("default2", sDriver2, sUrl2, sUser2, sPwd2,
						Config.getInitConn(), Config.getMaxConn(), sCodec2, 60, 5 * 60, 10 * 60, true);
				m_pcDefault2.setFreeUsingConnection(false);
				m_pcDefault2.setQuery("select dbinfo_seq from nvdbinfo where dbinfo_seq=1");
			}
		}
	}

	public static iConnection get() throws Exception {
		try {
			iConnection con = null;
			// If init never ran, or failed before this field was set, it is null. With dual mode
			// off the method then returns null rather than throwing.
			if (m_pcDefault != null)
				con = m_pcDefault.getIConnection();
			else if (Config.getDbDual().equals("on"))
				con = m_pcDefault2.getIConnection();
			return con;
		} catch (Exception e) {
			logger.error(null, e);
			// In dual mode a failure is logged and null is returned, so callers must check for
			// null. Otherwise the exception propagates to the caller.
			if (Config.getDbDual().equals("on")) {
				logger.error(null, e);
				return null;
			} else
				throw e;
		}
	}

	/**
	 * Never throws: any error, including a call made before init while the pools are still null,
	 * reaches the outer handler, which logs only its message.
	 */
	public static void free(iConnection _con) {
		try {
			if (_con == null)
				return;

			// With close time -1, a connection goes back to the pool whatever its age. A failure
			// on the primary pool is retried on the secondary in dual mode.
			if (m_iConnCloseTime == -1) {
				try {
					m_pcDefault.freeIConnection(_con);
				} catch (Exception e) {
					logger.info(null, e);
					if (Config.getDbDual().equals("on")) {
						try {
							m_pcDefault2.freeIConnection(_con);
						} catch (Exception ie) {
							logger.info(null, ie);
						}
					}
				}
				return;
			}

			long lCreateTime;
			try {
				// If the primary pool cannot report a creation time, the connection is closed
				// rather than reused, trying the secondary pool if the primary close fails.
				lCreateTime = m_pcDefault.getIConCreateTime(_con);
			} catch (Exception e) {
				logger.info(null, e);
				try {
					m_pcDefault.closeIConnection(_con);
				} catch (Exception ie) {
					logger.info(null, ie);
					if (Config.getDbDual().equals("on")) {
						try {
							m_pcDefault2.closeIConnection(_con);
						} catch (Exception ie2) {
							logger.info(null, ie2);
						}
					}
				}
				return;
			}

			long lCurrTime = System.currentTimeMillis();
			// Casting to long before multiplying keeps large minute counts from overflowing int.
			// For example, 30 minutes gives 1,800,000 ms, so a connection created 31 minutes ago
			// is closed and one created 29 minutes ago is freed.
			long lCloseTime = (long) m_iConnCloseTime * 60000;
			if (lCurrTime - lCreateTime > lCloseTime) {
				try {
					m_pcDefault.closeIConnection(_con);
				} catch (Exception e) {
					logger.info(null, e);
					if (Config.getDbDual().equals("on")) {
						try {
							m_pcDefault2.closeIConnection(_con);
						} catch (Exception ie) {
							logger.info(null, ie);
						}
					}
				}
			} else {
				try {
					m_pcDefault.freeIConnection(_con);
				} catch (Exception e) {
					logger.info(null, e);
					if (Config.getDbDual().equals("on")) {
						try {
							m_pcDefault2.freeIConnection(_con);
						} catch (Exception ie) {
							logger.info(null, ie);
						}
					}
				}
			}
		} catch (Exception e) {
			logger.error(e.getMessage());
		}
	}

}
