package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A node started active against a STANDBY peer (Polling2Server); the scenario is in PollingPeer. */
class Polling2ActiveStaysTest {

	@Test
	void activeNodeFacingStandbyPeerStaysActiveAndAnswersOncePerWaitTime() throws Exception {
		PollingPeer.activeStays(p -> new Polling2Server().execute(p), PollingPeer.NO_DB_CHECK);
	}
}
