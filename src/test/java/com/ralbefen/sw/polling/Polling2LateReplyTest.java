package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A peer answering later than one wait time (Polling2Server); the scenario is in PollingPeer. */
class Polling2LateReplyTest {

	@Test
	void aLateReplyDoesNotDropTheLink() throws Exception {
		PollingPeer.lateRepliesKeepTheLink(p -> new Polling2Server().execute(p));
	}
}
