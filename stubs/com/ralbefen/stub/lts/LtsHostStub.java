// Stand-in for a managed sending server (LTS, MTS, ...) that hosts a TmBroker; not the real server:
// it holds a few services in memory, answers the broker's requests on them and reports its own JVM.
package com.ralbefen.stub.lts;

import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.tms.tm.Const;
import com.ralbefen.sw.tms.tm.LtsServerInfo;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServerInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;
import com.ralbefen.sw.tms.tm.ServerInfo;
import com.ralbefen.sw.tms.tm.ServiceInfo;
import com.ralbefen.sw.tms.tm.TmAck;
import com.ralbefen.sw.tms.tm.TmBroker;
import com.ralbefen.sw.tms.tm.TmClient;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The service calls (suspend, resume, stop, recover, remove) all go through change, which answers
 * a failed TmAck for a tid not in services and otherwise stores the letter S, W or T, or deletes
 * the entry on remove. getServerInfo builds an MtsServerInfo when the id starts with MTS in any
 * case, else an LtsServerInfo, from live JVM figures plus fixed 1000 and 0. main reads
 * wiseu.home/conf/<first three id letters, lowercased>/<id>.conf, starts a SENDER and a RECEIVER
 * broker, then seeds one W service and reports it through the sender.
 */
public class LtsHostStub implements TmClient {
	private final String serverId;
	private final String startTime = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	private volatile String config;
	private volatile String emsMsg;
	/** tid to status letter of the services this server holds */
	public final Map<String, String> services = new ConcurrentHashMap<>();
	public final List<ServiceInfo> recalled = new ArrayList<>();
	/** every config handed to refreshConfig */
	public final List<String> refreshedConfigs = new ArrayList<>();

	public LtsHostStub(String serverId, String config) {
		this.serverId = serverId;
		this.config = config;
	}

	public String getConfig() { return config; }
	public String getExecInfo() { return "WATCHDOG_IP=127.0.0.1"; }
	public String getServerId() { return serverId; }
	public String getEmsMsg() { return emsMsg; }

	/** the figures of this JVM, as the real server reports its own */
	public ServerInfo getServerInfo() {
		Runtime rt = Runtime.getRuntime();
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		long openFiles = os instanceof com.sun.management.UnixOperatingSystemMXBean
				? ((com.sun.management.UnixOperatingSystemMXBean) os).getOpenFileDescriptorCount() : 0;
		double cpu = os instanceof com.sun.management.OperatingSystemMXBean
				? Math.max(0, ((com.sun.management.OperatingSystemMXBean) os).getProcessCpuLoad() * 100) : 0;
		int threads = Thread.activeCount();
		long used = rt.totalMemory() - rt.freeMemory();
		if (serverId.toUpperCase().startsWith("MTS"))
			return new MtsServerInfo(startTime, services.size(), threads, threads, openFiles, rt.maxMemory(), used, cpu, 1000, 0);
		return new LtsServerInfo(startTime, services.size(), threads, threads, openFiles, rt.maxMemory(), used, cpu, 1000, 0);
	}

	public void setEmsMsg(String emsMsg) {
		this.emsMsg = emsMsg;
		System.out.println("[lts-host-stub] MTS on/off: " + emsMsg);
	}

	public synchronized void recallServiceInfos(ServiceInfo info) {
		recalled.add(info);
	}

	private TmAck change(String tid, String status, String done) {
		if (!services.containsKey(tid)) return new TmAck(false, "no service " + tid);
		if (status == null) services.remove(tid);
		else services.put(tid, status);
		System.out.println("[lts-host-stub] " + tid + " " + done);
		return new TmAck(true, tid + " " + done);
	}

	public TmAck suspendService(String tid) { return change(tid, "S", "suspended"); }
	public TmAck resumeService(String tid) { return change(tid, "W", "resumed"); }
	public TmAck resumeService(String tid, String arg1, String arg2) { return change(tid, "W", "resumed"); }
	public TmAck stopService(String tid) { return change(tid, "T", "stopped"); }
	public TmAck recoverService(String tid) { return change(tid, "W", "recovered"); }
	public TmAck removeService(String tid) { return change(tid, null, "removed"); }

	public synchronized void refreshConfig(String config) {
		this.config = config;
		refreshedConfigs.add(config);
		System.out.println("[lts-host-stub] config refreshed");
	}

	public void processBeforeServerStop() {
		System.out.println("[lts-host-stub] stopping");
	}

	public void writeErrorLog(Exception e, String where) {
		System.err.println("[lts-host-stub] " + where + ": " + e);
	}

	/**
	 * args[0] server id (default LTS1); runs from the repo root with -Dwiseu.home=home. Starts a
	 * sender and a request broker and reports one working service.
	 */
	public static void main(String[] args) throws Exception {
		String id = args.length > 0 ? args[0] : "LTS1";
		String type = id.substring(0, 3).toLowerCase();
		String conf = new String(Files.readAllBytes(Paths.get(System.getProperty("wiseu.home"), "conf", type, id + ".conf")), StandardCharsets.UTF_8);
		BaseDao.init("ralbefenModel.xml");
		LtsHostStub host = new LtsHostStub(id, conf);
		TmBroker sender = new TmBroker(host, id, Const.RunningMode.SENDER);
		TmBroker receiver = new TmBroker(host, id, Const.RunningMode.RECEIVER);
		sender.start();
		receiver.start();
		String now = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		String tid = "0000000000000010000000001";
		host.services.put(tid, "W");
		if (type.equals("mts"))
			sender.informServiceInfo(new MtsServiceInfo(tid, now, "W", 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, ""));
		else
			sender.informServiceInfo(new LtsServiceInfo(tid, "stub campaign", "R", "N", "EM", "admin", now.substring(0, 12), "", 1, "W", 1, "M", "", ""));
		System.out.println("[lts-host-stub] " + id + " running; reported service " + tid);
	}
}
