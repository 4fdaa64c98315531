// Stand-in for the sending server (LTS) that hosts the fail-over poller; not the real server:
// it only starts one form of the poller (PollingServer or Polling2Server) and records/prints the
// ACTIVE/STANDBY mode the poller sets.
package com.ralbefen.stub.polling;

import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.polling.Polling2Server;
import com.ralbefen.sw.polling.PollingServer;

public class PollingHostStub {

	private static volatile boolean active;

	public PollingHostStub() {
	}

	/** Called by PollingServer through POLLING_CALL_SET_CLASS / POLLING_CALL_SET_FUNC. */
	public void setActiveMode(boolean active, String data) {
		PollingHostStub.active = active;
		System.out.println("[polling-host-stub] mode " + (active ? "ACTIVE" : "STANDBY") + " (" + data + ")");
	}

	/** Called by PollingServer through POLLING_CALL_GET_CLASS / POLLING_CALL_GET_FUNC. */
	public String getActiveMode() {
		return active ? "ACTIVE" : "STANDBY";
	}

	public static boolean isActive() {
		return active;
	}

	/**
	 * args[0] settings resource (e.g. polling/node1.properties), args[1] active|standby, args[2] the
	 * form: 1 PollingServer (the default) or 2 Polling2Server.
	 */
	public static void main(String[] args) {
		if (args.length < 2) {
			System.err.println("usage: PollingHostStub <settings resource> <active|standby> [1|2]");
			System.exit(1);
		}
		active = args[1].equalsIgnoreCase("active");
		BaseDao.init("ralbefenModel.xml");
		boolean second = args.length > 2 && args[2].equals("2");
		String param = args[0] + ";" + args[1];
		String result = second ? new Polling2Server().execute(param) : new PollingServer().execute(param);
		System.out.println("[polling-host-stub] " + (second ? "Polling2Server" : "PollingServer") + ".execute: " + result);
		// The poller thread is not a daemon, so the JVM keeps running.
	}
}
