package com.ralbefen.sw.tms.tm;

/**
 * The managed server (LTS, MTS, ...) that runs a TmBroker implements this and hands itself in.
 */
public interface TmClient {

	/** the server's config text; it holds server.root */
	public String getConfig();

	public String getExecInfo();

	public String getServerId();

	public ServerInfo getServerInfo();

	/** the MTS on/off list "MTS1=1|MTS2=0" (LTS only) */
	public void setEmsMsg(String sEmsMsg);

	/** a report that could not be stored is handed back */
	public void recallServiceInfos(ServiceInfo serviceInfo);

	public TmAck suspendService(String sTid);

	public TmAck resumeService(String sTid);

	public TmAck resumeService(String sTid, String sArg1, String sArg2);

	public TmAck stopService(String sTid);

	public TmAck recoverService(String sTid);

	public TmAck removeService(String sTid);

	public void refreshConfig(String sConfig);

	public void processBeforeServerStop();

	public void writeErrorLog(Exception e, String sWhere);
}
