/*
 * A managed server of type Const.ServerType.ITS that also stores five extra status figures, set
 * one by one from a status report.
 */
package com.ralbefen.sw.tms.server;

import com.ralbefen.sw.tms.tm.Const;

/**
 * Adds the return count and the receive-confirm and link-trace figures to the status report.
 */
public class ItsServer extends GenericServer {
	private int m_iReturnCount;
	private int m_iReceiveConfirm30EM;
	private int m_iLinkTrace30EM;
	private int m_iReceiveConfirmEC;
	private int m_iLinkTraceEC;

	public ItsServer(String sServerId, int iServerStatus) {
		super(sServerId, iServerStatus);
	}

	@Override
	public int getServerType() {
		return Const.ServerType.ITS;
	}

	/**
	 * Each setter overwrites the stored value; nothing accumulates across reports.
	 */
	public void setReturnCount(int i) { m_iReturnCount = i; }
	public void setReceiveConfirm30EM(int i) { m_iReceiveConfirm30EM = i; }
	public void setLinkTrace30EM(int i) { m_iLinkTrace30EM = i; }
	public void setReceiveConfirmEC(int i) { m_iReceiveConfirmEC = i; }
	public void setLinkTraceEC(int i) { m_iLinkTraceEC = i; }
}
