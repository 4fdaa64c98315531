/*
 * Holds one service's totals for writing back to the result tables: who and what the service is,
 * its combined result status, its end date and time, nine send counters and an error message. The
 * constructor unpacks the counts array by position into named fields. After that, only getters and
 * toString read them, and no method changes a field. The class is Serializable, so pending entries
 * can be stored in a file and read back as whole objects.
 */
package com.ralbefen.sw.tms;

import java.io.Serializable;

/**
 * One service's totals to write back to the result tables; DbUpdater keeps pending ones in a file.
 */
public class DbUpdateInfo implements Serializable {
	/**
	 * Java serialization checks this id when reading a stored entry; if the fields change, a
	 * pending file written with the old fields may load with defaults or fail.
	 */
	private static final long serialVersionUID = 1L;

	private String m_sServiceId;
	private String m_sClient;
	private String m_sServiceType;
	private String m_sResultSts;
	private String m_sEndDt;
	private String m_sEndTm;
	private int m_iSendCnt;
	private int m_iSuccessCnt;
	private int m_iUnknownUserCnt;
	private int m_iUnknownHostCnt;
	private int m_iSmtpExceptCnt;
	private int m_iNoRouteCnt;
	private int m_iRefusedCnt;
	private int m_iEtcExceptCnt;
	private int m_iInvalidAddressCnt;
	private String m_sErrorMsg;

	/**
	 * @param sResultSts the send mode letter followed by the status letter, e.g. "RE"
	 * @param iaCounts send, success, unknown user, unknown host, SMTP exception, no route, refused,
	 *        other exception and invalid address counts
	 */
	public DbUpdateInfo(String sServiceId, String sClient, String sServiceType, String sResultSts, String sEndDt,
			String sEndTm, int[] iaCounts, String sErrorMsg) {
		m_sServiceId = sServiceId;
		m_sClient = sClient;
		m_sServiceType = sServiceType;
		m_sResultSts = sResultSts;
		m_sEndDt = sEndDt;
		m_sEndTm = sEndTm;
		// The array is read by fixed position, 0 to 8, in the order the constructor documents. An
		// array shorter than nine throws ArrayIndexOutOfBoundsException partway through, and extra
		// elements are ignored. The ints are copied, so later changes to the array do not reach
		// this object.
		m_iSendCnt = iaCounts[0];
		m_iSuccessCnt = iaCounts[1];
		m_iUnknownUserCnt = iaCounts[2];
		m_iUnknownHostCnt = iaCounts[3];
		m_iSmtpExceptCnt = iaCounts[4];
		m_iNoRouteCnt = iaCounts[5];
		m_iRefusedCnt = iaCounts[6];
		m_iEtcExceptCnt = iaCounts[7];
		m_iInvalidAddressCnt = iaCounts[8];
		m_sErrorMsg = sErrorMsg;
	}

	public String getServiceId() { return m_sServiceId; }
	public String getClient() { return m_sClient; }
	public String getServiceType() { return m_sServiceType; }
	public String getResultSts() { return m_sResultSts; }
	public String getEndDt() { return m_sEndDt; }
	public String getEndTm() { return m_sEndTm; }
	public int getSendCnt() { return m_iSendCnt; }
	public int getSuccessCnt() { return m_iSuccessCnt; }
	public int getUnknownUserCnt() { return m_iUnknownUserCnt; }
	public int getUnknownHostCnt() { return m_iUnknownHostCnt; }
	public int getSmtpExceptCnt() { return m_iSmtpExceptCnt; }
	public int getNoRouteCnt() { return m_iNoRouteCnt; }
	public int getRefusedCnt() { return m_iRefusedCnt; }
	public int getEtcExceptCnt() { return m_iEtcExceptCnt; }
	public int getInvalidAddressCnt() { return m_iInvalidAddressCnt; }
	public String getErrorMsg() { return m_sErrorMsg; }

	@Override
	public String toString() {
		// Date and time are joined with no separator: Service passes a yyyyMMdd date and an HHmmss
		// time, which print as one 14-character run. A null field prints as the word null.
		return "service_id=" + m_sServiceId + ", client=" + m_sClient + ", service_type=" + m_sServiceType
				+ ", result_sts=" + m_sResultSts + ", end=" + m_sEndDt + m_sEndTm + ", send=" + m_iSendCnt
				+ ", success=" + m_iSuccessCnt + ", unknown_user=" + m_iUnknownUserCnt + ", unknown_host=" + m_iUnknownHostCnt
				+ ", smtp_except=" + m_iSmtpExceptCnt + ", no_route=" + m_iNoRouteCnt + ", refused=" + m_iRefusedCnt
				+ ", etc_except=" + m_iEtcExceptCnt + ", invalid_address=" + m_iInvalidAddressCnt + ", error=" + m_sErrorMsg;
	}
}
