package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A node started active against a STANDBY peer (PollingServer); the scenario is in PollingPeer. */
class PollingActiveStaysTest {

	@Test
	void activeNodeFacingStandbyPeerStaysActiveAndAnswersOncePerWaitTime() throws Exception {
		PollingPeer.activeStays(p -> new PollingServer().execute(p), PollingPeer.NO_DB_CHECK);
	}
}
