/*
 * Tests the ServiceUtils database lookups and updates against the test home database. The database
 * is filled once for the class with campaigns, a segment and its fields, an ecare message with its
 * queries, file and contents, and an alimtalk template. Several rows are inserted out of key
 * order, and the tests expect lists back in key order. They also expect a lookup with no matching
 * row to give null, 0 or an empty list.
 */
package com.ralbefen.sw.tms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.lib.data.SingleModel;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ServiceUtilsTest {
	static TestHome h;

	@BeforeAll
	static void init() throws Exception {
		h = new TestHome();
		BaseDao.init("ralbefenModel.xml");
		// Campaigns 101 and 102 share the value 100 that segment 7's SQL head selects on, while
		// 103 has 200; ecare contents exist as numbers 1, 2 and 4 only.
		sql("INSERT INTO NVCAMPAIGN VALUES (102,'E',100,7),(101,'E',100,7),(103,'E',200,8)",
				"INSERT INTO NVSEGMENT (SEGMENT_NO, SQLHEAD, SQLTAIL) VALUES (7,'SELECT CAMPAIGN_NO FROM NVCAMPAIGN WHERE PARENT_CAMPAIGN_NO = 100','tail')",
				"INSERT INTO NVSEGMENTFIELD VALUES (7,2,'EMAIL'),(7,1,'NAME'),(8,1,'X')",
				"INSERT INTO NVECAREMSG VALUES (5,'welcome','M','R','A','30')",
				"INSERT INTO NVECAREADDQUERY VALUES (5,2,'q2'),(5,1,'q1')",
				"INSERT INTO NVECAREMULTIPARTFILE VALUES (5,1,'a.pdf','/files/a.pdf')",
				"INSERT INTO NVALIMTALKTMPL VALUES (3,'sk1','T001','hello #{name}')",
				"INSERT INTO NVECARECONTENTS VALUES (5,1,'20260101'),(5,2,'20260301'),(5,4,'20260601')");
	}

	static void sql(String... statements) throws Exception {
		try (Connection c = h.db(); Statement st = c.createStatement()) {
			for (String s : statements) st.executeUpdate(s);
		}
	}

	/**
	 * Builds a service from a single LTS report, whose status decides whether findSubCampaign
	 * finds anything.
	 */
	static Service service(String status) {
		Service s = new Service();
		s.setServiceInfo("LTS1", new LtsServiceInfo("0000000000001000000000001", "c", "R", "N", "EM", "u1", "202612181030", "", 0, status, 2, "M", "", ""));
		return s;
	}

	/**
	 * Takes alternating key and value arguments; an odd count throws
	 * ArrayIndexOutOfBoundsException on the last key.
	 */
	static SingleModel seg(Object... kv) {
		SingleModel m = new SingleModel();
		for (int i = 0; i < kv.length; i += 2) m.set((String) kv[i], kv[i + 1]);
		return m;
	}

	@Test
	void subCampaignsAndSegments() throws Exception {
		Service ended = service("E");
		assertEquals("E", ended.getStatus());
		List<SingleModel> subs = ServiceUtils.findSubCampaign(ended);
		assertEquals(2, subs.size());
		assertEquals(101, subs.get(0).getInt("CAMPAIGN_NO"));
		// 101 comes before 102 even though 102 was inserted first.
		assertEquals(102, subs.get(1).getInt("CAMPAIGN_NO"));
		assertTrue(ServiceUtils.findSubCampaign(service("W")).isEmpty(), "only ended campaigns");

		SingleModel head = ServiceUtils.findSqlHead(seg("SEGMENT_NO", 7));
		String sqlHead = head.getString("SQLHEAD");
		assertTrue(sqlHead.startsWith("SELECT CAMPAIGN_NO"));
		assertEquals("tail", ServiceUtils.findSqlAll(seg("SEGMENT_NO", 7)).getString("SQLTAIL"));
		// The stored SQL head selects campaigns whose parent is 100, and its two rows give the
		// size 2.
		assertEquals(2, ServiceUtils.findSegmentSize(seg("SQLHEAD", sqlHead)));
		// The segment number is passed as text here; NAME (sequence 1) comes first although EMAIL
		// (sequence 2) was inserted first.
		List<SingleModel> fields = ServiceUtils.findFieldKeySeq("7");
		assertEquals("NAME", fields.get(0).getString("FIELD_NM"));
		assertEquals("EMAIL", fields.get(1).getString("FIELD_NM"));

		// Each update returns the count of rows changed, and the query below reads both columns
		// back.
		assertEquals(1, ServiceUtils.updateSqlHead(seg("SEGMENT_NO", 7, "SQLHEAD", "SELECT 1")));
		assertEquals(1, ServiceUtils.updateSegmentSize(seg("SEGMENT_NO", 7, "SEGMENT_SIZE", 2)));
		try (Connection c = h.db(); ResultSet rs = c.createStatement().executeQuery("SELECT SQLHEAD, SEGMENT_SIZE FROM NVSEGMENT WHERE SEGMENT_NO = 7")) {
			assertTrue(rs.next());
			assertEquals("SELECT 1", rs.getString(1));
			assertEquals(2, rs.getInt(2));
		}
	}

	@Test
	void ecareLookups() throws Exception {
		List<Map> queries = ServiceUtils.findQueryList(5);
		// Queries inserted as sequence 2 then 1 come back as q1, q2.
		assertEquals("q1", queries.get(0).get("QUERY_TEXT"));
		assertEquals("q2", queries.get(1).get("QUERY_TEXT"));
		List<Map> files = ServiceUtils.findEcareMultipartFileList(5);
		assertEquals(1, files.size());
		assertEquals("/files/a.pdf", files.get(0).get("FILE_PATH"));
		Map info = ServiceUtils.findEcareAdditionalInfo(5);
		assertEquals("welcome", info.get("ECARE_NM"));
		assertEquals("M", info.get("CHANNEL_TYPE"));
		// The trace term comes back as the text "30" stored for ecare 5, and an ecare with no
		// message row gives null.
		assertEquals("30", ServiceUtils.findEcareTraceTerm(5));
		assertNull(ServiceUtils.findEcareTraceTerm(6));
		assertTrue(ServiceUtils.findQueryList(6).isEmpty());

		Map tmpl = ServiceUtils.findAlimtalkTemplateInfo(3);
		assertEquals("T001", tmpl.get("TMPL_CD"));
		assertEquals("hello #{name}", tmpl.get("TMPL_CONTS"));
		assertNull(ServiceUtils.findAlimtalkTemplateInfo(4));
	}

	@Test
	void contentsNumbers() throws Exception {
		Map<String, Object> m = new HashMap<>();
		m.put("ECARE_NO", 5);
		m.put("CONTS_NO", 4);
		// Ecare 5 has contents 1, 2 and 4, so the one before 4 is 2, skipping the absent 3; before
		// 1 there is none, which gives 0.
		assertEquals(2, ServiceUtils.findPreviousContentsNo(m));
		m.put("CONTS_NO", 1);
		assertEquals(0, ServiceUtils.findPreviousContentsNo(m), "none before the first");

		m.remove("CONTS_NO");
		m.put("SEND_DT", "20260301");
		// Each contents number applies from its date on: 20260301 is contents 2's first day,
		// 20260715 falls after 20260601 and so gives 4, and 20251231 precedes all of them and
		// gives 0.
		assertEquals(2, ServiceUtils.findEcareContentsNo(m), "in effect from its start day");
		m.put("SEND_DT", "20260715");
		assertEquals(4, ServiceUtils.findEcareContentsNo(m));
		m.put("SEND_DT", "20251231");
		assertEquals(0, ServiceUtils.findEcareContentsNo(m), "none yet");
	}
}
