package com.ralbefen.common.file;

import static org.junit.jupiter.api.Assertions.*;

import java.io.EOFException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SerializationFileTest {

	@Test
	void objectsComeBackInOrderAfterAReopen() throws Exception {
		String path = Files.createTempDirectory("sfile").resolve("update.fs").toString();
		SerializationFile sf = new SerializationFile();
		sf.init(path);
		assertFalse(sf.exists());
		List<String> list = new ArrayList<>(List.of("a"));
		sf.writeObject(list);
		list.add("b"); // the same object changed is written in full again
		sf.writeObject(list);
		sf.writeObject("작업 1");
		sf.writeObject(7);
		// no close: a restart after a crash reads what was written so far

		SerializationFile reopened = new SerializationFile();
		reopened.init(path);
		assertTrue(reopened.exists());
		assertEquals(List.of("a"), reopened.readObject());
		assertEquals(List.of("a", "b"), reopened.readObject());
		assertEquals("작업 1", reopened.readObject());
		assertEquals(7, reopened.readObject());
		assertThrows(EOFException.class, reopened::readObject);

		// init() closes and deletes the file; the next write starts a new one
		reopened.init();
		assertFalse(reopened.exists());
		reopened.writeObject("next");
		reopened.close();
		sf.close();
		SerializationFile again = new SerializationFile();
		again.init(path);
		assertEquals("next", again.readObject());
		assertThrows(EOFException.class, again::readObject);
		again.close();
	}
}
