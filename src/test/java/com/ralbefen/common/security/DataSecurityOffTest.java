package com.ralbefen.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Column encryption off: data passes through unchanged. */
class DataSecurityOffTest {

	@Test
	void offLeavesDataAlone() throws Exception {
		Path home = Files.createTempDirectory("sec-home");
		Files.createDirectories(home.resolve("conf"));
		Files.write(home.resolve("conf/security.properties"), ("data.security.run=off\n"
				+ "data.security.class=com.ralbefen.common.security.ksign.Ksign\n"
				+ "data.security.db.columns=EMAIL:,CUSTNM:\n").getBytes(StandardCharsets.UTF_8));
		System.setProperty("wiseu.home", home.toString());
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

		assertEquals("body", new NoneMailSecurity().encode("body", "key"));
	}
}
