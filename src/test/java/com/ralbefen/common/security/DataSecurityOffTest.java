/*
 * Checks that DataSecurity leaves single values, maps and bean properties unchanged when column
 * encryption is off. It also checks the case where encryption is on but the configured class
 * cannot be loaded. Each case writes its own security.properties into a temporary home and points
 * wiseu.home at it before the configuration is read.
 */
package com.ralbefen.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Column encryption off, or on without a class that loads: data passes through unchanged. */
class DataSecurityOffTest {

	/**
	 * Configures EMAIL and CUSTNM as encrypted columns, so any change to those fields would show
	 * in the checks.
	 */
	static void home(String run, String cls) throws Exception {
		Path home = Files.createTempDirectory("sec-home");
		Files.createDirectories(home.resolve("conf"));
		Files.write(home.resolve("conf/security.properties"), ("data.security.run=" + run + "\n"
				+ "data.security.class=" + cls + "\n"
				+ "data.security.db.columns=EMAIL:,CUSTNM:\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("wiseu.home", home.toString());
	}

	@Test
	void offLeavesDataAlone() throws Exception {
		home("off", "com.ralbefen.common.security.ksign.Ksign");
		DataSecurity ds = DataSecurity.getInstance();

		assertFalse(ds.getSecurityFlag());
		assertEquals("user@mail.example", ds.encrypt("user@mail.example", ""));
		assertEquals("abc", ds.decrypt("abc", ""));
		Map<String, Object> map = new HashMap<>();
		map.put("EMAIL", "a@x.example");
		ds.securityMap(map, "ENCRYPT");
		assertEquals("a@x.example", map.get("EMAIL"));
		DataSecurityTest.Cust c = new DataSecurityTest.Cust();
		c.setCustNm("Lee");
		ds.securityObject(c, "ENCRYPT");
		assertEquals("Lee", c.getCustNm());

		// NoneMailSecurity returns the body unchanged, with or without attachment names.
		assertEquals("body", new NoneMailSecurity().encode("body", "key"));
		assertEquals("body", new NoneMailSecurity().encode("body", "key", new String[] { "a.txt" }));
	}

	@Test
	void onWithAClassThatCannotBeLoadedLeavesDataAlone() throws Exception {
		home("on", "no.such.Security");
		// a fresh configuration and instance, beside the other case's
		Field cached = SecurityConfig.class.getDeclaredField("properties");
		cached.setAccessible(true);
		cached.set(null, null);
		Constructor<DataSecurity> c = DataSecurity.class.getDeclaredConstructor();
		c.setAccessible(true);
		try {
			DataSecurity ds = c.newInstance();
			assertFalse(ds.getSecurityFlag());
			Map<String, Object> map = new HashMap<>();
			map.put("EMAIL", "a@x.example");
			ds.securityMap(map, "ENCRYPT");
			assertEquals("a@x.example", map.get("EMAIL"));
		} finally {
			// Cleared again so a later test loads its configuration from whatever home it sets.
			cached.set(null, null);
		}
	}
}
