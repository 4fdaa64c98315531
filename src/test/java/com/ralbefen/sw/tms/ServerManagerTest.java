/*
 * Drives ServerManager against a TestHome whose default exec info points at a local WatchdogStub.
 * It covers adding and removing servers in servers.conf along with their conf and execinfo files,
 * configs that survive a re-init, start and stop scripts filled from server settings and sent to
 * the watchdog, and running state tracked from status reports. Config, ServerManager, Conn and
 * ServiceManager are initialised once, in that order, for all tests. Every test that adds servers
 * removes them again, so the shared home goes back to MTS1 as its only MTS.
 */
package com.ralbefen.sw.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;
import com.ralbefen.common.util.Util;
import com.ralbefen.stub.watchdog.WatchdogStub;
import com.ralbefen.sw.tms.tm.DuplicateKeyException;
import com.ralbefen.sw.tms.tm.InsufficientInfoException;
import com.ralbefen.sw.tms.tm.LtsServerInfo;

import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServerManagerTest {
	static TestHome h;
	static WatchdogStub wd;

	@BeforeAll
	static void setUp() throws Exception {
		h = new TestHome();
		// The port actually in use is read back with getPort after start.
		wd = new WatchdogStub(0, null);
		wd.start();
		// the stand-in's port must be in default.execinfo before ServerManager reads it
		h.write("conf/tms/default.execinfo", h.read("conf/tms/default.execinfo").replace("WATCHDOG_PORT=7600", "WATCHDOG_PORT=" + wd.getPort()));
		Config.init(h.file("conf/tms/tms.conf").toString());
		ServerManager.init(Config.getServerRoot());
		Conn.init(Config.getGlobalContent());
		ServiceManager.init(Config.getGlobalContent(), new DbUpdater(Config.getSpool() + "/dbupdate"), Config.getSpool() + "/service");
	}

	@AfterAll
	static void tearDown() {
		wd.close();
	}

	static String mtsList() throws Exception {
		// Reads the comma-separated MTS ids from the mts line of servers.conf on disk, so adds and
		// removes are checked against the written file.
		return Util.getValueOfName(h.read("conf/tms/servers.conf"), "mts");
	}

	@Test
	void addAndRemoveServer() throws Exception {
		// 3 is the type code kept for MTS2 and read back as the string "3" from getServerTypes.
		ServerManager.addServer("MTS2", 3);
		assertEquals("MTS1,MTS2", mtsList());
		assertEquals("3", ServerManager.getServerTypes().getProperty("MTS2"));
		assertTrue(Files.exists(h.file("conf/mts/MTS2.conf")));
		assertTrue(Files.exists(h.file("conf/mts/MTS2.execinfo")));
		assertThrows(DuplicateKeyException.class, () -> ServerManager.addServer("MTS2", 3));
		// MTS2's exec info is a copy of default.execinfo, which has no WATCHDOG_IP
		assertThrows(InsufficientInfoException.class, () -> ServerManager.startServer("MTS2"));

		ServerManager.removeServer("MTS2");
		assertEquals("MTS1", mtsList());
		assertFalse(ServerManager.hasServer("MTS2"));
		assertFalse(Files.exists(h.file("conf/mts/MTS2.conf")));
		assertFalse(Files.exists(h.file("conf/mts/MTS2.execinfo")));
	}

	@Test
	void addedBseAndMpsServersReadBackTheSameAfterARestart() throws Exception {
		// A default config holding a ${WU_HOME} placeholder, which must come out filled in MPS1's
		// config.
		h.write("conf/mps/mps.defaultconf", "log.dir=${WU_HOME}/logs\n");
		ServerManager.addServer("BSE1", 89);
		ServerManager.addServer("MPS1", 88);
		ServerManager.setExecInfoOfServer("MPS1", "SERVER_ROOT=${WU_HOME}/run\n");
		String conf = ServerManager.getConfigServer("MPS1"), exec = ServerManager.getExecInfoOfServer("MPS1");
		assertFalse(conf.contains("${WU_HOME}"), conf);
		// Re-reading the server root stands for a restart: both servers must still be known, and
		// MPS1's config and exec info must come back unchanged.
		ServerManager.init(Config.getServerRoot());
		assertTrue(ServerManager.hasServer("BSE1"));
		assertEquals(conf, ServerManager.getConfigServer("MPS1"));
		assertEquals(exec, ServerManager.getExecInfoOfServer("MPS1"));
		ServerManager.removeServer("BSE1");
		ServerManager.removeServer("MPS1");
		assertFalse(Files.exists(h.file("conf/bse/BSE1.conf")));
	}

	@Test
	void startAndStopServerSendFilledScriptsToWatchdog() throws Exception {
		// The start script is filled from the LTS settings, for example java -Xmx512m -Xms256m and
		// -Dsid=LTS1, with no ${...} placeholder left.
		assertTrue(ServerManager.startServer("LTS1"));
		String script = wd.getScript("LTS1_start");
		assertTrue(script.contains("java -Xmx512m -Xms256m "), script);
		assertTrue(script.contains("-Dtms.port=8100 -Dserver.name=lts -Dsid=LTS1 com.ralbefen.lts.LtsStart"), script);
		assertFalse(script.contains("${"), script);
		ServerManager.stopServer("LTS1");
		script = wd.getScript("LTS1_stop");
		// The stop script keeps the -Xmx setting but carries no -Xms.
		assertTrue(script.contains("java -Xmx512m "), script);
		assertFalse(script.contains("-Xms"), script);
	}

	@Test
	void statusReports() throws Exception {
		LtsServerInfo info = new LtsServerInfo("20261218103000", 1, 5, 5, 10L, 512L, 128L, 0.5, 100, 1);
		assertFalse(ServerManager.isRunningServer("LTS1"));
		// setInfoServer returns true when a report finds the server not running, and false while
		// it already is.
		assertTrue(ServerManager.setInfoServer("LTS1", info), "first report: server started");
		assertFalse(ServerManager.setInfoServer("LTS1", info), "already running");
		assertTrue(ServerManager.isRunningServer("LTS1"));
		// MTS1 has sent no report, so it is listed as 0 in the on/off string.
		assertEquals("MTS1=0", ServerManager.getMtsOnOff());

		ServerManager.setServerStopped("LTS1");
		assertFalse(ServerManager.isRunningServer("LTS1"));
		assertTrue(ServerManager.setInfoServer("LTS1", info), "a report after a stop is a start again");
	}
}
