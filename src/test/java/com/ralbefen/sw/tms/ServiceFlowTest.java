/*
 * Runs a whole TMS in-process from a TestHome, with clear.time=0 and an SmsGatewayStub receiving
 * the alarm texts. Each test writes LTS and MTS reports through ServiceDb as the managed servers
 * would, then waits for the TMS to act on them. The tests check results written back to the
 * send-result and campaign tables, the stored service status, and the start, end and error texts
 * sent to alarm users. They also check the service spool and its recovery after a re-init, an MTS
 * stop turning a working service into an error, the clearing of ended services, and which users
 * may see a service. Each test uses its own service numbers, so the shared running TMS keeps their
 * services apart.
 */
package com.ralbefen.sw.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;
import com.ralbefen.common.util.LimitSpoolFile;
import com.ralbefen.stub.sms.SmsGatewayStub;
import com.ralbefen.sw.lib.service.ServiceDb;
import com.ralbefen.sw.tms.service.Service;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reports stored as the managed servers store them, picked up by the running TMS. */
class ServiceFlowTest {
	static TestHome h;
	static SmsGatewayStub sms;

	@BeforeAll
	static void start() throws Exception {
		h = new TestHome();
		// clear.time=0 lets removeEndedService drop an ended service at once, which the MTS-stop
		// test relies on.
		h.write("conf/tms/tms.conf", h.read("conf/tms/tms.conf").replaceAll("(?m)^clear\\.time=.*$", "clear.time=0"));
		sms = new SmsGatewayStub(0);
		sms.start();
		// Set before Config.init and TmsStart, so the alarm texts go to the local stub.
		System.setProperty("sms.server.url", "http://127.0.0.1:" + sms.getPort() + "/");
		Config.init(h.file("conf/tms/tms.conf").toString());
		TmsStart.start();
	}

	@AfterAll
	static void stop() {
		sms.stop();
	}

	static String tid(int no) {
		// For example, tid(12) is 000000000000012 followed by 0000000007: a 25-digit id carrying
		// service number 12 and result sequence 7.
		return String.format("%015d%010d", no, 7);
	}

	static void lts(int no, String mode, String status, String user) {
		// Only the send mode, status and user vary; the service name is svc plus the number, and
		// the alarm texts start with it.
		ServiceDb.setServiceInfo("LTS1", new LtsServiceInfo(tid(no), "svc" + no, mode, "N", "EM", user, "202612181030", "", 1, status, 10, "M", "", ""), "H2");
	}

