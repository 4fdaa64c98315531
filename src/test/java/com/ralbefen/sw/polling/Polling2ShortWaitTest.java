package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A node with a wait time below one second (Polling2Server); the scenario is in PollingPeer. */
class Polling2ShortWaitTest {

	@Test
	void pollsWithAWaitBelowOneSecond() throws Exception {
		PollingPeer.activeStays(p -> new Polling2Server().execute(p), PollingPeer.SHORT_WAIT);
	}
}
