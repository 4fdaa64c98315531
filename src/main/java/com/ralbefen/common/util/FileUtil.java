package com.ralbefen.common.util;

import com.ralbefen.sw.tms.tm.FileException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Whole-file text reads and writes, UTF-8 both ways.
 */
public class FileUtil {

	/**
	 * Throws FileNotFoundException for a missing file, so callers can fall back to a default.
	 */
	public static String readFileToString(String sPath) throws IOException {
		File f = new File(sPath);
		if (!f.isFile()) {
			throw new FileNotFoundException(sPath);
		}
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	public static void writeStringToFile(String sPath, String sText) throws FileException, IOException {
		File f = new File(sPath);
		if (f.isDirectory()) {
			throw new FileException(sPath + " is a directory");
		}
		Files.write(f.toPath(), sText.getBytes(StandardCharsets.UTF_8));
	}
}
