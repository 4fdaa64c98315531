/*
 * Checks that License.checkLicense returns false for a key file whose key does not decode, for a
 * file with no license.key line and for a file that does not exist.
 */
package com.ralbefen.sw.tms.license;

import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class LicenseTest {

	@Test
	void badOrMissingKeysAreRefused() throws Exception {
		Path dir = Files.createTempDirectory("lic");
		Path key = dir.resolve("license.key");
		// ten bytes after the prefix: not a DES block, so the key does not decode
		Files.write(key, "product.id=\"TMSPROD1\"\nlicense.key=\"MzGinotalicencekey\"\n".getBytes(StandardCharsets.UTF_8));
		assertFalse(new License().checkLicense(key.toString(), "LTS1", "127.0.0.1"));

		Files.write(key, "product.id=TMSPROD1\n".getBytes(StandardCharsets.UTF_8));
		assertFalse(new License().checkLicense(key.toString(), "LTS1", "127.0.0.1"), "no license.key line");

		// none.key is never created in the temp directory, so this call covers a missing file.
		assertFalse(new License().checkLicense(dir.resolve("none.key").toString(), "LTS1", "127.0.0.1"));
	}
}