	static void mts(int no, String status, int send, int success, int unknownUser, int refused) {
		// Send, success, unknown-user and refused counts go at fixed positions; the other counts
		// stay 0 or 1.
		ServiceDb.setServiceInfo("MTS1", new MtsServiceInfo(tid(no), "202612181031", status, 10, 10, 3, send, success, unknownUser, 0, 0, 0, refused, 0, 0, 0, 1, 1, ""), "H2");
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = h.db(); Statement s = c.createStatement()) {
			for (String q : statements) s.execute(q);
		}
	}

	static String one(String query) throws Exception {
		try (Connection c = h.db(); Statement s = c.createStatement(); ResultSet rs = s.executeQuery(query)) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	static void await(Callable<Boolean> cond) throws Exception {
		// Re-checks every 150 ms and fails after about 30 s; a condition that throws ends the wait
		// at once.
		for (long end = System.currentTimeMillis() + 30000; !cond.call(); Thread.sleep(150)) {
			if (System.currentTimeMillis() > end) throw new AssertionError("not reached in 30 s");
		}
	}

	static List<String> smsTo(String phone) {
		// Each stub message is a pair of phone number and text.
		return sms.getMessages().stream().filter(m -> m[0].equals(phone)).map(m -> m[1]).collect(Collectors.toList());
	}

	static void alarmUser(int no, String phone, String smsYn) throws Exception {
		// The MERGE keys on service type and number, so one group row G<no> is kept per number,
		// while each call adds another user row to that group.
		sql("MERGE INTO NVALARMUSERINFO KEY(SERVICE_TYPE, SERVICE_NO) VALUES ('EM', " + no + ", 'G" + no + "')",
				"INSERT INTO NVALARMUSER VALUES ('G" + no + "', '" + phone + "', '" + smsYn + "')");
	}

	@Test
	void endedServiceIsWrittenBackAlertedSpooledAndRecovered() throws Exception {
		sql("INSERT INTO NVCAMPAIGN (CAMPAIGN_NO, CAMPAIGN_STS) VALUES (12, 'W')",
				"INSERT INTO NVSENDRESULT (CAMPAIGN_NO, RESULT_SEQ, RESULT_STS) VALUES (12, 7, 'RW')");
		alarmUser(12, "01000000012", "Y");
		lts(12, "R", "E", "u1");
		mts(12, "E", 10, 8, 1, 1);

		String where = " FROM NVSENDRESULT WHERE CAMPAIGN_NO = 12 AND RESULT_SEQ = 7";
		// The RW result becomes RE once both ended reports are processed.
		await(() -> "RE".equals(one("SELECT RESULT_STS" + where)));
		// The counts come straight from the MTS report: send 10, success 8, unknown user 1,
		// refused 1.
		assertEquals("10/8/1/1", one("SELECT SEND_CNT || '/' || SUCCESS_CNT || '/' || UNKNOWN_USER_CNT || '/' || REFUSED_CNT" + where));
		assertEquals("E", one("SELECT CAMPAIGN_STS FROM NVCAMPAIGN WHERE CAMPAIGN_NO = 12"));
		assertEquals("E", one("SELECT TMS_STATUS FROM TMS_SVC_STATUS WHERE T_ID = '" + tid(12) + "' AND SERVER_ID = 'LTS1'"));
		// The end text starts with the service name svc12 and gives send 10, success 8 and 2
		// failures.
		assertTrue(smsTo("01000000012").stream().anyMatch(m -> m.startsWith("svc12 ") && m.contains("발송완료-발송:10,성공:8,실패:2")), smsTo("01000000012").toString());

		// a restart: a fresh map filled from the spool, handed the running DbUpdater
		assertTrue(new File(Config.getSpool() + "/service", tid(12)).isFile());
		// The running DbUpdater is found among the live threads, since it is itself a Thread, and
		// is handed to the re-init.
		DbUpdater du = (DbUpdater) Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof DbUpdater).findFirst().get();
		ServiceManager.init(Config.getGlobalContent(), du, Config.getSpool() + "/service");
		assertTrue(ServiceManager.hasService(tid(12)));
		// The recovered service keeps status E and send count 10 from the spool file.
		assertEquals("E", ServiceManager.getInfoService(tid(12)).getStatus());
		assertEquals(10, ServiceManager.getInfoService(tid(12)).getDbUpdateInfo().getSendCnt());
	}

	@Test
	void workingReportSendsTheStartSmsToTheAlarmUsers() throws Exception {
		alarmUser(20, "01000000020", "Y");
		alarmUser(21, "01000000021", "Y");
		sql("INSERT INTO NVALARMUSER VALUES ('G21', '01000000099', 'N')");
		// a test send (handled first: earlier and lower tid) gets no SMS
		lts(20, "T", "W", "u1");
		lts(21, "R", "W", "u1");

		// Waiting for tid 21's text is enough, since the test send of 20 is handled before it.
		await(() -> !smsTo("01000000021").isEmpty());
		assertEquals(List.of("svc21 2026-12-18 10:30 발송시작"), smsTo("01000000021"));
		assertTrue(smsTo("01000000099").isEmpty(), "sms_yn N");
		assertTrue(smsTo("01000000020").isEmpty(), "test send");

		// the LTS ends while its MTS has not: still W, the stored status kept, no second start SMS
		lts(21, "R", "E", "u1");
		// READ_YN Y on LTS1's row for tid 21 shows that the E report has been read.
		await(() -> "Y".equals(one("SELECT READ_YN FROM TMS_SVC_TRANS WHERE SERVER_ID = 'LTS1' AND T_ID = '" + tid(21) + "'")));
		assertEquals("W", one("SELECT TMS_STATUS FROM TMS_SVC_STATUS WHERE T_ID = '" + tid(21) + "'"));
		mts(21, "E", 1, 1, 0, 0);
		// The MTS end completes the service and sends a further text, but the start text must
		// still appear only once.
		await(() -> smsTo("01000000021").size() > 1);
		assertEquals(1, smsTo("01000000021").stream().filter(m -> m.endsWith("발송시작")).count(), smsTo("01000000021").toString());
	}

	@Test
	void stoppedMtsTurnsItsWorkingServiceIntoErrorAndEndedOnesAreCleared() throws Exception {
		alarmUser(31, "01000000031", "Y");
		lts(30, "R", "E", "u1");
		mts(30, "E", 5, 5, 0, 0);
		lts(31, "R", "W", "u1");
		mts(31, "W", 3, 2, 0, 1);
		// Four rows are read: an LTS report and an MTS report each for services 30 and 31.
		await(() -> "4".equals(one("SELECT COUNT(*) FROM TMS_SVC_TRANS WHERE READ_YN = 'Y' AND T_ID IN ('" + tid(30) + "', '" + tid(31) + "')")));
		assertEquals("W", ServiceManager.getStatusOfService(tid(31)));

		ServerManager.setServerStopped("MTS1");
		// Stopping MTS1 marks the still-working service 31 as O.
		assertEquals("O", ServiceManager.getStatusOfService(tid(31)));
		assertEquals("E", ServiceManager.getStatusOfService(tid(30)), "an ended part stays ended");
		LimitSpoolFile spool = new LimitSpoolFile();
		// Reads the service spool directory back to check what was checkpointed.
		spool.recoverSpool(Config.getSpool() + "/service", 0);
		assertEquals("O", ((Service) spool.readObject(tid(31))).getStatus(), "checkpointed to the spool");
		// The error text carries send 3, success 2 and failure 1 from service 31's MTS report.
		assertTrue(smsTo("01000000031").contains("svc31 에러-발송:3,성공:2,실패:1"), smsTo("01000000031").toString());

		// PeriodicChecker's job, with clear.time=0: only the ended service goes, map and spool
		ServiceManager.removeEndedService();
		assertFalse(ServiceManager.hasService(tid(30)));
		assertFalse(new File(Config.getSpool() + "/service", tid(30)).exists());
		assertTrue(ServiceManager.hasService(tid(31)));
	}

	@Test
	void anEndedServiceWithoutSendModeIsSpooled() throws Exception {
		// an LTS report without a send mode: checkpointed like a real send
		lts(50, null, "E", "u1");
		mts(50, "E", 2, 1, 0, 1);
		// The wait is on the spool file itself: a service without a send mode still gets one once
		// both parts have ended.
		await(() -> new File(Config.getSpool() + "/service", tid(50)).isFile());
	}

	@Test
	void onlyAdminsAndTheOwnersParentSeeAService() throws Exception {
		// The owner id carries a trailing space, which must not keep its parent from seeing the
		// service.
		lts(40, "R", "R", "u7 ");
		await(() -> ServiceManager.hasService(tid(40)));
		Service s = ServiceManager.getInfoService(tid(40));

		// A level-2 user whose list lacks u7 gets null; the level-1 user below sees the service
		// with an empty list.
		assertNull(ServiceManager.getInfoService(new User("other", 2, new String[] { "u1", "u8" }), tid(40)));
		assertSame(s, ServiceManager.getInfoService(new User("admin", 1, new String[0]), tid(40)));
		assertSame(s, ServiceManager.getInfoService(new User("boss", 2, new String[] { "u5", "u7" }), tid(40)), "user id trimmed");
		// A null user gets null, and so does an unknown tid even for the level-1 user.
		assertNull(ServiceManager.getInfoService(null, tid(40)));
		assertNull(ServiceManager.getInfoService(new User("admin", 1, new String[0]), tid(41)));
	}
}
