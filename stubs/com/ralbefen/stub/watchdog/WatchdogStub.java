// Stand-in for the watchdog that TMS (WdConnector) asks to start and stop managed servers;
// not the real program: it never runs a script, it only records each one it receives
// (in memory and as <dir>/<NAME>.script) and prints a line.
package com.ralbefen.stub.watchdog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * Line protocol (CRLF): greeting "+OK unix|win watchdog ready"; "execute process NAME", script
 * lines, "." answered with "+OK NAME" or "-ERR ..."; "quit" closes the connection.
 */
public class WatchdogStub {

	private final ServerSocket serverSocket;
	private final File dir;
	private final String os;
	private final Map<String, String> scripts = new ConcurrentHashMap<>();
	private volatile boolean closed;

	public WatchdogStub(int port, File dir) throws IOException {
		this.dir = dir;
		this.os = System.getProperty("os.name", "").startsWith("Windows") ? "win" : "unix";
		this.serverSocket = new ServerSocket(port);
	}

	public int getPort() {
		return serverSocket.getLocalPort();
	}

	/** Accepts connections on a daemon thread; each connection gets its own daemon thread. */
	public void start() {
		Thread t = new Thread(this::acceptLoop, "watchdog-stub-accept");
		t.setDaemon(true);
		t.start();
	}

	/** The last script received under this process name, or null. */
	public String getScript(String name) {
		return name == null ? null : scripts.get(name);
	}

	public void close() {
		closed = true;
		try {
			serverSocket.close();
		} catch (IOException e) {
			// already closed
		}
	}

	private void acceptLoop() {
		while (!closed) {
			try {
				Socket s = serverSocket.accept();
				Thread t = new Thread(() -> handle(s), "watchdog-stub-conn");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				if (!closed) {
					System.err.println("[watchdog-stub] accept failed: " + e);
				}
				return;
			}
		}
	}

	private void handle(Socket s) {
		Charset cs = Charset.defaultCharset(); // WdConnector uses the platform default too
		try (Socket sock = s;
				BufferedReader in = new BufferedReader(new InputStreamReader(sock.getInputStream(), cs));
				PrintWriter out = new PrintWriter(new OutputStreamWriter(sock.getOutputStream(), cs))) {
			sock.setSoTimeout(60000);
			reply(out, "+OK " + os + " watchdog ready");
			String line;
			while ((line = in.readLine()) != null) {
				String[] words = line.trim().split("\\s+");
				if (words[0].equalsIgnoreCase("quit")) {
					break;
				}
				if (!words[0].equalsIgnoreCase("execute")) {
					reply(out, "-ERR unknown command");
					continue;
				}
				// The client always sends the script and "." after the command, so read them
				// even when the command itself is malformed.
				List<String> lines = new ArrayList<>();
				String l;
				while ((l = in.readLine()) != null && !l.equals(".")) {
					lines.add(l);
				}
				if (l == null) {
					break;
				}
				while (!lines.isEmpty() && lines.get(lines.size() - 1).trim().isEmpty()) {
					lines.remove(lines.size() - 1);
				}
				if (words.length != 3 || !words[1].equalsIgnoreCase("process") || !validName(words[2])) {
					reply(out, "-ERR malformed command: " + line);
				} else if (lines.isEmpty()) {
					reply(out, "-ERR empty script");
				} else {
					String name = words[2];
					StringBuilder sb = new StringBuilder();
					for (String x : lines) {
						sb.append(x).append('\n');
					}
					String script = sb.toString();
					try {
						record(name, script);
						reply(out, "+OK " + name);
					} catch (IOException e) {
						reply(out, "-ERR cannot record script: " + e.getMessage());
					}
				}
			}
		} catch (SocketException e) {
			// peer closed
		} catch (IOException e) {
			System.err.println("[watchdog-stub] connection error: " + e);
		}
	}

	private void record(String name, String script) throws IOException {
		scripts.put(name, script);
		if (dir != null) {
			dir.mkdirs();
			File f = new File(dir, name + ".script");
			try (OutputStream fos = new FileOutputStream(f)) {
				fos.write(script.getBytes(Charset.defaultCharset()));
			}
			System.out.println("[watchdog-stub] execute process " + name + " recorded to " + f.getPath()
					+ " (" + script.split("\n").length + " lines)");
		} else {
			System.out.println("[watchdog-stub] execute process " + name + " recorded");
		}
	}

	private static boolean validName(String name) {
		return !name.isEmpty() && !name.contains("/") && !name.contains("\\") && !name.contains("..");
	}

	private static void reply(PrintWriter out, String line) {
		out.print(line);
		out.print("\r\n");
		out.flush();
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7600;
		File dir = new File(args.length > 1 ? args[1] : "home/spool/watchdog");
		WatchdogStub stub = new WatchdogStub(port, dir);
		stub.start();
		System.out.println("[watchdog-stub] listening on port " + stub.getPort() + ", recording to " + dir.getPath());
		Runtime.getRuntime().addShutdownHook(new Thread(stub::close));
		new CountDownLatch(1).await();
	}
}
