package com.ralbefen.sw.lib.service;

import com.ralbefen.sw.tms.tm.ServiceInfo;

/**
 * One service report read from the database: the reporting server, its report and when it was
 * stored.
 */
public class ServiceDbInfo {
	private String m_sServerId;
	private ServiceInfo m_serviceInfo;
	private String m_sCreateTm;

	public ServiceDbInfo(String sServerId, ServiceInfo serviceInfo, String sCreateTm) {
		m_sServerId = sServerId;
		m_serviceInfo = serviceInfo;
		m_sCreateTm = sCreateTm;
	}

	public String getServerId() {
		return m_sServerId;
	}

	public ServiceInfo getServiceInfo() {
		return m_serviceInfo;
	}

	public String getCreateTm() {
		return m_sCreateTm;
	}
}
