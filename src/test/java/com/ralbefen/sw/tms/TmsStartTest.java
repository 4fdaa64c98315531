package com.ralbefen.sw.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TmsStartTest {

	@Test
	void startRefusesWithoutLicenceKey() throws Exception {
		TestHome h = new TestHome();
		assertFalse(Files.exists(h.file("conf/license.key")));
		File log = h.file("tms-start.log").toFile();
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Dwiseu.home=" + h.home, "-Dsid=LTS1",
				TmsStart.class.getName(), h.file("conf/tms/tms.conf").toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("TmsStart did not stop at the licence check");
		}
		assertNotEquals(0, p.exitValue());
		assertTrue(h.read("tms-start.log").contains("license check failed"), h.read("tms-start.log"));
	}

	@Test
	void startBringsServicesUp() throws Exception {
		TestHome h = new TestHome();
		Config.init(h.file("conf/tms/tms.conf").toString());
		ServiceManager sm = TmsStart.start();
		assertTrue(sm.isAlive());

		Properties types = ServerManager.getServerTypes();
		assertEquals(2, types.size());
		assertEquals("2", types.getProperty("LTS1"));
		assertEquals("3", types.getProperty("MTS1"));
		// the service spool directory; dbupdate.fs is written only with the first job
		assertEquals(h.file("spool").toString(), Config.getSpool());
		assertTrue(Files.isDirectory(h.file("spool/service")));
	}
}
