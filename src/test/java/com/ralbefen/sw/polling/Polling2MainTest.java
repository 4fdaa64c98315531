package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A node started through Polling2Server.main with the settings and the mode as its arguments; the scenario is in PollingPeer. */
class Polling2MainTest {

	@Test
	void mainStartsPolling() throws Exception {
		PollingPeer.activeStays(p -> {
			Polling2Server.main(p.split(";"));
			return "SUCCESS";	// main returns once execute has; the scenario checks the start
		}, PollingPeer.NO_DB_CHECK);
	}
}
