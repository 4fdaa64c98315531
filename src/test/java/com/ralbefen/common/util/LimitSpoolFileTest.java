/*
 * Checks that LimitSpoolFile keeps one object per key under a directory, that recoverSpool on a
 * new instance finds them again, and that the key limit passed to recoverSpool is enforced.
 */
package com.ralbefen.common.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

class LimitSpoolFileTest {

	@Test
	void objectsSurviveAReopenAndTheLimitHolds() throws Exception {
		String dir = Files.createTempDirectory("spool").resolve("service").toString();
		LimitSpoolFile lsf = new LimitSpoolFile();
		// The limit is 2 keys.
		lsf.recoverSpool(dir, 2);
		lsf.overwriteObject("a", "first");
		// Overwriting a key replaces its object without using another slot, so a and b fill the
		// limit and c fails.
		lsf.overwriteObject("a", "second");
		lsf.overwriteObject("b", 7);
		assertThrows(IOException.class, () -> lsf.overwriteObject("c", 1));

		LimitSpoolFile reopened = new LimitSpoolFile();
		reopened.recoverSpool(dir, 0);
		String[] keys = reopened.getFileList();
		// Sorted before comparing, so the check does not depend on listing order.
		java.util.Arrays.sort(keys);
		assertArrayEquals(new String[] { "a", "b" }, keys);
		assertEquals("second", reopened.readObject("a"));
		// After deleting a, only b is listed, and clear empties the spool.
		reopened.delete("a");
		assertArrayEquals(new String[] { "b" }, reopened.getFileList());
		reopened.clear();
		assertEquals(0, reopened.getFileList().length);
	}
}
