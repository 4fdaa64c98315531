package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** The database down at start (Polling2Server); the scenario is in PollingPeer. */
class Polling2NoDatabaseTest {

	@Test
	void executeReturnsErrorInsteadOfSuccess() throws Exception {
		PollingPeer.noDatabase(p -> new Polling2Server().execute(p));
	}
}
