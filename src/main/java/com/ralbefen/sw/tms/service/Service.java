package com.ralbefen.sw.tms.service;

import com.ralbefen.common.util.DateUtil;
import com.ralbefen.sw.tms.DbUpdateInfo;
import com.ralbefen.sw.tms.tm.Const;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;
import com.ralbefen.sw.tms.tm.ServiceInfo;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One service as the management server sees it: the LTS report merged with one report per MTS.
 * ServiceManager keeps it in a spool file, so it is Serializable.
 */
public class Service implements Serializable {
	private static final long serialVersionUID = 1L;

	private String m_sTid;
	private String m_sLtsServerId;
	private LtsServiceInfo m_ltsInfo;
	private final Map<String, MtsServiceInfo> m_mMtsInfo = new LinkedHashMap<String, MtsServiceInfo>();
	private Date m_dLastReportedTime;

	/**
	 * Keeps the report of one server (an LTS report replaces the LTS part, an MTS report that MTS's
	 * part) and the time of the last report.
	 */
	public synchronized void setServiceInfo(String sServerId, ServiceInfo info) {
		if (m_sTid == null) m_sTid = info.getTid();
		if (info instanceof LtsServiceInfo) {
			m_sLtsServerId = sServerId;
			m_ltsInfo = (LtsServiceInfo) info;
		} else if (info instanceof MtsServiceInfo) {
			m_mMtsInfo.put(sServerId, (MtsServiceInfo) info);
		}
		m_dLastReportedTime = new Date();
	}

	/**
	 * The combined status: error when a part failed; ended when the LTS and all its MTS ended;
	 * working while a part works or the LTS ended before its MTS; else the LTS's status ("" before
	 * any report, ready while only MTS reports are in).
	 */
	public synchronized String getStatus() {
		if (m_ltsInfo == null && m_mMtsInfo.isEmpty()) return "";
		boolean bWorking = false;
		int iEnded = 0;
		for (MtsServiceInfo mts : m_mMtsInfo.values()) {
			String s = mts.getServiceStatus();
			if (Const.SERVICE_ERROR.equals(s)) return Const.SERVICE_ERROR;
			if (Const.SERVICE_WORK.equals(s)) bWorking = true;
			if (Const.SERVICE_END.equals(s)) iEnded++;
		}
		if (m_ltsInfo == null) return bWorking ? Const.SERVICE_WORK : Const.SERVICE_READY;
		String sLts = m_ltsInfo.getServiceStatus();
		if (Const.SERVICE_ERROR.equals(sLts)) return Const.SERVICE_ERROR;
		if (Const.SERVICE_END.equals(sLts)) return iEnded >= m_ltsInfo.getMtsNo() ? Const.SERVICE_END : Const.SERVICE_WORK;
		if (bWorking || Const.SERVICE_WORK.equals(sLts)) return Const.SERVICE_WORK;
		return sLts == null ? "" : sLts;
	}

	/**
	 * Marks the server's part with sStatus (error) when it is still ready or working.
	 *
	 * @return whether the part changed
	 */
	public synchronized boolean setServiceStatusO4RW(String sServerId, String sStatus) {
		ServiceInfo part = sServerId.equals(m_sLtsServerId) ? m_ltsInfo : m_mMtsInfo.get(sServerId);
		if (part == null) return false;
		String s = part.getServiceStatus();
		if (!Const.SERVICE_READY.equals(s) && !Const.SERVICE_WORK.equals(s)) return false;
		part.setServiceStatus(sStatus);
		return true;
	}

	/**
	 * Drops the MTS part of the server.
	 *
	 * @return whether the combined status changed
	 */
	public synchronized boolean removeServiceOfServer(String sServerId) {
		String sOld = getStatus();
		m_mMtsInfo.remove(sServerId);
		return !sOld.equals(getStatus());
	}

	/** whether the status is one written back to the result tables (anything past ready and working) */
	public boolean isDbUpdate() {
		String s = getStatus();
		return !s.equals("") && !s.equals(Const.SERVICE_READY) && !s.equals(Const.SERVICE_WORK);
	}

	/**
	 * The totals over the MTS parts, ended at the last report.
	 */
	public synchronized DbUpdateInfo getDbUpdateInfo() {
		int[] iaCounts = new int[9];
		String sErrorMsg = m_ltsInfo == null ? null : m_ltsInfo.getErrorMsg();
		for (MtsServiceInfo mts : m_mMtsInfo.values()) {
			iaCounts[0] += mts.getSendCount();
			iaCounts[1] += mts.getSuccessCount();
			iaCounts[2] += mts.getUnknownUserCount();
			iaCounts[3] += mts.getUnknownHostCount();
			iaCounts[4] += mts.getSmtpExceptCount();
			iaCounts[5] += mts.getNoRouteCount();
			iaCounts[6] += mts.getRefusedCount();
			iaCounts[7] += mts.getEtcExceptCount();
			iaCounts[8] += mts.getInvalidAddressCount();
			if ((sErrorMsg == null || sErrorMsg.equals("")) && mts.getErrorMsg() != null) sErrorMsg = mts.getErrorMsg();
		}
		Date dEnd = m_dLastReportedTime == null ? new Date() : m_dLastReportedTime;
		String sMode = getSendMode() == null ? Const.REAL_SEND : getSendMode();
		return new DbUpdateInfo(m_sTid, getClient(), getServiceType(), sMode + getStatus(),
				DateUtil.dateToString("yyyyMMdd", dEnd), DateUtil.dateToString("HHmmss", dEnd), iaCounts, sErrorMsg);
	}

	public String getTid() { return m_sTid; }

	/** the tid, the key of the spool file */
	public String getServiceId() { return m_sTid; }

	/** the campaign or e-care number: the first 15 digits of the tid */
	public int getNo() { return Integer.parseInt(m_sTid.substring(0, 15)); }

	public Date getLastReportedTime() { return m_dLastReportedTime; }

	public String getClient() { return m_ltsInfo == null ? null : m_ltsInfo.getClient(); }
	public String getServiceName() { return m_ltsInfo == null ? null : m_ltsInfo.getServiceName(); }
	public String getSendMode() { return m_ltsInfo == null ? null : m_ltsInfo.getSendMode(); }
	public String getServiceType() { return m_ltsInfo == null ? null : m_ltsInfo.getServiceType(); }
	public String getUserId() { return m_ltsInfo == null ? null : m_ltsInfo.getUserId(); }
	public int getMtsNo() { return m_ltsInfo == null ? 0 : m_ltsInfo.getMtsNo(); }
	public String getLtsServiceStartTime() { return m_ltsInfo == null ? null : m_ltsInfo.getStartTime(); }

	/**
	 * This server starts no send-count reporter for a service, so there is nothing to stop.
	 */
	public void stopSendCountRepoter() {
	}
}
