/*
 * Starts the management server. main loads the config file named by the first argument, prints it,
 * and checks the license against the SID and an IP address, exiting on failure. start then sets
 * up, in order, the connections, data access, server list, result write-back spool and the
 * ServiceManager that receives it, plus optional notices. Last it starts the service manager and a
 * periodic checker over it.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.tms.license.License;
import com.ralbefen.sw.tms.notice.NoticeManager;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the management server: java -Dwiseu.home=HOME -Dsid=LTS_ID com.ralbefen.sw.tms.TmsStart TMS_CONF
 */
public class TmsStart {
	private static final Logger logger = LoggerFactory.getLogger(TmsStart.class);

	public static void main(String[] args) throws Exception {
		// args[0] is required; with no argument this throws ArrayIndexOutOfBoundsException before
		// anything is set up.
		Config.init(args[0]);
		Config.printConfig();

		// An empty bind address falls back to the local host's own address, so the license is
		// checked against the address this host resolves to.
		String sIp = Config.getBindAddress().equals("") ? InetAddress.getLocalHost().getHostAddress() : Config.getBindAddress();
		if (!new License().checkLicense(Config.getLicenseKeyPath(), Config.getSID(), sIp)) {
			logger.error("license check failed: " + Config.getLicenseKeyPath() + " (sid " + Config.getSID() + ", " + sIp + ")");
			System.exit(1);
		}
		start();
	}

	/**
	 * Brings the services up; Config.init must have run.
	 */
	public static ServiceManager start() throws Exception {
		String sGlobal = Config.getGlobalContent();
		Conn.init(sGlobal);
		BaseDao.init("ralbefenModel.xml");
		ServerManager.init(Config.getServerRoot());

		DbUpdater dbUpdater = new DbUpdater(Config.getSpool() + "/dbupdate");
		ServiceManager.init(sGlobal, dbUpdater, Config.getSpool() + "/service");
		if (Config.useNotice()) {
			NoticeManager.init();
		}

		// with fail over on, a node starts active only when fail.over.mode says so
		boolean bActive = !Config.getFailOver() || "active".equalsIgnoreCase(Config.getFailOverMode());
		ServiceManager serviceManager = new ServiceManager(Config.getSID(), bActive);
		serviceManager.start();
		new PeriodicChecker(serviceManager).start();
		logger.info("TMS started (sid " + Config.getSID() + ", " + (bActive ? "active" : "standby") + ")");
		return serviceManager;
	}
}
