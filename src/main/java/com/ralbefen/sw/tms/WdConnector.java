/*
 * Opens a line-based text connection to a watchdog service over TCP and reads a greeting whose
 * second space-separated token must be "win" or "unix"; that token becomes the stored OS name.
 * execute sends a three-line request (command line, script, a lone "." terminator) and reads
 * exactly one reply line, treating a first token starting with "+" as success. close sends "quit"
 * and then releases the reader, writer and socket. Each request consumes one reply line, so
 * requests on one instance must not overlap.
 */
package com.ralbefen.sw.tms;

import com.ralbefen.common.io.IOUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WdConnector {
	private final static Logger logger = LoggerFactory.getLogger(WdConnector.class);
	private Socket m_sock;
	private BufferedReader m_br;
	private PrintWriter m_pw;
	private String m_sOs;

	public WdConnector(String sHostName, int iPort) throws IOException {
		String line = null;
		String[] saCmd = null;

		try {
			logger.info("Watchdog connect: host hame -> " + sHostName + ", port : " + iPort);
			m_sock = new Socket(sHostName, iPort);
			logger.info("Watchdog connect success.");
			// Reads give up after 10000 ms with a SocketTimeoutException, so a silent watchdog
			// surfaces as an IOException instead of blocking forever.
			m_sock.setSoTimeout(10000);
			m_br = new BufferedReader(new InputStreamReader(m_sock.getInputStream()));
			// Auto-flush is off because println flushes explicitly after each CRLF-terminated
			// line.
			m_pw = new PrintWriter(m_sock.getOutputStream(), false);
			line = readLine();
			logger.info(line);
			if (line == null) {
				throw new IOException("null reply from watchdog");
			}

			// A greeting such as "ready unix" splits into two tokens, and "unix" becomes the OS
			// name.
			saCmd = getCommand(line);
			if (saCmd.length < 2) {
				throw new IOException("watchdog protocol conflicts : " + line);
			}

			if (!saCmd[1].equals("win") && !saCmd[1].equals("unix")) {
				throw new IOException("invalid os from watchdog : " + saCmd[1]);
			}

			m_sOs = saCmd[1];
		} catch (IOException ioe) {
			// Closes whatever was opened so far and rethrows the original exception.
			IOUtil.closeQuietly(m_pw);
			IOUtil.closeQuietly(m_br);
			IOUtil.closeQuietly(m_sock);
			m_sOs = null;
			throw ioe;
		}
	}

	/**
	 * Returns "win" or "unix" after a successful connect, and null after close.
	 */
	public String getWdOs() {
		return m_sOs;
	}

	public boolean execute(String sProcessName, String sScript) throws IOException {
		String line;
		String[] sCommand;

		// A null or blank argument returns false without sending anything to the watchdog.
		if (sProcessName == null || sProcessName.trim().equals("")) {
			return false;
		}
		if (sScript == null || sScript.trim().equals("")) {
			return false;
		}

		logger.info("wd : execute process " + sProcessName);
		println("execute process " + sProcessName);

		logger.info("wd : execute process " + sScript);
		println(sScript);

		logger.info("wd : execute process.");
		println(".");

		logger.info("wd : .");

		line = readLine();

		logger.info("wd : " + line);

		// Null means the watchdog closed the stream; a read timeout instead propagates as an
		// IOException.
		if (line == null) {
			return false;
		}

		sCommand = getCommand(line);
		return (sCommand.length > 0 && sCommand[0].startsWith("+"));
	}

	/**
	 * The finally block releases the streams and socket even when writing "quit" fails; m_sOs is
	 * reset so getWdOs returns null.
	 */
	public void close() throws IOException {
		try {
			println("quit");
		} catch (IOException e) {
			throw e;
		} finally {
			IOUtil.closeQuietly(m_br);
			IOUtil.closeQuietly(m_pw);
			IOUtil.closeQuietly(m_sock);
			m_sOs = null;
		}
	}

	/**
	 * Runs of spaces yield no empty tokens, and an empty or all-space line gives a zero-length
	 * array.
	 */
	private String[] getCommand(String _sLine) {
		StringTokenizer st;
		String[] saCmd;
		int len;

		st = new StringTokenizer(_sLine, " ");
		len = st.countTokens();
		saCmd = new String[len];

		for (int i = 0; i < len; i++) {
			saCmd[i] = st.nextToken();
		}

		return saCmd;
	}

	/**
	 * Always sends CRLF, whatever line.separator is on this platform.
	 */
	private void println(String sMsg) throws IOException {
		m_pw.print(sMsg);
		m_pw.print("\r\n");
		m_pw.flush();
	}

	/**
	 * Accepts "\n", "\r" or "\r\n" endings and returns null at end of stream.
	 */
	private String readLine() throws IOException {
		return m_br.readLine();
	}
}
