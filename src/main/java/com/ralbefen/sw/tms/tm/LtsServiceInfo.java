/*
 * The report an LTS server makes on one service. ServiceInfo keeps the tid, start time, status and
 * error message. This class adds the service name, client, user, send mode and type, the end time,
 * channel and extra info, the number of MTS servers sending it, and the target count. Service uses
 * the MTS number to decide whether the service has ended everywhere.
 */
package com.ralbefen.sw.tms.tm;

/**
 * The LTS report: what the service is and how many MTS send it.
 */
public class LtsServiceInfo extends ServiceInfo {
	private static final long serialVersionUID = 1L;

	private String m_sServiceName;
	private String m_sSendMode;
	private String m_sServiceType;
	private String m_sClient;
	private String m_sUserId;
	private String m_sEndTime;
	private int m_iMtsNo;
	private int m_iTargetCount;
	private String m_sChannel;
	private String m_sEtcInfo;

	public LtsServiceInfo(String sTid, String sServiceName, String sSendMode, String sServiceType, String sClient,
			String sUserId, String sStartTime, String sEndTime, int iMtsNo, String sServiceStatus, int iTargetCount,
			String sChannel, String sErrorMsg, String sEtcInfo) {
		// The four common values go to ServiceInfo in that order, so status and error are read,
		// and the status changed, through ServiceInfo.
		super(sTid, sStartTime, sServiceStatus, sErrorMsg);
		m_sServiceName = sServiceName;
		m_sSendMode = sSendMode;
		m_sServiceType = sServiceType;
		m_sClient = sClient;
		m_sUserId = sUserId;
		m_sEndTime = sEndTime;
		m_iMtsNo = iMtsNo;
		m_iTargetCount = iTargetCount;
		m_sChannel = sChannel;
		m_sEtcInfo = sEtcInfo;
	}

	public String getServiceName() { return m_sServiceName; }
	public String getSendMode() { return m_sSendMode; }
	public String getServiceType() { return m_sServiceType; }
	public String getClient() { return m_sClient; }
	public String getUserId() { return m_sUserId; }
	public String getEndTime() { return m_sEndTime; }
	public int getMtsNo() { return m_iMtsNo; }
	public int getTargetCount() { return m_iTargetCount; }
	public String getChannel() { return m_sChannel; }
	public String getEtcInfo() { return m_sEtcInfo; }

	@Override
	public String toString() {
		// Appends only some fields to the base text; end time, channel and extra info are left
		// out.
		return super.toString() + "[name=" + m_sServiceName + ", client=" + m_sClient + ", mode=" + m_sSendMode
				+ ", type=" + m_sServiceType + ", user=" + m_sUserId + ", mts=" + m_iMtsNo + ", target=" + m_iTargetCount + "]";
	}
}
