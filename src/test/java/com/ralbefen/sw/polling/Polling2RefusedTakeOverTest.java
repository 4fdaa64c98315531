package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A standby node whose host fails to go active when the link drops (Polling2Server); the scenario is in PollingPeer. */
class Polling2RefusedTakeOverTest {

	@Test
	void noActiveStatusIsStoredForAModeNotTaken() throws Exception {
		PollingPeer.refusedTakeOver(p -> new Polling2Server().execute(p));
	}
}
