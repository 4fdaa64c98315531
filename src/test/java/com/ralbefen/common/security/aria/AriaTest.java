package com.ralbefen.common.security.aria;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.bouncycastle.crypto.engines.ARIAEngine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;
import org.junit.jupiter.api.Test;

class AriaTest {

	@Test
	void decryptsWhatAriaEncryptedUnderItsKey() throws Exception {
		byte[] in = "db-pass!23".getBytes(StandardCharsets.UTF_8);
		PaddedBufferedBlockCipher c = new PaddedBufferedBlockCipher(new ARIAEngine());
		c.init(true, new KeyParameter(Aria.KEY));
		byte[] out = new byte[c.getOutputSize(in.length)];
		int n = c.processBytes(in, 0, in.length, out, 0);
		n += c.doFinal(out, n);
		String enc = Base64.getEncoder().encodeToString(Arrays.copyOf(out, n));
		assertEquals("db-pass!23", Aria.wiseuDecrypt(enc + "\n"));
		// 5 bytes are not a whole block
		assertThrows(IllegalArgumentException.class, () -> Aria.wiseuDecrypt("AAAAAAA="));
	}
}
