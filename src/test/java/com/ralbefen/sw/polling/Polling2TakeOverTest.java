package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A standby node losing its active peer, with the DB check off (Polling2Server); the scenario is in PollingPeer. */
class Polling2TakeOverTest {

	@Test
	void standbyTakesOverWhenTheLinkDrops() throws Exception {
		PollingPeer.takesOver(p -> new Polling2Server().execute(p), PollingPeer.NO_DB_CHECK);
	}
}
