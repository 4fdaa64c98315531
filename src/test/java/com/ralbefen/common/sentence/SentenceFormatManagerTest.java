/*
 * Loads sentence field formats from the NVMPSSENTENCEFORMAT table of a TestHome database and
 * checks how SentenceFormatManager groups them. Each format is keyed by part letter followed by
 * code, and its elements follow FIELD_SEQ order. The test also checks that only requested codes
 * are loaded and that a code with a quote works. A load from a database without the table throws
 * SQLException.
 */
package com.ralbefen.common.sentence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralbefen.TestHome;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class SentenceFormatManagerTest {

	/**
	 * Joins field ids with commas, so element order shows in one string.
	 */
	static String ids(SentenceFormat sf) {
		return sf.getElements().stream().map(SentenceElement::getSFieldId).collect(Collectors.joining(","));
	}

	@Test
	void formatsAreGroupedByPartAndCodeInFieldOrder() throws Exception {
		TestHome h = new TestHome();
		try (Connection c = h.db(); Statement st = c.createStatement()) {
			String ins = "INSERT INTO NVMPSSENTENCEFORMAT (SENTENCE_CD, SENTENCE_PART, FIELD_SEQ, FIELD_ID, FIELD_NAME,"
					+ " FIELD_START, FIELD_LENGTH, FIELD_LOGICAL_LENGTH, FIELD_TYPE, FIELD_PATTERN, ARRAY_YN) VALUES ";
			// Sequence 2 is inserted before sequence 1, so the expected "code,len" proves ordering
			// by FIELD_SEQ, not by insertion.
			st.executeUpdate(ins + "('1001','H',2,'len','length',4,4,4,'N',NULL,'N')");
			st.executeUpdate(ins + "('1001','H',1,'code','code',0,4,4,'S',NULL,'N')");
			st.executeUpdate(ins + "('1001','B',1,'item','item',8,10,5,'S','yyyyMMdd','Y')");
			st.executeUpdate(ins + "('2002','H',1,'code2','code',0,4,4,'S',NULL,'N')");
			// The doubled quote is SQL escaping; the stored code is O'K.
			st.executeUpdate(ins + "('O''K','H',1,'q','quoted',0,1,1,'S',NULL,'N')");
			st.executeUpdate(ins + "('3003','H',1,'other','not asked',0,1,1,'S',NULL,'N')");
		}

		SentenceFormatManager m = new SentenceFormatManager("org.h2.Driver", h.jdbcUrl, "sa", "", "");
		m.init(new String[] { "1001", "2002", "O'K" });

		SentenceFormat head = m.getSentenceFormat("H1001");
		assertEquals("H1001", head.getM_sSentenceFormatName());
		assertEquals("code,len", ids(head));
		// After sorting, index 1 is the len field.
		SentenceElement len = head.getElements().get(1);
		assertEquals(2, len.getIFieldSeq());
		assertEquals(4, len.getIFieldStart());
		assertEquals("N", len.getSFieldType());
		// ARRAY_YN 'N' maps to false, 'Y' to true.
		assertFalse(len.isBArrayYn());

		List<SentenceElement> body = m.getSentenceFormat("B1001").getElements();
		assertEquals(1, body.size());
		assertEquals("1001", body.get(0).getSSentenceCode());
		assertEquals("B", body.get(0).getSSentencePart());
		assertEquals(5, body.get(0).getIFieldLogicalLength());
		assertEquals("yyyyMMdd", body.get(0).getSFieldPattern());
		assertTrue(body.get(0).isBArrayYn());

		assertEquals("code2", ids(m.getSentenceFormat("H2002")));
		assertEquals("q", ids(m.getSentenceFormat("HO'K")), "a quote in a code is escaped");
		// Code 3003 has a row but was not passed to init.
		assertNull(m.getSentenceFormat("H3003"), "codes not asked for are not loaded");
		assertNull(m.getSentenceFormat("X9999"));
	}

	@Test
	void aFailedLoadIsReported() {
		// a database without the format table
		SentenceFormatManager m = new SentenceFormatManager("org.h2.Driver", "jdbc:h2:mem:noformats", "sa", "", "");
		assertThrows(SQLException.class, () -> m.init(new String[] { "1001" }));
	}
}
