package com.ralbefen.sw.polling;

import org.junit.jupiter.api.Test;

/** A peer answering later than one wait time (PollingServer); the scenario is in PollingPeer. */
class PollingLateReplyTest {

	@Test
	void aLateReplyDoesNotDropTheLink() throws Exception {
		PollingPeer.lateRepliesKeepTheLink(p -> new PollingServer().execute(p));
	}
}
