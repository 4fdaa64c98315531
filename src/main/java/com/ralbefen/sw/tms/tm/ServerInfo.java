/*
 * A managed server's resource snapshot: start time, job and thread counts, open file descriptors,
 * maximum and used memory, CPU rate, and maximum and used queue size. Each per-type report class
 * passes these ten values straight to this constructor. The values are only read back afterwards,
 * so a report stays a fixed snapshot of the moment it was built.
 */
package com.ralbefen.sw.tms.tm;

import java.io.Serializable;

/**
 * A managed server's status report, filled by the reporting server.
 */
public class ServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_sStartTime;
	private int m_iJobCount;
	private int m_iProcessThreadCount;
	private int m_iWorksThreadCount;
	private long m_lOpenFileDescriptorCount;
	private long m_lMaxMemory;
	/**
	 * The memory and file descriptor figures are long rather than int, so values above 2147483647
	 * fit without overflowing.
	 */
	private long m_lUsedMemory;
	private double m_dCpuRate;
	private int m_iMaxQueueSize;
	private int m_iUsedQueueSize;

	public ServerInfo(String sStartTime, int iJobCount, int iProcessThreadCount, int iWorksThreadCount,
			long lOpenFileDescriptorCount, long lMaxMemory, long lUsedMemory, double dCpuRate,
			int iMaxQueueSize, int iUsedQueueSize) {
		m_sStartTime = sStartTime;
		m_iJobCount = iJobCount;
		m_iProcessThreadCount = iProcessThreadCount;
		m_iWorksThreadCount = iWorksThreadCount;
		m_lOpenFileDescriptorCount = lOpenFileDescriptorCount;
		m_lMaxMemory = lMaxMemory;
		m_lUsedMemory = lUsedMemory;
		m_dCpuRate = dCpuRate;
		m_iMaxQueueSize = iMaxQueueSize;
		m_iUsedQueueSize = iUsedQueueSize;
	}

	public String getStartTime() { return m_sStartTime; }
	public int getJobCount() { return m_iJobCount; }
	public int getProcessThreadCount() { return m_iProcessThreadCount; }
	public int getWorksThreadCount() { return m_iWorksThreadCount; }
	public long getOpenFileDescriptorCount() { return m_lOpenFileDescriptorCount; }
	public long getMaxMemory() { return m_lMaxMemory; }
	public long getUsedMemory() { return m_lUsedMemory; }
	public double getCpuRate() { return m_dCpuRate; }
	public int getMaxQueueSize() { return m_iMaxQueueSize; }
	public int getUsedQueueSize() { return m_iUsedQueueSize; }
}
