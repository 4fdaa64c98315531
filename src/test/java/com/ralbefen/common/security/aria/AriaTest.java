/*
 * Encrypts text with Bouncy Castle's ARIA engine under Aria.KEY, with padding and Base64, and
 * checks that Aria.wiseuDecrypt reverses it. It then checks that BaseDao can query the TestHome
 * database when global.conf has cipher=on and an encrypted JDBC password.
 */
package com.ralbefen.common.security.aria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;
import com.ralbefen.sw.lib.data.BaseDao;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class AriaTest {

	static String encrypt(String s) throws Exception {
		byte[] in = s.getBytes(StandardCharsets.UTF_8);
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new ARIAEngine());
		c.init(true, new KeyParameter(Aria.KEY));
		// getOutputSize gives room for the padded result; copyOf then keeps only the n bytes
		// actually produced.
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		return Base64.getEncoder().encodeToString(Arrays.copyOf(out, n));
	}

	@Test
	void decryptsWhatAriaEncryptedUnderItsKey() throws Exception {
		// The trailing newline in the input is accepted.
		assertEquals("db-pass!23", Aria.wiseuDecrypt(encrypt("db-pass!23") + "\n"));
		// 5 bytes are not a whole block
		assertThrows(IllegalArgumentException.class, () -> Aria.wiseuDecrypt("AAAAAAA="));
	}

	@Test
	void baseDaoRunsWithCipherOnAndAnEncryptedPassword() throws Exception {
		TestHome h = new TestHome();
		try (Connection c = h.db()) {
			// Gives SA a password, so only the correctly decrypted value can connect.
			c.createStatement().execute("ALTER USER SA SET PASSWORD 'db-pass!23'");
		}
		h.write("conf/tms/global.conf", h.read("conf/tms/global.conf")
				.replace("jdbc.password=", "jdbc.password=" + encrypt("db-pass!23")).replace("cipher=off", "cipher=on"));
		BaseDao.init("ralbefenModel.xml");
		// An empty result for LTS1 on the fresh schema shows that the connection opened with the
		// decrypted password.
		assertTrue(BaseDao.queryForList("retrieve.svc.trans", "LTS1").isEmpty());
	}
}
