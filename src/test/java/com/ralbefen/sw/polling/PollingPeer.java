package com.ralbefen.sw.polling;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.ralbefen.TestHome;
import com.ralbefen.stub.polling.PollingHostStub;
import com.ralbefen.sw.lib.data.BaseDao;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.function.Function;

/**
 * Plays the contact node LTS2 over loopback against one polling node LTS1 (one per JVM, since
 * PollingConstDef is static): listens on the node's contact port, connects to its server port and
 * answers every message the node sends with a fixed word. Holds the failover scenarios, run
 * by the test classes with the node's start function (execute of PollingServer or Polling2Server).
 */
final class PollingPeer implements AutoCloseable {
	static final String NO_DB_CHECK = "polling/test-node.properties";
	static final String DB_CHECK = "polling/test-node-db.properties";
	static final String SHORT_WAIT = "polling/test-node-short-wait.properties";

	private final TestHome home = new TestHome();
	// one connection for the whole run
	private final Connection db = home.db();
	private final String settings;
	private volatile String word;
	private int delay;	// ms before each answer
	private final Properties conf = new Properties();
	private final ServerSocket listener = new ServerSocket();
	private Socket in, out;	// the node's link to us, ours to the node
	private final AtomicInteger received = new AtomicInteger();
	private volatile String last;

	private PollingPeer(String settings, String word) throws Exception {
		this.settings = settings;
		this.word = word;	// what this peer answers
		conf.load(getClass().getClassLoader().getResourceAsStream(settings));
		BaseDao.init("ralbefenModel.xml");
		listener.setReuseAddress(true);
		listener.bind(new InetSocketAddress("127.0.0.1", num("POLLING_CONTACT_PORT")));
		listener.setSoTimeout(30000);
	}

	/** (1) started active, the peer says STANDBY: stays active, stores 'A', answers once per wait time */
	static void activeStays(Function<String, String> node, String settings) throws Exception {
		try (PollingPeer peer = new PollingPeer(settings, "STANDBY")) {
			assertEquals("SUCCESS", peer.start(node, "active"));
			peer.awaitRow("LTS1", "A");
			assertTrue(PollingHostStub.isActive());
			assertEquals("ACTIVE", peer.last);
			// pacing: about one message per POLLING_WAIT_TIME, not a spin
			int before = peer.received.get();
			Thread.sleep(3 * peer.num("POLLING_WAIT_TIME"));
			int n = peer.received.get() - before;
			assertTrue(n >= 2 && n <= 5, n + " messages in 3 wait times");
		}
	}

	/** (2) started active, the peer already says ACTIVE: steps down through the set class, stores 'S' */
	static void stepsDown(Function<String, String> node) throws Exception {
		try (PollingPeer peer = new PollingPeer(NO_DB_CHECK, "ACTIVE")) {
			assertEquals("SUCCESS", peer.start(node, "active"));
			await("host set to standby", () -> !PollingHostStub.isActive());
			peer.awaitRow("LTS1", "S");
			await("node tells the peer STANDBY", () -> "STANDBY".equals(peer.last));
			assertFalse(PollingConstDef.getBoolean("POLLING_IS_ACTIVE"));
		}
	}

	/** (3) started standby beside an active peer: when the link drops it takes over; with the DB check it marks the peer 'E' */
	static void takesOver(Function<String, String> node, String settings) throws Exception {
		try (PollingPeer peer = new PollingPeer(settings, "ACTIVE")) {
			peer.db.createStatement().execute("INSERT INTO TMS_POLLING_STATUS VALUES ('LTS2', 'A', '20260101000000')");
			assertEquals("SUCCESS", peer.start(node, "standby"));
			peer.awaitRow("LTS1", "S");
			assertFalse(PollingHostStub.isActive(), "stays standby while the active peer answers");
			peer.in.close();
			peer.out.close();
			await("standby takes over", PollingHostStub::isActive);
			if (settings.equals(DB_CHECK)) {
				peer.awaitRow("LTS1", "A");
				peer.awaitRow("LTS2", "E");
			}
			// the peer comes back standby: the node accepts it again and keeps the active role
			peer.word = "STANDBY";
			peer.received.set(0);
			peer.connect();
			await("node polls the returning peer", () -> peer.received.get() >= 3);
			assertEquals("ACTIVE", peer.last);
			assertTrue(PollingHostStub.isActive());
		}
	}

