/*
 * Runs as a thread that reports this server's status to a database and applies status requests
 * read back from it, choosing its loop by the mode passed in. The constructor takes the
 * configuration from the TmClient and reads global.conf under server.root to learn the database
 * type. It also takes the server type from the first three characters of the server id. In SENDER
 * mode the thread writes a status row every 5 seconds. In any other mode it polls for requests
 * every 2 seconds and carries them out through the TmClient. Both loops stop once the static
 * keepRunning flag is cleared.
 */
package com.ralbefen.sw.tms.tm;

import com.ralbefen.common.util.CollectionUtil;
import com.ralbefen.common.util.DateUtil;
import com.ralbefen.common.util.FileUtil;
import com.ralbefen.common.util.Util;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;
import com.ralbefen.sw.lib.service.ServiceDb;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TmBroker extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(TmBroker.class);
	/**
	 * Shared by every broker in the JVM, so setKeepRunning(false) ends the loops of all instances.
	 * The sender loop also stops on m_bQuit, but the request poller checks only this flag.
	 */
	private static volatile boolean keepRunning = true;

	private SingleModel smStatusReqParam;
	private String m_sStatusReqQuery;
	private Object m_lockWait;
	private Socket m_sSock;
	private ObjectInputStream m_ois;
	private ObjectOutputStream m_oos;
	private TmClient m_tcTmClient;
	private String m_sServerId;
	private String m_sServerType;
	private int m_iMode;
	private String m_sConfig;
	/**
	 * Stays true until the first status write commits. While it is true, each pass also sends
	 * DISP_NO, EXEC_INFO and the full configuration text.
	 */
	private boolean m_bFirstSaveConfig = true;
	private boolean m_bQuit;
	private Object[] m_objs;
	private String m_sDbServer;

	/**
	 * The client configuration must define server.root and global.conf must define db.server. A
	 * missing db.server makes trim() throw. The server id needs at least three characters or
	 * substring throws.
	 */
	public TmBroker(TmClient _tmClient, String _sServerId, int _iMode) throws IOException {

		m_tcTmClient = _tmClient;
		m_sServerId = _sServerId;
		m_iMode = _iMode;

		m_lockWait = new Object();

		m_sConfig = m_tcTmClient.getConfig();
		Properties pConfig = Util.stringToProperties(m_sConfig);
		String globalConf = pConfig.getProperty("server.root") + "/conf/tms/global.conf";
		String sGlobalConfInfo = FileUtil.readFileToString(globalConf);
		pConfig = Util.stringToProperties(sGlobalConfInfo);
		m_sDbServer = pConfig.getProperty("db.server").trim().toUpperCase();
		// For example, a server id of "MTS2" gives the type "mts", and this is compared with the
		// names returned by Const.ServerType.
		m_sServerType = m_sServerId.toLowerCase().substring(0, 3);

		// This one model is reused by every poll. TASK_ID is fixed here, and runProcessStatusReq
		// overwrites CREATE_TM before each query.
		smStatusReqParam = new SingleModel("");
		smStatusReqParam.set("TASK_ID", m_sServerId);
		// LTS and MTS servers read requests with the service-server status query. All other types
		// use the server query.
		if (!m_sServerType.equals(Const.ServerType.getServerName(Const.ServerType.LTS)) && !m_sServerType.equals(Const.ServerType.getServerName(Const.ServerType.MTS))) {
			m_sStatusReqQuery = "retrieve.svr.status.req";
		} else {
			m_sStatusReqQuery = "retrieve.svc_svr.status.req";
		}

	}

	/**
	 * An IOException is logged, and it is reported to the client only when the broker is not
	 * quitting. A ClassNotFoundException is only logged.
	 */
	@Override
	public void run() {
		try {
			// SENDER mode runs the status sender. Any other value runs the request poller.
			if (m_iMode == Const.RunningMode.SENDER)
				runSender();
			else
				runProcessStatusReq();
		} catch (IOException e) {
			logger.error(null, e);
			if (!m_bQuit)
				m_tcTmClient.writeErrorLog(e, (m_iMode == Const.RunningMode.SENDER) ? "SENDER" : "RECEIVER");
		} catch (ClassNotFoundException e) {
			logger.error(null, e);
		}
	}

	public String getConfig() {
		return m_sConfig;
	}

	public String getServerType() {
		return m_sServerType;
	}

	private void runSender() throws IOException, ClassNotFoundException {
		ServerInfo serverInfo = null;
		String sTmp = null;

			// welcome message
			sTmp = "+OK TMS 5.1 ready";
			if (sTmp == null || !sTmp.startsWith("+"))
				System.exit(-1);
			// server info
			sTmp = "+OK lts type LTS1";
			if (sTmp == null || !sTmp.startsWith("+"))
				System.exit(-1);
			// ready...
			while (keepRunning && !m_bQuit) {
				// A null server info skips all database work for this pass, but the loop still
				// sleeps and tries again.
				serverInfo = m_tcTmClient.getServerInfo();
				if (serverInfo != null) {

				SingleModel sModel = new SingleModel("server info");
				String sServerPrefix = m_sServerId.toUpperCase().substring(0, 3);

				sModel.set("SERVER_ID", m_sServerId);
				sModel.set("LAST_UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
				sModel.set("START_TM", serverInfo.getStartTime());
				sModel.set("JOB_CNT", serverInfo.getJobCount());
				sModel.set("PROCESS_THREAD_CNT", serverInfo.getProcessThreadCount());
				sModel.set("WORK_THREAD_CNT", serverInfo.getWorksThreadCount());
				sModel.set("OPENFILE_DESC_CNT", serverInfo.getOpenFileDescriptorCount());
				sModel.set("MAX_MEMORY", serverInfo.getMaxMemory());
				sModel.set("USED_MEMORY", serverInfo.getUsedMemory());
				sModel.set("CPU_RATE", serverInfo.getCpuRate());
				sModel.set("MAX_QUEUE_SIZE", serverInfo.getMaxQueueSize());
				sModel.set("USED_QUEUE_SIZE", serverInfo.getUsedQueueSize());
				// Ordinary passes send "-1" for both fields. Only the first-save pass replaces
				// them.
				sModel.set("DISP_NO", "-1");
				sModel.set("EXEC_INFO", "-1");
				if (m_bFirstSaveConfig) {
					// The upper-cased prefix picks the display number. For example, "LTS" gives 1,
					// "MTS" gives 2, "ITS" gives 3, "BSE" gives 4 and any other prefix gives 5.
					sModel.set("DISP_NO", (sServerPrefix.equals("LTS")) ? 1 : (sServerPrefix.equals("MTS")) ? 2 : (sServerPrefix.equals("ITS")) ? 3 : (sServerPrefix.equals("BSE")) ? 4 : 5);
					sModel.set("EXEC_INFO", m_tcTmClient.getExecInfo());
				}

				try {
					BaseDao.startTransaction();
					// On the first pass the same model also gets UPDATE_TM and TASK_ID and is
					// passed to the status-request update before the info row is written.
					if (m_bFirstSaveConfig) {
						sModel.set("UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
						sModel.set("TASK_ID", m_sServerId);
						BaseDao.update("update.svr.status.req_configIgnore", sModel);
					}
					String sCnt;
					// For Oracle and DB2 every pass inserts a new info row. The configuration is
					// then written by a separate update, after the model is cleared down to
					// SERVER_ID and CONFIG_CONT.
					if (m_sDbServer.equals("ORACLE") || m_sDbServer.equals("DB2")) {
						BaseDao.insert("oracle.insert.svr.info", sModel);
						if (m_bFirstSaveConfig) {
							sModel.clear();
							sModel.set("SERVER_ID", m_sServerId);
							sModel.set("CONFIG_CONT", m_sConfig);
							BaseDao.update("update.svr.info.config_cont", sModel);
						}
					} else {
						// For other databases, the first element of the existence query is read as
						// a count. A null or "0" count inserts the row, and any other value
						// updates it. On the first pass the configuration travels in the same row.
						sCnt = (String) BaseDao.queryForList("retrieve.svr.info.exist", sModel).get(0);
						if (m_bFirstSaveConfig)
							sModel.set("CONFIG_CONT", m_sConfig);
						if (sCnt == null || sCnt.equals("0"))
							BaseDao.insert("insert.svr.info", sModel);
						else
							BaseDao.update("update.svr.info", sModel);
					}
					BaseDao.commitTransaction();
					// cleared only after the commit: if any step throws, the next pass sends the
					// config again
					m_bFirstSaveConfig = false;
				} catch (Exception e) {
					// A failure here skips the commit and leaves m_bFirstSaveConfig set. The next
					// pass therefore retries the full first-save write.
					System.out.println(e);
				}
				try {
					// Runs after every attempt, committed or not, so the transaction opened above
					// is always ended before the next pass.
					BaseDao.endTransaction();
				} catch (Exception e) {

				}
				sModel.clear();
				// Only LTS brokers build the EMS message from the MTS rows. Each entry is
				// "SERVER_ID=1" when STATUS is "1" and the last update is recent by IsMtsOnOff,
				// otherwise "=0". Entries are joined by "|", for example "MTS1=1|MTS2=0".
				if (m_sServerType.equals(Const.ServerType.getServerName(Const.ServerType.LTS)))
				{
					try {
						List mtsList = BaseDao.queryForList("retrieve.svr.mts.start_tm");
						// A null list goes to the catch below and is logged at info level.
						// setEmsMsg is not called, so the client keeps its previous message.
						if (mtsList == null)
							throw new IOException("MTS info not exist!!!");
						SingleModel sData = null;
						String sEmsMsg = "";
						for (int i = 0; i < mtsList.size(); i++) {
							sData = (SingleModel) mtsList.get(i);
							if (i > 0)
								sEmsMsg += "|";
							sEmsMsg += sData.getString("SERVER_ID") + "="
									+ ((sData.getString("STATUS").equals("1") && IsMtsOnOff(sData.getString("LAST_UPDATE_TM"), sData.getString("CUR_TM"))) ? "1" : "0");

						}
						m_tcTmClient.setEmsMsg(sEmsMsg);
						mtsList.clear();
					} catch (Exception e) {
						logger.info(e.getMessage(), e);
					}
				}
				}

				try {
					Thread.sleep(5000);
				} catch (Exception e) {
				}
			}
			logger.warn("TmBroker Sender is terminated.");
	}

	/**
	 * Equal strings count as active without being parsed. Otherwise both are parsed as
	 * yyyyMMddHHmmss and the server counts as active when the gap is under 30000 ms. For example,
	 * 29 seconds apart returns true and 30 seconds returns false. A last update later than the
	 * current time gives a negative gap and also returns true. A parse failure prints the trace
	 * and returns false. A null current time throws from equals.
	 */
	public boolean IsMtsOnOff(String strLastUpdateTm, String strCurTm) {
		boolean bActServer = false;
		try {
			if (strCurTm.equals(strLastUpdateTm)) {
				bActServer = true;
			} else {
				DateFormat time = new SimpleDateFormat("yyyyMMddHHmmss");
				Date curTm = time.parse(strCurTm);
				Date lastUpdateTm = time.parse(strLastUpdateTm);
				double tm = curTm.getTime() - lastUpdateTm.getTime();
				if (tm < 30000.0) {
					bActServer = true;
				}
			}

		} catch (ParseException e) {
			e.printStackTrace();
		}
		return bActServer;
	}

	/**
	 * Synchronized on the broker, so concurrent callers store service info one at a time. If
	 * storing fails, the info is handed back to the client through recallServiceInfos.
	 */
	public synchronized void informServiceInfo(ServiceInfo serviceInfo) {
		try {
			if (logger.isDebugEnabled()) logger.debug("informServiceInfo:" + serviceInfo.toString());
			ServiceDb.setServiceInfo(m_sServerId, serviceInfo, m_sDbServer);
		} catch (Exception e) {
			m_tcTmClient.recallServiceInfos(serviceInfo);
			logger.error(null, e);
		}
	}

	/**
	 * 현재 사용하지 않음(run 메소드에서 호출되지 않음)
	 * 
	 * @throws IOException
	 * @throws ClassNotFoundException
	 */
	private void runReceiver() throws IOException, ClassNotFoundException {
		String[] cmd = null;
		TmAck ack = null;
		String sTmp = null;

		try {
			// welcome message
			sTmp = "+OK TMS 5.1 ready";
			if (!sTmp.startsWith("+"))
				throw new IOException("TMS protocol failed : (connect)';");
			// server info
			sTmp = "+OK lts type LTS1";
			if (!sTmp.startsWith("+"))
				throw new IOException("TMS protocol failed : set server " + m_sServerId);
			// set mode receiver
			sTmp = "+OK set mode receiver";
			if (!sTmp.startsWith("+"))
				throw new IOException("TMS protocol failed : set mode receiver");

			while (true) {

				sTmp = "noop";
				if (sTmp == null)
					throw new IOException("TMS's reply is null");

				cmd = getCommand(sTmp);
				if ((cmd.length == 1) && (cmd[0].equals("noop"))) {
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("suspend")) && (cmd[1].equals("service"))) {
					try {
						ack = m_tcTmClient.suspendService(cmd[2]);
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("stop")) && (cmd[1].equals("service"))) {
					try {
						ack = m_tcTmClient.stopService(cmd[2]);
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("resume")) && (cmd[1].equals("service"))) {
					try {
						ack = m_tcTmClient.resumeService(cmd[2]);
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 5) && (cmd[0].equals("resume")) && (cmd[1].equals("service"))) {
					try {
						ack = m_tcTmClient.resumeService(cmd[2], cmd[3], cmd[4]);
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("recover")) && (cmd[1].equals("service"))) {
					try {
						ack = m_tcTmClient.recoverService(cmd[2]);
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("remove")) && (cmd[1].equals("service"))) {
					try {
						ack = m_tcTmClient.removeService(cmd[2]);
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("set")) && (cmd[1].equals("config"))) {
					try {
						writeObject("+OK " + m_sServerId);
						String sConfig = readUntilDot();
						writeObject("+OK " + m_sServerId);

						synchronized (m_tcTmClient) {
							m_tcTmClient.refreshConfig(sConfig);
						}
						ack = new TmAck(true, "config refreshed");
					} catch (Exception e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					} catch (Throwable e) {
						e.printStackTrace();
						ack = new TmAck(false, "request failed.. " + e.toString());
					}
					writeObject(ack.toString());
					continue;
				} else if ((cmd.length == 3) && (cmd[0].equals("stop")) && (cmd[1].equals("server"))) {
					if (!cmd[2].equals(m_tcTmClient.getServerId())) {
						writeObject("-ERR server_id mismatch (" + m_tcTmClient.getServerId() + "," + cmd[2] + ")");
						continue;
					}

					try {
						writeObject("+OK " + sTmp);
					} finally {
						try {
							Thread.sleep(500);
						} catch (Exception e) {
						}

						try {
							m_tcTmClient.processBeforeServerStop();
						} catch (Throwable e) {
							e.printStackTrace();
						}
						System.exit(1);
					}
				}

				else {
					writeObject("-ERR unknown command '" + sTmp + "'");
				}
			}

		} catch (IOException ioe) {
			System.err.println("Exception message from TMS: " + sTmp);
			throw ioe;
		}
	}

	/**
	 * Splits on single spaces, and runs of spaces count as one separator. For example, "resume
	 * service S1" gives three tokens, and a blank line gives an empty array.
	 */
	private String[] getCommand(String _sLine) {
		StringTokenizer st = null;
		String[] sCommand = null;
		int len = 0;

		st = new StringTokenizer(_sLine, " ");
		len = st.countTokens();
		sCommand = new String[len];

		for (int i = 0; i < len; i++)
			sCommand[i] = st.nextToken();
		return sCommand;
	}

	private synchronized void writeObject(Object obj) throws IOException {
	}

		private synchronized void writeObjects(Object[] objs) throws IOException {
		for (int i = 0; i < objs.length; i++)
		writeObject(objs[i]);
		}

	private synchronized Object readObject() throws IOException, ClassNotFoundException {
		return null;
	}

	private synchronized String readUntilDot() {
		String sConfig = null;
		return sConfig;
	}

	/**
	 * Each pass sleeps 2 seconds first. It then queries requests from the top of the current hour
	 * onward, because "yyyyMMddHH" plus "0000" forms a 14-digit yyyyMMddHHmmss value with zero
	 * minutes and seconds.
	 */
	private void runProcessStatusReq() {
		List list = null;
		SingleModel smData = null;
		TmAck ack = null;
		while (keepRunning)
		{
			try {
				Thread.sleep(2000);
				try {
					try {
						smStatusReqParam.set("CREATE_TM", DateUtil.dateToString("yyyyMMddHH", new Date()) + "0000");
						list = BaseDao.queryForList(m_sStatusReqQuery, smStatusReqParam);

					} catch (Exception e) {
						// A failed query logs the query name and its parameters, and the pass goes
						// on to the list check below.
						logger.error(e.getMessage(), e);
						logger.error(m_sStatusReqQuery + " : " + smStatusReqParam);
					}
					if (list == null || list.size() == 0)
						;
					else {
						for (int i = 0; i < list.size(); i++) {
							smData = (SingleModel) list.get(i);

							// SVC requests map REQ to the matching client call. Any other REQ
							// value leaves ack null, so the result write below throws inside its
							// own try, is logged, and no result row is inserted.
							if (smData.getString("REQ_KIND").equals("SVC")) {
								ack = null;
								if (smData.getString("REQ").equals("SUSPEND")) {
									ack = m_tcTmClient.suspendService(smData.getString("TASK_ID"));
								} else if (smData.getString("REQ").equals("RESUME")) {
									ack = m_tcTmClient.resumeService(smData.getString("TASK_ID"));
								} else if (smData.getString("REQ").equals("STOP")) {
									ack = m_tcTmClient.stopService(smData.getString("TASK_ID"));
								} else if (smData.getString("REQ").equals("REMOVE")) {
									ack = m_tcTmClient.removeService(smData.getString("TASK_ID"));
								}

								try {
									smData.set("SERVER_ID", m_sServerId);
									// The result is 1 on success and 3 on failure, and a message
									// is stored only on failure. The request's CREATE_TM is copied
									// to REQ_CREATE_TM before it is overwritten with the current
									// time, so the order of these two sets matters.
									smData.set("RESULT", ack.isSuccess() ? 1 : 3);
									smData.set("RESULT_MSG", (ack.isSuccess() ? "" : ack.getMessage()));
									smData.set("REQ_CREATE_TM", smData.getString("CREATE_TM"));
									smData.set("CREATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
									BaseDao.insert("insert.status.req.result", smData);
								} catch (Exception e) {
									logger.info("service req result error\r\n" + e);
								}
								smData.clear();
							} else if (smData.getString("REQ_KIND").equals("SVR")) {
								if (smData.getString("REQ").equals("STOP")) {
									stopServer(smData);
								} else if (smData.getString("REQ").equals("CONFIG")) {
									setConfig(smData);
								}
								smData.clear();
							}
						}
					}
				} catch (Exception e) {
					logger.info("[getServiceInfo() 실행오류]\r\n" + e);
				} finally {
					// Emptied in the finally block so that each pass starts its check on a freshly
					// queried list.
					CollectionUtil.clear(list);
				}
			} catch (Exception e) {
				// This outer catch keeps the poll loop alive after an interrupted sleep or any
				// failure that escapes the inner handlers.
				logger.info(e.getMessage(), e);
			}
		}
	}

	/**
	 * Marks the server STOPPED and the request's result as 1 in one transaction, then runs the
	 * client's pre-stop hook. System.exit(1) runs even when any of these steps throw.
	 */
	private void stopServer(SingleModel smData) {
		try {
			smData.set("STATUS", Const.ServerStatus.STOPPED);
			smData.set("RESULT", 1);
			smData.set("UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
			smData.set("SERVER_ID", m_sServerId);
			BaseDao.startTransaction();
			BaseDao.update("update.svr.status", smData);
			BaseDao.update("update.svr.status.req", smData);
			BaseDao.commitTransaction();
			m_tcTmClient.processBeforeServerStop();
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			try {
				BaseDao.endTransaction();
			} catch (Exception e) {

			}
		}
		System.exit(1);
	}

	/**
	 * Reads CONFIG_CONT for this server id and passes it to the client's refreshConfig, then
	 * updates the request with RESULT 1 and UPDATE_TM. If the read or the refresh throws, the
	 * request update is skipped. The model is always cleared afterwards.
	 */
	private synchronized void setConfig(SingleModel smData) {
		SingleModel data = null;
		String sConfig = null;
		try {
			smData.set("SERVER_ID", m_sServerId);
			smData.set("RESULT", 1);
			data = (SingleModel) BaseDao.queryForObject("retrieve.svr.info.config_cont", smData);
			sConfig = data.getString("CONFIG_CONT");
			m_tcTmClient.refreshConfig(sConfig);

			smData.set("UPDATE_TM", DateUtil.dateToString("yyyyMMddHHmmss", new Date()));
			BaseDao.update("update.svr.status.req", smData);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			smData.clear();
		}
	}
	public static boolean isKeepRunning() {
		return keepRunning;
	}

	/**
	 * The parameter shadows the field, so the assignment goes through the class name.
	 */
	public static void setKeepRunning(boolean keepRunning) {
		TmBroker.keepRunning = keepRunning;
	}
}
