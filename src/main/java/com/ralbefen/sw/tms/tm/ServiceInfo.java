package com.ralbefen.sw.tms.tm;

import java.io.Serializable;

/**
 * One server's report on one service. The tid is the 15-digit campaign or e-care number followed
 * by the result sequence; the status is one of Const's SERVICE_ letters.
 */
public abstract class ServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_sTid;
	private String m_sStartTime;
	private String m_sServiceStatus;
	private String m_sErrorMsg;

	protected ServiceInfo(String sTid, String sStartTime, String sServiceStatus, String sErrorMsg) {
		m_sTid = sTid;
		m_sStartTime = sStartTime;
		m_sServiceStatus = sServiceStatus;
		m_sErrorMsg = sErrorMsg;
	}

	public String getTid() { return m_sTid; }
	public String getStartTime() { return m_sStartTime; }
	public String getServiceStatus() { return m_sServiceStatus; }
	public void setServiceStatus(String sStatus) { m_sServiceStatus = sStatus; }
	public String getErrorMsg() { return m_sErrorMsg; }

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[tid=" + m_sTid + ", start=" + m_sStartTime + ", status=" + m_sServiceStatus
				+ ", error=" + m_sErrorMsg + "]";
	}
}