	/** (4) the peer answers a little more than one wait time late: the node reads on, the link stays */
	static void lateRepliesKeepTheLink(Function<String, String> node) throws Exception {
		try (PollingPeer peer = new PollingPeer(NO_DB_CHECK, "STANDBY")) {
			peer.delay = peer.num("POLLING_WAIT_TIME") * 5 / 4;
			assertEquals("SUCCESS", peer.start(node, "active"));
			await("node polls on over the first link", () -> peer.received.get() >= 3);
		}
	}

	/** (5) the database is down when the node starts: execute returns ERROR, neither waiting on nor claiming success */
	static void noDatabase(Function<String, String> node) throws Exception {
		try (PollingPeer peer = new PollingPeer(NO_DB_CHECK, "STANDBY")) {
			peer.home.write("conf/tms/global.conf", peer.home.read("conf/tms/global.conf")
					.replace(peer.home.jdbcUrl, "jdbc:h2:tcp://127.0.0.1:1/./tms"));
			BaseDao.init("ralbefenModel.xml");
			assertEquals("ERROR", peer.start(node, "active"));
		}
	}

	/** (6) standby beside an active peer, whose host then fails to switch: when the link drops no 'A' nor 'E' is stored */
	static void refusedTakeOver(Function<String, String> node) throws Exception {
		try (PollingPeer peer = new PollingPeer(DB_CHECK, "ACTIVE")) {
			peer.db.createStatement().execute("INSERT INTO TMS_POLLING_STATUS VALUES ('LTS2', 'A', '20260101000000')");
			assertEquals("SUCCESS", peer.start(node, "standby"));
			peer.awaitRow("LTS1", "S");
			PollingConstDef.set("POLLING_CALL_SET_CLASS", RefusingHost.class.getName());
			peer.in.close();
			peer.out.close();
			// the node connects to us again only after its decision
			peer.in = peer.listener.accept();
			peer.awaitRow("LTS1", "S");
			peer.awaitRow("LTS2", "A");
			assertFalse(PollingHostStub.isActive());
		}
	}

	/** a host that cannot change its mode */
	public static class RefusingHost {
		public void setActiveMode(boolean active, String data) {
			throw new IllegalStateException("mode not changed");
		}
	}

	/** starts the node as its host does and connects both ways; returns what execute returned */
	private String start(Function<String, String> node, String mode) throws Exception {
		new PollingHostStub().setActiveMode(mode.equals("active"), "host start");
		FutureTask<String> exec = new FutureTask<>(() -> node.apply(settings + ";" + mode));
		new Thread(exec, "host").start();
		connect();
		return exec.get(30, TimeUnit.SECONDS);
	}

	/** connects to the node's server port and takes its connection on the contact port */
	private void connect() throws Exception {
		int port = num("POLLING_SERVER_PORT");
		await("node listening on " + port, () -> {
			try {
				out = new Socket("127.0.0.1", port);
				return true;
			} catch (IOException e) {
				return false;
			}
		});
		in = listener.accept();
		Thread t = new Thread(this::answer, "peer");
		t.setDaemon(true);
		t.start();
	}

	private void answer() {
		try (BufferedReader r = new BufferedReader(new InputStreamReader(in.getInputStream(), StandardCharsets.UTF_8))) {
			OutputStream w = out.getOutputStream();
			for (String s; (s = r.readLine()) != null; ) {
				last = s;
				received.incrementAndGet();
				Thread.sleep(delay);
				w.write((word + "\n").getBytes(StandardCharsets.UTF_8));
				w.flush();
			}
		} catch (IOException | InterruptedException e) {
			// link dropped
		}
	}

	private int num(String key) {
		return Integer.parseInt(conf.getProperty(key).trim());
	}

	private void awaitRow(String server, String status) throws Exception {
		await(server + " row " + status, () -> {
			try (PreparedStatement ps = db.prepareStatement("SELECT POLLING_ACT_STATUS FROM TMS_POLLING_STATUS WHERE SERVER_ID = ?")) {
				ps.setString(1, server);
				ResultSet rs = ps.executeQuery();
				return rs.next() && status.equals(rs.getString(1));
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void await(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
			if (done.getAsBoolean()) return;
		}
		fail("timed out waiting: " + what);
	}

	@Override
	public void close() throws Exception {
		for (AutoCloseable s : new AutoCloseable[] {in, out, listener, db}) {
			if (s != null) s.close();
		}
	}
}
