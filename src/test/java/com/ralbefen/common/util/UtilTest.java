/*
 * Checks the string helpers of Util, Sprintf and StringUtil against fixed inputs. It covers
 * editing name=value lines in CRLF text, filling ${NAME} placeholders from Properties, fixed-width
 * padding and cutting, and checking whether a byte array is UTF-8.
 */
package com.ralbefen.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class UtilTest {

	@Test
	void nameValueEditsKeepOtherLines() {
		// Four CRLF lines: a comment, two names with values and one with an empty value. Each edit
		// below must leave every other line exactly as it was.
		String text = "# servers\r\nlts=LTS1\r\nmts=MTS1,MTS2\r\nits=\r\n";
		assertEquals("MTS1,MTS2", Util.getValueOfName(text, "mts"));
		assertEquals("", Util.getValueOfName(text, "bse"));
		assertEquals("# servers\r\nlts=LTS1\r\nmts=MTS1\r\nits=\r\n", Util.modifyValueOfName(text, "mts", "MTS1"));
		// modifyValueOfName leaves the text unchanged for an absent name, while replaceValueOfName
		// below appends name=value with a CRLF at the end.
		assertEquals(text, Util.modifyValueOfName(text, "bse", "BSE1"));
		assertEquals("# servers\r\nlts=LTS1\r\nmts=MTS1,MTS2\r\nits=ITS1\r\n", Util.replaceValueOfName(text, "its", "ITS1"));
		assertEquals(text + "bse=BSE1\r\n", Util.replaceValueOfName(text, "bse", "BSE1"));
	}

	@Test
	void combinedStringFillsOnlyKnownPlaceholders() {
		Properties p = new Properties();
		p.setProperty("JVM", "java");
		p.setProperty("XMX", "512m");
		// A placeholder with no matching property stays in the text as ${OTHER}.
		assertEquals("java -Xmx512m ${OTHER}", Util.getCombinedString("${JVM} -Xmx${XMX} ${OTHER}", p));
	}

	@Test
	void sprintfPadsAndCuts() {
		// A negative width pads on the right and a positive one on the left; a longer text is cut
		// to the width, so abcdef at -3 gives abc.
		assertEquals("ab   ", Sprintf.format("ab", -5));
		assertEquals("   ab", Sprintf.format("ab", 5));
		assertEquals("abc", Sprintf.format("abcdef", -3));
	}

	@Test
	void utf8CheckAcceptsACutLastCharacter() {
		byte[] ba = "가나".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		assertEquals(true, StringUtil.isUTF8(ba));
		// Each of the two syllables takes three bytes, so copying the first 4 bytes cuts the
		// second one after its first byte, and the array still counts as UTF-8.
		assertEquals(true, StringUtil.isUTF8(java.util.Arrays.copyOf(ba, 4)));
		assertEquals(false, StringUtil.isUTF8(new byte[] { (byte) 0xb0, (byte) 0xa1 }));
	}
}
