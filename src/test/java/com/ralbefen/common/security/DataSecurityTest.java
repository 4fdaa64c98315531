package com.ralbefen.common.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Column encryption on, through Ksign and the KSign stand-in, as home/conf/security.properties ships. */
class DataSecurityTest {
	static DataSecurity ds;

	@BeforeAll
	static void config() throws Exception {
		// the shipped settings (run=on, Ksign, EMAIL and CUSTNM)
		System.setProperty("wiseu.home", "home");
		ds = DataSecurity.getInstance();
	}

	public static class Cust {
		private String email, custNm, custNo;
		public String getEmail() { return email; }
		public void setEmail(String s) { email = s; }
		public String getCustNm() { return custNm; }
		public void setCustNm(String s) { custNm = s; }
		public String getCustNo() { return custNo; }
		public void setCustNo(String s) { custNo = s; }
	}

	@Test
	void emailRoundTripKeepsTheDomain() {
		assertTrue(ds.getSecurityFlag());
		String enc = ds.encrypt("user@mail.example", "");
		assertNotEquals("user@mail.example", enc);
		assertTrue(enc.endsWith("@mail.example"), enc);
		assertEquals("user@mail.example", ds.decrypt(enc, ""));
	}

	@Test
	void aValueThatFailsToDecryptIsKept() {
		// not cipher text, as a row written before encryption was turned on
		assertEquals("user@mail.example", ds.decrypt("user@mail.example", ""));
	}

	@Test
	void onlyConfiguredColumnsChange() {
		// map keys lose their underscores before the lookup: cust_nm finds CUSTNM
		Map<String, Object> map = new HashMap<>();
		map.put("email", "a@x.example");
		map.put("cust_nm", "Kim");
		map.put("CUST_NO", "42");
		ds.securityMap(map, "ENCRYPT");
		assertEquals(ds.encrypt("a@x.example", ""), map.get("email"));
		assertEquals(ds.encrypt("Kim", ""), map.get("cust_nm"));
		assertEquals("42", map.get("CUST_NO"));
		ds.securityMap(map, "DECRYPT");
		assertEquals("a@x.example", map.get("email"));
		assertEquals("Kim", map.get("cust_nm"));

		// objects match by setter name (setEmail, setCustNm)
		Cust c = new Cust();
		c.setEmail("b@y.example");
		c.setCustNm("Lee");
		c.setCustNo("7");
		ds.securityObject(c, "ENCRYPT");
		assertEquals(ds.encrypt("b@y.example", ""), c.getEmail());
		assertEquals(ds.encrypt("Lee", ""), c.getCustNm());
		assertEquals("7", c.getCustNo());
		ds.securityObject(c, "DECRYPT");
		assertEquals("b@y.example", c.getEmail());
		assertEquals("Lee", c.getCustNm());
	}
}
