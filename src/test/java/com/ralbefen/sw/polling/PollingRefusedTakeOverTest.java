package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A standby node whose host fails to go active when the link drops (PollingServer); the scenario is in PollingPeer. */
class PollingRefusedTakeOverTest {

	@Test
	void noActiveStatusIsStoredForAModeNotTaken() throws Exception {
		PollingPeer.refusedTakeOver(p -> new PollingServer().execute(p));
	}
}
