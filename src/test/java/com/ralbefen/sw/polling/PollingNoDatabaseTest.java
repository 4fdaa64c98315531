package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** The database down at start (PollingServer); the scenario is in PollingPeer. */
class PollingNoDatabaseTest {

	@Test
	void executeReturnsErrorInsteadOfWaitingForever() throws Exception {
		PollingPeer.noDatabase(p -> new PollingServer().execute(p));
	}
}
