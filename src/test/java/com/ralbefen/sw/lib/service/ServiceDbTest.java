/*
 * Stores one LTS report and one MTS report for the same tid through ServiceDb in the TestHome's H2
 * database. It then reads them back under the LTS's id and checks their order, their server ids
 * and a few fields of each.
 */
package com.ralbefen.sw.lib.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.ralbefen.TestHome;
import com.ralbefen.sw.lib.data.BaseDao;
import com.ralbefen.sw.tms.tm.LtsServiceInfo;
import com.ralbefen.sw.tms.tm.MtsServiceInfo;

import java.util.List;

import org.junit.jupiter.api.Test;

class ServiceDbTest {

	@Test
	void reportsStoredByTheServersAreReadBackOnceForTheirLts() {
		new TestHome();
		BaseDao.init("ralbefenModel.xml");
		String tid = "0000000000000050000000001";
		ServiceDb.setServiceInfo("LTS1", new LtsServiceInfo(tid, "spring", "R", "N", "EM", "u1", "202612181030", "", 1, "W", 3, "M", "", ""), "H2");
		// By the argument positions used in ServiceFlowTest.mts, the seventh to ninth numbers are
		// send 3, success 2 and unknown user 1; the last two are read back below.
		ServiceDb.setServiceInfo("MTS1", new MtsServiceInfo(tid, "202612181031", "E", 3, 3, 1, 3, 2, 1, 0, 0, 0, 0, 0, 0, 0, 1, 1, ""), "H2");

		// Both reports come back under LTS1: the LTS report first, then the one stored under MTS1.
		List<ServiceDbInfo> list = ServiceDb.getServiceInfo("LTS1");
		assertEquals(2, list.size());
		LtsServiceInfo lts = (LtsServiceInfo) list.get(0).getServiceInfo();
		assertEquals("LTS1", list.get(0).getServerId());
		assertEquals(tid, lts.getTid());
		assertEquals("spring", lts.getServiceName());
		assertEquals(1, lts.getMtsNo());
		MtsServiceInfo mts = (MtsServiceInfo) list.get(1).getServiceInfo();
		assertEquals("MTS1", list.get(1).getServerId());
		assertEquals("E", mts.getServiceStatus());
		assertEquals(2, mts.getSuccessCount());
		assertEquals(1, mts.getUnknownUserCount());

		// An LTS with no stored reports gets null, not an empty list.
		assertNull(ServiceDb.getServiceInfo("LTS2"), "another LTS sees none of them");
	}
}
