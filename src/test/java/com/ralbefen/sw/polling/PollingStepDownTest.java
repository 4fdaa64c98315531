package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A node started active against a peer already ACTIVE (PollingServer); the scenario is in PollingPeer. */
class PollingStepDownTest {

	@Test
	void activeNodeFacingActivePeerStepsDownToStandby() throws Exception {
		PollingPeer.stepsDown(p -> new PollingServer().execute(p));
	}
}
