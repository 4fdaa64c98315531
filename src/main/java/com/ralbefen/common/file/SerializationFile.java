package com.ralbefen.common.file;

import com.ralbefen.common.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 객체를 파일로부터 재구성하기 위하여 기록되는 직렬화된 파일를 지원하기 위한 클래스. 이 클래스를 사용하여 객체의 파일 시스템을 만들 수
 * 있다.
 * 
 * 일반적으로 객체의 스트림에는 기본 형식 및 객체에 대한 Java 개체가 있다. 여기서 객체는 string 개체와 같은
 * Serializable(null을 허용할 수 있음)이 되어야 한다. 스트림으로 작성하기 위하여는 FileOutputStream를 같은
 * 스트림의 일부 종류를 생성자로 지정하여야 한다.
 * 
 * 아래와 같이 범용적으로 사용된다.
 * <pre>
 * 	SerializationFile sf = new SerializationFile();
 * 	sf.init(fsfile);
 * 	sf.writeObject(new iLog("iAdmin", code, arg1, arg2));
 * </pre>
 * 
 * 
 * @see java.io.Serializable
 * @see java.io.FileOutputStream
 */
public class SerializationFile {
	private static final Logger logger = LoggerFactory.getLogger(SerializationFile.class);
	
	private ObjectInputStream m_ois;
	private ObjectOutputStream m_oos;
	private File m_fFsfile;
	
	/**
	 * fs에 작업을 수행할 수 있도록 초기화한다. 내부적으로 ObjectInputStream,
	 * ObjectOutputStream을 생성하지 않는다.
	 * @param sFsfile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void init(String sFsfile) throws FileNotFoundException, IOException {
		init(new File(sFsfile));
	}
	
	/**
	 * fs에 작업을 수행할 수 있도록 초기화한다. 내부적으로 ObjectInputStream,
	 * ObjectOutputStream을 생성하지 않는다.
	 * @param fFsfile
	 * @throws IOException
	 * @throws FileNotFoundException
	 */
	public void init(File fFsfile) throws FileNotFoundException, IOException {
		// This only records the file; streams are opened lazily on the first read or write.
		if (m_fFsfile != fFsfile)
			m_fFsfile = fFsfile;
	}
	
	/**
	 * 이전에 사용하던 fs파일을 삭제한다. 이때 내부적으로 사용하던
	 * ObjectInputStream, ObjectOutputStream을 모두 닫아준다.
	 * 
	 * @throws IOException
	 */
	public void init() throws IOException {
		// Closes both streams and deletes the file so the next write starts a new file. Does
		// nothing when no file was set, and throws if the delete fails.
		boolean isDelete = false;
		if (m_fFsfile != null) {
			close();// 모든 스트림을 닫는다.
			if (m_fFsfile.exists()) {
				isDelete = m_fFsfile.delete();
				if (isDelete == false)
					throw new IOException(m_fFsfile.getName()
						+ " 파일을 삭제하는데 실패하였습니다.");
			}
			init(m_fFsfile);// 초기화한다.
		}
	}
	
	/**
	 * 객체를 읽는다.
	 * 
	 * @return 파일로부터 읽어들인 객체를 반환
	 * @throws IOException
	 *             java.lang.ClassNotFoundException
	 */
	public Object readObject() throws IOException, ClassNotFoundException {
		if (m_ois == null) {
			// Opened once and reused, so each call returns the next object; reading past the last
			// one throws EOFException.
			FileInputStream fis = new FileInputStream(m_fFsfile);
			try {
				m_ois = new ObjectInputStream(fis);
			} catch (IOException e) {
				// An empty or broken header: the file is not left open.
				IOUtil.closeQuietly(fis);
				throw e;
			}
		}
		return m_ois.readObject();
	}
	
	/**
	 * 객체를 파일에 쓴다.
	 * 
	 * @param obj
	 */
	public void writeObject(Object obj) throws IOException {
		if (m_oos == null) {
			// Opening FileOutputStream truncates an existing file, so the first write after init
			// or close starts over.
			m_oos = new ObjectOutputStream(new FileOutputStream(m_fFsfile));
		}
		m_oos.writeObject(obj);
		// Clears the back-reference table, so a later write of the same object, even if changed,
		// is written in full rather than as a reference.
		m_oos.reset();
	}
	/**
	 * 현재 sfile이 존재하는가?
	 * 
	 * @return 존재여부에 따른 결과값
	 */
	public boolean exists() {
		// init(File) or init(String) must have been called first, because m_fFsfile is null until
		// then.
		return m_fFsfile.exists();
	}
	/**
	 * sfile의 절대경로를 반환한다.
	 * 
	 * @return 절대경로 문자열
	 */
	public String getAbsolutePath() {
		return m_fFsfile.getAbsolutePath();
	}
	/**
	 * 객체의 파일 시스템을 닫는다.
	 */
	public void close() {
		IOUtil.closeQuietly(m_ois);
		IOUtil.closeQuietly(m_oos);
		// 닫힌 스트림을 다시 쓰지 않도록 비운다.
		m_ois = null;
		m_oos = null;
	}
}
