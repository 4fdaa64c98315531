package com.ralbefen.common.util;

import com.ralbefen.common.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * A spool directory holding one serialized object per key, in a file named after the key. It keeps
 * objects across a restart: recoverSpool opens the directory again and getFileList lists the keys.
 */
public class LimitSpoolFile {
	private File m_fDir;
	private int m_iLimit;

	/**
	 * Opens (and creates when missing) the directory. A limit above 0 caps the number of keys.
	 */
	public void recoverSpool(String sDir, int iLimit) throws IOException {
		m_fDir = new File(sDir);
		m_iLimit = iLimit;
		if (!m_fDir.isDirectory() && !m_fDir.mkdirs()) {
			throw new IOException("failed to create spool " + sDir);
		}
	}

	public String[] getFileList() {
		String[] saList = m_fDir.list((dir, name) -> !name.endsWith(".tmp"));
		return saList == null ? new String[0] : saList;
	}

	public Object readObject(String sKey) throws IOException, ClassNotFoundException {
		File f = new File(m_fDir, sKey);
		if (!f.isFile()) throw new FileNotFoundException(f.getPath());
		ObjectInputStream ois = new ObjectInputStream(new FileInputStream(f));
		try {
			return ois.readObject();
		} finally {
			IOUtil.closeQuietly(ois);
		}
	}

	/**
	 * Writes to a temporary file first, so a failed write leaves the previous object in place.
	 */
	public void overwriteObject(String sKey, Object obj) throws IOException {
		File f = new File(m_fDir, sKey);
		if (m_iLimit > 0 && !f.exists() && getFileList().length >= m_iLimit) {
			throw new IOException("spool " + m_fDir + " is full (" + m_iLimit + ")");
		}
		File fTmp = new File(m_fDir, sKey + ".tmp");
		ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(fTmp));
		try {
			oos.writeObject(obj);
		} finally {
			IOUtil.closeQuietly(oos);
		}
		if (!fTmp.renameTo(f)) {
			f.delete();
			if (!fTmp.renameTo(f)) throw new IOException("failed to write " + f);
		}
	}

	public void delete(String sKey) throws IOException {
		File f = new File(m_fDir, sKey);
		if (f.exists() && !f.delete()) throw new IOException("failed to delete " + f);
	}

	public void clear() throws IOException {
		for (String sKey : getFileList()) {
			delete(sKey);
		}
	}
}
