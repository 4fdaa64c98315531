/*
 * Tests TmBroker against the test home database with LtsHostStub as its client. A mode-2 broker
 * for LTS1 polls TMS_STATUS_REQ for the whole class and carries out the requests inserted there.
 * Single tests start or create mode-1 brokers to check the server row, stale request handling and
 * where service reports go. Results are read by polling for up to 30 seconds, since started
 * brokers run on their own threads. Every started broker is a daemon thread, and all are told to
 * stop after the class through the static keep-running flag.
 */
package com.ralbefen.sw.tms.tm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;
import com.ralbefen.stub.lts.LtsHostStub;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.service.ServiceDb;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TmBrokerTest {
	static TestHome h;
	/**
	 * Config text shared by the hosts in this class; the sender pass is expected to store it as
	 * CONFIG_CONT.
	 */
	static String conf;
	/** the host whose request poller (mode 2) runs for the whole class */
	static LtsHostStub host;

	@BeforeAll
	static void startPoller() throws Exception {
		h = new TestHome();
		BaseDao.init("ralbefenModel.xml");
		conf = "server.root=" + h.home + "\nthread.count=5\n";
		host = new LtsHostStub("LTS1", conf);
		start(new TmBroker(host, "LTS1", 2));
	}

	@AfterAll
	static void stop() {
		TmBroker.setKeepRunning(false);
	}

	static void start(TmBroker b) {
		// Daemon threads do not keep the test JVM alive if a broker is still running when the
		// tests end.
		b.setDaemon(true);
		b.start();
	}

	static String now() throws InterruptedException {
		// the poller reads only requests of the current hour: do not create one just before it ends
		while (LocalTime.now().getMinute() == 59 && LocalTime.now().getSecond() >= 55) Thread.sleep(200);
		// Fourteen-digit local time, the form CREATE_TM takes in the rows these tests insert.
		return new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
	}

	static void sql(String sql, Object... args) throws SQLException {
		try (Connection c = h.db(); var ps = c.prepareStatement(sql)) {
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		}
	}

	/** the first row of the query, polled up to 30 s until it exists */
	static ResultSet row(Connection c, String sql, Object... args) throws Exception {
		// Queries again every 150 ms until a row exists and returns the result set positioned on
		// it, which the caller must read while its connection stays open.
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(150)) {
			var ps = c.prepareStatement(sql);
			for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			if (rs.next()) return rs;
		}
		throw new AssertionError("no row for " + sql);
	}

	@Test
	void senderPassWritesTheServerRowAndDropsStaleConfigRequests() throws Exception {
		// a CONFIG request left pending from before the server's (re)start
		sql("INSERT INTO TMS_STATUS_REQ (TASK_ID, REQ_KIND, REQ, CREATE_TM) VALUES ('LTS1', 'SVR', 'CONFIG', '20000101000000')");
		start(new TmBroker(new LtsHostStub("LTS1", conf), "LTS1", 1));
		try (Connection c = h.db()) {
			// Waits for the row the sender pass writes: status 1 and a display number set.
			ResultSet rs = row(c, "SELECT * FROM TMS_SVR_INFO WHERE SERVER_ID = 'LTS1' AND STATUS = 1 AND DISP_NO IS NOT NULL");
			assertEquals(conf, rs.getString("CONFIG_CONT"));
			assertEquals(1, rs.getInt("DISP_NO"));
			assertEquals("WATCHDOG_IP=127.0.0.1", rs.getString("EXEC_INFO"));
			rs = row(c, "SELECT RESULT FROM TMS_STATUS_REQ WHERE CREATE_TM = '20000101000000' AND UPDATE_TM IS NOT NULL");
			assertEquals(2, rs.getInt(1), "first report makes pending CONFIG requests moot");
		}
	}

	@Test
	void serviceRequestsAreCarriedOutAndAnswered() throws Exception {
		String tid = "0000000000000070000000001";
		// The host refuses a service it does not hold, so the tid is put in first for the suspend
		// to succeed.
		host.services.put(tid, "W");
		String tm = now();
		sql("INSERT INTO TMS_STATUS_REQ (TASK_ID, REQ_KIND, REQ, CREATE_TM) VALUES (?, 'SVC', 'SUSPEND', ?)", tid, tm);
		// NOSUCH is not held by the host, so it refuses, and the broker is expected to record
		// result 3 with the host's message.
		sql("INSERT INTO TMS_STATUS_REQ (TASK_ID, REQ_KIND, REQ, CREATE_TM) VALUES ('NOSUCH', 'SVC', 'SUSPEND', ?)", tm);
		String q = "SELECT RESULT, RESULT_MSG FROM TMS_STATUS_REQ_RESULT WHERE SERVER_ID = 'LTS1' AND TASK_ID = ? AND REQ = 'SUSPEND' AND REQ_CREATE_TM = ?";
		try (Connection c = h.db()) {
			ResultSet rs = row(c, q, tid, tm);
			assertEquals(1, rs.getInt(1));
			assertEquals("S", host.services.get(tid));
			rs = row(c, q, "NOSUCH", tm);
			assertEquals(3, rs.getInt(1), "the client refused");
			assertEquals("no service NOSUCH", rs.getString(2));
		}
	}

	@Test
	void configRequestHandsTheStoredConfigToTheClient() throws Exception {
		String edited = conf + "thread.count=9\n";
		// MERGE overwrites the stored config with an edited text, and the CONFIG request should
		// hand exactly this text to refreshConfig.
		sql("MERGE INTO TMS_SVR_INFO (SERVER_ID, CONFIG_CONT) KEY (SERVER_ID) VALUES ('LTS1', ?)", edited);
		String tm = now();
		sql("INSERT INTO TMS_STATUS_REQ (TASK_ID, REQ_KIND, REQ, CREATE_TM) VALUES ('LTS1', 'SVR', 'CONFIG', ?)", tm);
		try (Connection c = h.db()) {
			ResultSet rs = row(c, "SELECT RESULT FROM TMS_STATUS_REQ WHERE TASK_ID = 'LTS1' AND REQ = 'CONFIG' AND CREATE_TM = ? AND UPDATE_TM IS NOT NULL", tm);
			assertEquals(1, rs.getInt(1));
		}
		// refreshConfig adds to the list under the host's lock, so the list is read under the same
		// lock.
		synchronized (host) {
			assertEquals(List.of(edited), host.refreshedConfigs);
		}
	}

	@Test
	void reportsAreStoredOrHandedBack() throws Exception {
		String tid = "0000000000000070000000002";
		LtsServiceInfo info = new LtsServiceInfo(tid, "spring", "R", "N", "EM", "u1", now(), "", 1, "W", 3, "M", "", "");
		// The broker is never started here; informServiceInfo is called on the test thread, and
		// ServiceDb is then expected to list the report under LTS1.
		new TmBroker(new LtsHostStub("LTS1", conf), "LTS1", 1).informServiceInfo(info);
		assertTrue(ServiceDb.getServiceInfo("LTS1").stream().anyMatch(i -> i.getServiceInfo().getTid().equals(tid)));

		// an MTS cannot store an LTS report: it goes back to the client
		LtsHostStub mts = new LtsHostStub("MTS1", conf);
		new TmBroker(mts, "MTS1", 1).informServiceInfo(info);
		assertEquals(1, mts.recalled.size());
		assertSame(info, mts.recalled.get(0));
	}
}
