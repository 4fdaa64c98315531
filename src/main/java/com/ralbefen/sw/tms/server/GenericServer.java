package com.ralbefen.sw.tms.server;

import com.ralbefen.common.util.Util;

/**
 * A managed server: its id, status (0 stopped, 1 running), config and exec info, and its last
 * status report. The exec info is the shared default.execinfo followed by the server's own
 * "NAME=value" lines, so the server's own value of a name wins.
 */
public abstract class GenericServer {
	private String m_sServerId;
	private int m_iServerStatus;
	private String m_sConfig;
	private String m_sExecInfo;

	private String m_sStartTime;
	private int m_iJobCount;
	private int m_iProcessThreadCount;
	private int m_iWorksThreadCount;
	private long m_lOpenFileDescriptorCount;
	private long m_lMaxMemory;
	private long m_lUsedMemory;
	private double m_dCpuRate;
	private int m_iMaxQueueSize;
	private int m_iUsedQueueSize;

	public GenericServer(String sServerId, int iServerStatus) {
		m_sServerId = sServerId;
		m_iServerStatus = iServerStatus;
	}

	/** Const.ServerType of the server */
	public abstract int getServerType();

	public String getServerId() { return m_sServerId; }
	public int getServerStatus() { return m_iServerStatus; }
	public void setServerStatus(int iStatus) { m_iServerStatus = iStatus; }
	public String getConfig() { return m_sConfig; }
	public void setConfig(String sConfig) { m_sConfig = sConfig; }
	public String getExecInfo() { return m_sExecInfo; }
	public void setExecInfo(String sExecInfo) { m_sExecInfo = sExecInfo; }

	private String getExec(String sName) {
		return Util.stringToProperties(m_sExecInfo).getProperty(sName, "").trim();
	}

	public String getWatchdogIp() { return getExec("WATCHDOG_IP"); }

	/** throws NumberFormatException for a missing or bad port */
	public int getWatchdogPort() { return Integer.parseInt(getExec("WATCHDOG_PORT")); }

	public String getJvm() { return getExec("JVM"); }
	public String getXmx() { return getExec("XMX"); }
	public String getXms() { return getExec("XMS"); }
	public String getServerRoot() { return getExec("SERVER_ROOT"); }
	public String getTmsIp() { return getExec("TMS_IP"); }
	public String getTmsIp2() { return getExec("TMS_IP2"); }

	public void setStartTime(String s) { m_sStartTime = s; }
	public void setJobCount(int i) { m_iJobCount = i; }
	public void setProcessThreadCount(int i) { m_iProcessThreadCount = i; }
	public void setWorksThreadCount(int i) { m_iWorksThreadCount = i; }
	public void setOpenFileDescriptorCount(long l) { m_lOpenFileDescriptorCount = l; }
	public void setMaxMemory(long l) { m_lMaxMemory = l; }
	public void setUsedMemory(long l) { m_lUsedMemory = l; }
	public void setCpuRate(double d) { m_dCpuRate = d; }
	public void setMaxQueueSize(int i) { m_iMaxQueueSize = i; }
	public void setUsedQueueSize(int i) { m_iUsedQueueSize = i; }
}
