/*
 * Round-trips text through xCryption's DES and DESede password modes and its seeded mode. It also
 * checks the hex helpers and the Base64 form of sha.encrypt, and which inputs isCipherShinhanCard
 * accepts.
 */
package com.ralbefen.common.security;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.common.security.des.xCryption;
import com.ralbefen.common.security.sha.sha;

import org.junit.jupiter.api.Test;

class CipherTest {

	@Test
	void passwordDesAndDesedeRoundTrip() throws Exception {
		String msg = "jdbc password 1";
		// The keys are 8 bytes for DES and 24 bytes for DESede, the key lengths those algorithms
		// take.
		for (String[] pa : new String[][] { { "DES", "8bytekey" }, { "DESede", "a-twenty-four-byte-key!!" } }) {
			String enc = xCryption.encrypt(pa[1], msg, pa[0]);
			assertNotEquals(msg, enc.trim(), pa[0]);
			assertEquals(msg, xCryption.decrypt(pa[1], enc, pa[0]), pa[0]);
		}
	}

	@Test
	void seedDesRoundTrip() {
		String enc = xCryption.encrypt("myseed", "secret text");
		assertNotEquals("secret text", enc);
		assertEquals("secret text", xCryption.decrypt("myseed", enc));
		// the default seed
		assertEquals("other", xCryption.decrypt(xCryption.encrypt("other")));
		// Encrypting with the default seed gives text different from the "myseed" result.
		assertNotEquals(enc, xCryption.encrypt("secret text"));
		// A null input decrypts to an empty string rather than null.
		assertEquals("", xCryption.decrypt(null));
	}

	@Test
	void hexRoundTrip() {
		byte[] ba = xCryption.hexToByteArray("00ff7f80");
		// Bytes above 7f come back as negative signed values: ff is -1 and 80 is -128.
		assertArrayEquals(new byte[] { 0, -1, 127, -128 }, ba);
		assertEquals("00ff7f80", xCryption.byteArrayToHex(ba));
		// Empty input in either direction gives null rather than an empty result.
		assertNull(xCryption.hexToByteArray(""));
		assertNull(xCryption.byteArrayToHex(new byte[0]));
	}

	@Test
	void shaAndCardCheck() {
		// SHA-1("abc") = a9993e36 4706816a ba3e2571 7850c26c 9cd0d89d
		assertEquals("qZk+NkcGgWq6PiVxeFDCbJzQ2J0=", sha.encrypt("abc"));
		String hex32 = "0123456789abcdefABCDEF0123456789";
		// 64 hex characters in mixed case pass; 48 hex characters fail, as does a 32-character
		// string containing a non-hex g.
		assertTrue(Cipher.isCipherShinhanCard(hex32 + hex32));
		assertFalse(Cipher.isCipherShinhanCard(hex32 + hex32.substring(16)));
		assertFalse(Cipher.isCipherShinhanCard(hex32.replace('a', 'g')));
	}
}
