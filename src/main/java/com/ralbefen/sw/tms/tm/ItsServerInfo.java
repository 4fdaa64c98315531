/*
 * The status report of an ITS server: the common ServerInfo figures plus a return count, and
 * receive-confirm and link-trace counts for EM and for EC. The constructor passes its first ten
 * arguments to ServerInfo in the same order and keeps the last five. No method changes them
 * afterwards.
 */
package com.ralbefen.sw.tms.tm;

/**
 * Adds the return count and the receive-confirm and link-trace figures of EM and EC.
 */
public class ItsServerInfo extends ServerInfo {
	private static final long serialVersionUID = 1L;

	private int m_iReturnCount;
	private int m_iReceiveConfirmEM;
	private int m_iLinkTraceEM;
	private int m_iReceiveConfirmEC;
	private int m_iLinkTraceEC;

	public ItsServerInfo(String sStartTime, int iJobCount, int iProcessThreadCount, int iWorksThreadCount,
			long lOpenFileDescriptorCount, long lMaxMemory, long lUsedMemory, double dCpuRate,
			int iMaxQueueSize, int iUsedQueueSize, int iReturnCount, int iReceiveConfirmEM, int iLinkTraceEM,
			int iReceiveConfirmEC, int iLinkTraceEC) {
		// Java requires the superclass constructor to run first, so the ten common figures come
		// first and in ServerInfo's order. The five ITS values are set only after that.
		super(sStartTime, iJobCount, iProcessThreadCount, iWorksThreadCount, lOpenFileDescriptorCount,
				lMaxMemory, lUsedMemory, dCpuRate, iMaxQueueSize, iUsedQueueSize);
		m_iReturnCount = iReturnCount;
		m_iReceiveConfirmEM = iReceiveConfirmEM;
		m_iLinkTraceEM = iLinkTraceEM;
		m_iReceiveConfirmEC = iReceiveConfirmEC;
		m_iLinkTraceEC = iLinkTraceEC;
	}

	public int getReturnCount() { return m_iReturnCount; }
	public int getReceiveConfirmEM() { return m_iReceiveConfirmEM; }
	public int getLinkTraceEM() { return m_iLinkTraceEM; }
	public int getReceiveConfirmEC() { return m_iReceiveConfirmEC; }
	public int getLinkTraceEC() { return m_iLinkTraceEC; }
}
