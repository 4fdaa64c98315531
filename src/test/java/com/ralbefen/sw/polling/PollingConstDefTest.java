/*
 * Checks that loadConf builds LOG4J_CONF_PATH from the wiseu.home system property without
 * rewriting its backslashes.
 */
package com.ralbefen.sw.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Loading a node's settings (PollingConstDef.loadConf). */
class PollingConstDefTest {

	@Test
	void windowsHomeIsPutInAsItIs() {
		System.setProperty("wiseu.home", "C:\\wiseu");
		assertTrue(PollingConstDef.loadConf(PollingPeer.NO_DB_CHECK, "active"));
		// The home is kept as set, and the rest of the path is appended with forward slashes.
		assertEquals("C:\\wiseu/conf/log4j.properties", PollingConstDef.getString("LOG4J_CONF_PATH"));
	}
}
