/*
 * Tests how Service combines the per-server reports of one transmission: an LTS report and one or
 * more MTS reports, each set through setServiceInfo under its server id. The tests check the
 * combined status, when a database update is due and the totals it carries, and how a stopped
 * server's working part is marked and then removed.
 */
package com.ralbefen.sw.tms.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.sw.tms.DbUpdateInfo;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;

import org.junit.jupiter.api.Test;

class ServiceTest {
	static final String TID = "0000000000000120000000007";

	/**
	 * mtsNo is 2 in the first test, and the combined status there turns E only once two MTS
	 * reports have ended.
	 */
	static LtsServiceInfo lts(String status, int mtsNo) {
		return new LtsServiceInfo(TID, "spring", "R", "N", "EM", "u1", "202612181030", "", mtsNo, status, 10, "M", "", "");
	}

	/**
	 * The send, success and refused counts sit at the positions the totals read.
	 */
	static MtsServiceInfo mts(String status, int send, int success, int refused) {
		return new MtsServiceInfo(TID, "202612181031", status, 10, 10, 3, send, success, 0, 0, 0, 0, refused, 0, 0, 0, 1, 1, "");
	}

	@Test
	void combinedStatusFollowsItsParts() {
		Service s = new Service();
		assertEquals("", s.getStatus());
		s.setServiceInfo("LTS1", lts("W", 2));
		assertEquals("W", s.getStatus());
		s.setServiceInfo("MTS1", mts("E", 5, 4, 1));
		s.setServiceInfo("LTS1", lts("E", 2));
		assertEquals("W", s.getStatus(), "ended only when every MTS ended");
		assertFalse(s.isDbUpdate());
		s.setServiceInfo("MTS2", mts("E", 5, 5, 0));
		assertEquals("E", s.getStatus());
		assertTrue(s.isDbUpdate());
		assertEquals(12, s.getNo());

		// Totals sum the MTS parts: send 5+5=10, success 4+5=9 and refused 1+0=1.
		DbUpdateInfo info = s.getDbUpdateInfo();
		assertEquals(TID, info.getServiceId());
		// The first character of the result status is skipped, and only the rest is compared.
		assertEquals("E", info.getResultSts().substring(1));
		assertEquals(10, info.getSendCnt());
		assertEquals(9, info.getSuccessCnt());
		assertEquals(1, info.getRefusedCnt());
	}

	@Test
	void aStoppedServerTurnsOnlyItsWorkingPartIntoError() {
		Service s = new Service();
		s.setServiceInfo("LTS1", lts("W", 2));
		s.setServiceInfo("MTS1", mts("E", 5, 5, 0));
		s.setServiceInfo("MTS2", mts("W", 1, 1, 0));
		// setServiceStatusO4RW returns true only for a server whose part is still working; an
		// ended part or an unknown server gives false.
		assertFalse(s.setServiceStatusO4RW("MTS1", "O"), "an ended part stays");
		assertFalse(s.setServiceStatusO4RW("MTS9", "O"));
		assertTrue(s.setServiceStatusO4RW("MTS2", "O"));
		assertEquals("O", s.getStatus());
		// Removing MTS2's part brings the status back to W, and a second removal finds nothing and
		// returns false.
		assertTrue(s.removeServiceOfServer("MTS2"));
		assertEquals("W", s.getStatus());
		assertFalse(s.removeServiceOfServer("MTS2"));
	}
}
