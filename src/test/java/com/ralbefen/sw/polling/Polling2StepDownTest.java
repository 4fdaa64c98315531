package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A node started active against a peer already ACTIVE (Polling2Server); the scenario is in PollingPeer. */
class Polling2StepDownTest {

	@Test
	void activeNodeFacingActivePeerStepsDownToStandby() throws Exception {
		PollingPeer.stepsDown(p -> new Polling2Server().execute(p));
	}
}
