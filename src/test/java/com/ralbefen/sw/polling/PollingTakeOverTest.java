package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A standby node losing its active peer, with the DB check on (PollingServer); the scenario is in PollingPeer. */
class PollingTakeOverTest {

	@Test
	void standbyTakesOverWhenTheLinkDropsAndMarksThePeerInTheDb() throws Exception {
		PollingPeer.takesOver(p -> new PollingServer().execute(p), PollingPeer.DB_CHECK);
	}
}
