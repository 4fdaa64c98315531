/*
 * Tests start-up against a prepared test home. One test launches TmsStart in a child JVM and
 * expects it to exit with a licence error when conf/license.key is absent. The other tests call
 * Config.init on the home's tms.conf in the test JVM and then check the service manager, the
 * server types, the spool and server root, and the codec of a second database. Each test builds
 * its own TestHome.
 */
package com.ralbefen.sw.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;
import com.ralbefen.common.dbcp.ConnectionPoolDriver;
import com.ralbefen.common.sql.iCodec_TEST;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TmsStartTest {

	@Test
	void startRefusesWithoutLicenceKey() throws Exception {
		TestHome h = new TestHome();
		assertFalse(Files.exists(h.file("conf/license.key")));
		File log = h.file("tms-start.log").toFile();
		// Runs TmsStart in a separate JVM with the same class path, so the refusal shows up as an
		// exit value rather than ending the test JVM. Output and errors go to one log file, which
		// the assertions read.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"-Dwiseu.home=" + h.home, "-Dsid=LTS1",
				TmsStart.class.getName(), h.file("conf/tms/tms.conf").toString())
				.redirectErrorStream(true).redirectOutput(log).start();
		// The process gets 60 seconds; one still running after that is taken as not having stopped
		// at the licence check, so it is killed and the test fails.
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			throw new AssertionError("TmsStart did not stop at the licence check");
		}
		assertNotEquals(0, p.exitValue());
		// The log text is the failure message, so a failing run shows what the process printed.
		assertTrue(h.read("tms-start.log").contains("license check failed"), h.read("tms-start.log"));
	}

	@Test
	void startBringsServicesUp() throws Exception {
		TestHome h = new TestHome();
		Config.init(h.file("conf/tms/tms.conf").toString());
		ServiceManager sm = TmsStart.start();
		assertTrue(sm.isAlive());

		// The types map takes a server id to its type number, held as a string.
		Properties types = ServerManager.getServerTypes();
		assertEquals(2, types.size());
		assertEquals("2", types.getProperty("LTS1"));
		assertEquals("3", types.getProperty("MTS1"));
		// the service spool directory; dbupdate.fs is written only with the first job
		assertEquals(h.file("spool").toString(), Config.getSpool());
		assertTrue(Files.isDirectory(h.file("spool/service")));
	}

	@Test
	void homeWithABackslashIsTheServerRoot() throws Exception {
		TestHome h = new TestHome();
		// a home named as on Windows, here a link to the test home
		Path home = Files.createSymbolicLink(h.home.resolveSibling(h.home.getFileName() + "\\tms"), h.home);
		// Set before Config.init so that the server root it reports can be compared with this
		// path, backslash included.
		System.setProperty("wiseu.home", home.toString());
		Config.init(h.file("conf/tms/tms.conf").toString());
		assertEquals(home.toString(), Config.getServerRoot());
	}

	@Test
	void secondDatabaseGetsItsOwnCodec() throws Exception {
		TestHome h = new TestHome();
		// Switches the second database on through db.dual and appends a second set of jdbc keys,
		// each suffixed with 2, whose codec is TEST.
		h.write("conf/tms/tms.conf", h.read("conf/tms/tms.conf").replace("db.dual=off", "db.dual=on"));
		h.write("conf/tms/global.conf", h.read("conf/tms/global.conf") + "jdbc.driver2=org.h2.Driver\njdbc.url2=jdbc:h2:mem:second\n"
				+ "jdbc.user2=sa\njdbc.password2=\njdbc.codec2=TEST\n");
		Config.init(h.file("conf/tms/tms.conf").toString());
		Conn.init(Config.getGlobalContent());
		// The first pool, default, has no codec, while default2 gets an iCodec_TEST from
		// jdbc.codec2=TEST.
		assertNull(ConnectionPoolDriver.getCodec("default"));
		assertInstanceOf(iCodec_TEST.class, ConnectionPoolDriver.getCodec("default2"));
	}
}
