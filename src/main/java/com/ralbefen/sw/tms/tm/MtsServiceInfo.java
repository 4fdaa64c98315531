/*
 * The report one MTS server makes on one service. ServiceInfo keeps the status and error; this
 * class adds total and made counts, a retry limit, send and success counts, seven failure
 * counters, and queue and thread figures. Service adds the send, success and seven failure
 * counters of every MTS report of a service into one DbUpdateInfo. The sum is only right if each
 * report carries that MTS's own figures. No method changes a value after construction.
 */
package com.ralbefen.sw.tms.tm;

/**
 * One MTS's report: its send counts.
 */
public class MtsServiceInfo extends ServiceInfo {
	private static final long serialVersionUID = 1L;

	private int m_iTotalCount;
	private int m_iMadeCount;
	private int m_iMaxRetry;
	private int m_iSendCount;
	private int m_iSuccessCount;
	private int m_iUnknownUserCount;
	private int m_iUnknownHostCount;
	private int m_iSmtpExceptCount;
	private int m_iNoRouteCount;
	private int m_iRefusedCount;
	private int m_iEtcExceptCount;
	private int m_iInvalidAddressCount;
	private int m_iQueueCount;
	private int m_iThreadCount;
	private int m_iHandlerThreadCount;

	public MtsServiceInfo(String sTid, String sStartTime, String sServiceStatus, int iTotalCount, int iMadeCount,
			int iMaxRetry, int iSendCount, int iSuccessCount, int iUnknownUserCount, int iUnknownHostCount,
			int iSmtpExceptCount, int iNoRouteCount, int iRefusedCount, int iEtcExceptCount, int iInvalidAddressCount,
			int iQueueCount, int iThreadCount, int iHandlerThreadCount, String sErrorMsg) {
		// Tid, start time and status come first and the error message last. The fifteen ints
		// between them are matched purely by position, so swapping two int arguments still
		// compiles but mixes up the counters.
		super(sTid, sStartTime, sServiceStatus, sErrorMsg);
		m_iTotalCount = iTotalCount;
		m_iMadeCount = iMadeCount;
		m_iMaxRetry = iMaxRetry;
		m_iSendCount = iSendCount;
		m_iSuccessCount = iSuccessCount;
		m_iUnknownUserCount = iUnknownUserCount;
		m_iUnknownHostCount = iUnknownHostCount;
		m_iSmtpExceptCount = iSmtpExceptCount;
		m_iNoRouteCount = iNoRouteCount;
		m_iRefusedCount = iRefusedCount;
		m_iEtcExceptCount = iEtcExceptCount;
		m_iInvalidAddressCount = iInvalidAddressCount;
		m_iQueueCount = iQueueCount;
		m_iThreadCount = iThreadCount;
		m_iHandlerThreadCount = iHandlerThreadCount;
	}

	public int getTotalCount() { return m_iTotalCount; }
	public int getMadeCount() { return m_iMadeCount; }
	public int getMaxRetry() { return m_iMaxRetry; }
	public int getSendCount() { return m_iSendCount; }
	public int getSuccessCount() { return m_iSuccessCount; }
	public int getUnknownUserCount() { return m_iUnknownUserCount; }
	public int getUnknownHostCount() { return m_iUnknownHostCount; }
	public int getSmtpExceptCount() { return m_iSmtpExceptCount; }
	public int getNoRouteCount() { return m_iNoRouteCount; }
	public int getRefusedCount() { return m_iRefusedCount; }
	public int getEtcExceptCount() { return m_iEtcExceptCount; }
	public int getInvalidAddressCount() { return m_iInvalidAddressCount; }
	public int getQueueCount() { return m_iQueueCount; }
	public int getThreadCount() { return m_iThreadCount; }
	public int getHandlerThreadCount() { return m_iHandlerThreadCount; }

	@Override
	public String toString() {
		// Prints only total, send and success after the base text; the failure counters and the
		// queue and thread figures are left out.
		return super.toString() + "[total=" + m_iTotalCount + ", send=" + m_iSendCount + ", success=" + m_iSuccessCount + "]";
	}
}
