/*
 * Writes DbUpdateInfo jobs into a spool file as a previous run would leave them, starts a
 * DbUpdater on that file, and polls the H2 database until the expected row text appears. The
 * shared setup turns suspend.use on, initialises Config and Conn, and seeds two campaigns, a
 * campaign send result, and an eCare result with its message. Each test uses its own file name, so
 * no two tests share a spool file.
 */
package com.ralbefen.sw.tms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.ralbefen.TestHome;
import com.ralbefen.common.file.SerializationFile;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class DbUpdaterTest {
	static TestHome h;

	@BeforeAll
	static void setUp() throws Exception {
		h = new TestHome();
		// Appended before Config.init reads the file, so the setting is in force for every
		// DbUpdater started below.
		h.write("conf/tms/tms.conf", h.read("conf/tms/tms.conf") + "\nsuspend.use=on\n");
		Config.init(h.file("conf/tms/tms.conf").toString());
		Conn.init(Config.getGlobalContent());
		try (Connection c = h.db(); Statement st = c.createStatement()) {
			// Campaign 13 has no send-result row; the unreadable-job test checks only its campaign
			// status.
			st.executeUpdate("INSERT INTO nvcampaign (campaign_no, campaign_sts) VALUES (12, 'W'), (13, 'W')");
			st.executeUpdate("INSERT INTO nvsendresult (campaign_no, result_seq) VALUES (12, 7)");
			st.executeUpdate("INSERT INTO nvecaresendresult (ecare_no, result_seq) VALUES (5, 3)");
			st.executeUpdate("INSERT INTO nvecaremsg (ecare_no, ecare_sts) VALUES (5, 'R')");
		}
	}

	static DbUpdateInfo job(String tid, String client, String type, String sts) {
		// The first test reads back send 10, success 8 and refused 1 from these counts.
		return new DbUpdateInfo(tid, client, type, sts, "20261218", "103000", new int[] { 10, 8, 1, 0, 0, 0, 1, 0, 0 }, "");
	}

	/** what the jobs a previous run left in its file leave in the database after a restart (waits for the expected text) */
	static String afterRestart(String expected, String file, String sql, DbUpdateInfo... jobs) throws Exception {
		SerializationFile sf = new SerializationFile();
		sf.init(Config.getSpool() + "/" + file + ".fs");
		new java.io.File(Config.getSpool()).mkdirs();
		for (DbUpdateInfo j : jobs) sf.writeObject(j);
		sf.close();
		// The DbUpdater gets the path without the .fs suffix that the file was written under.
		// Constructing it is all the test does before polling for the result.
		new DbUpdater(Config.getSpool() + "/" + file);
		long end = System.currentTimeMillis() + 30000;
		String got = null;
		// Polls every 150 ms for up to 30 s and returns the last text read. A timeout therefore
		// shows up in assertEquals with the value actually found.
		while (System.currentTimeMillis() < end) {
			try (Connection c = h.db(); Statement st = c.createStatement(); ResultSet rs = st.executeQuery(sql)) {
				rs.next();
				got = rs.getString(1);
				if (expected.equals(got)) return got;
			}
			Thread.sleep(150);
		}
		return got;
	}

	@Test
	void pendingJobsOfTheLastRunAreWrittenAfterARestart() throws Exception {
		// The tid 0000000000000120000000007 splits into 15 digits for campaign 12 and 10 for
		// result sequence 7. The result takes the job's status RE, and the campaign goes from W to
		// E.
		assertEquals("RE/10/8/1/E", afterRestart("RE/10/8/1/E", "dbupdate", "SELECT r.result_sts||'/'||r.send_cnt||'/'||r.success_cnt||'/'||r.refused_cnt"
				+ "||'/'||c.campaign_sts FROM nvsendresult r JOIN nvcampaign c ON c.campaign_no = r.campaign_no WHERE r.campaign_no = 12",
				job("0000000000000120000000007", "EM", "N", "RE")));
	}

	@Test
	void eCareResultsGoToTheirTableAndASuspendedServiceToItsMessage() throws Exception {
		// The tid maps to eCare 5, result 3. Client EC routes the result to nvecaresendresult, and
		// the S job sets the message status to S.
		assertEquals("S/RS/10", afterRestart("S/RS/10", "dbupdate-ec", "SELECT m.ecare_sts||'/'||r.result_sts||'/'||r.send_cnt FROM nvecaremsg m "
				+ "JOIN nvecaresendresult r ON r.ecare_no = m.ecare_no WHERE m.ecare_no = 5",
				job("0000000000000050000000003", "EC", "S", "RS")));
	}

	@Test
	void aJobThatCannotBeReadIsDroppedWithTheOthersWritten() throws Exception {
		// a service id too short to hold a campaign number and a result sequence
		assertEquals("E", afterRestart("E", "dbupdate-bad", "SELECT campaign_sts FROM nvcampaign WHERE campaign_no = 13",
				job("13", "EM", "N", "RE"), job("0000000000000130000000001", "EM", "N", "RE")));
		// The bad job does not stop campaign 13's good job from being written. The loop then waits
		// up to 30 s for the pass to delete the .fs file.
		java.io.File fs = new java.io.File(Config.getSpool(), "dbupdate-bad.fs");
		for (long end = System.currentTimeMillis() + 30000; fs.exists() && System.currentTimeMillis() < end; ) Thread.sleep(150);
		assertFalse(fs.exists(), "the pass cleared its jobs");
	}
}
