package com.ralbefen;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.stream.Stream;

/**
 * A copy of the shipped settings home in a temporary directory, with global.conf pointing at a
 * fresh H2 database made from the shipped schema. Sets wiseu.home, sid=LTS1 and, unless set,
 * sms.server.url to a closed local port.
 */
public class TestHome {
	public final Path home;
	public final String jdbcUrl;

	public TestHome() {
		try {
			home = Files.createTempDirectory("tms-home");
			Path src = Paths.get("home/conf");
			try (Stream<Path> s = Files.walk(src)) {
				for (Path p : (Iterable<Path>) s::iterator) {
					Path dst = home.resolve("conf").resolve(src.relativize(p).toString());
					if (Files.isDirectory(p)) Files.createDirectories(dst);
					else Files.copy(p, dst);
				}
			}
			jdbcUrl = "jdbc:h2:" + home.resolve("data/tms").toAbsolutePath();
			Path global = home.resolve("conf/tms/global.conf");
			String text = new String(Files.readAllBytes(global), StandardCharsets.UTF_8);
			text = text.replaceAll("(?m)^jdbc\\.url=.*$", java.util.regex.Matcher.quoteReplacement("jdbc.url=" + jdbcUrl));
			write("conf/tms/global.conf", text);
			// the schema, applied once as the README's RunScript command does
			try (Connection c = db(); java.io.Reader r = new java.io.InputStreamReader(
					TestHome.class.getResourceAsStream("/tms-schema.sql"), StandardCharsets.UTF_8)) {
				org.h2.tools.RunScript.execute(c, r);
			}
			System.setProperty("wiseu.home", home.toString());
			System.setProperty("sid", "LTS1");
			// no test reaches the gateway address named in the code; a test that sends sets its own
			if (System.getProperty("sms.server.url") == null) System.setProperty("sms.server.url", "http://127.0.0.1:1/");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public Path file(String rel) {
		return home.resolve(rel);
	}

	public void write(String rel, String text) throws IOException {
		Files.createDirectories(file(rel).getParent());
		Files.write(file(rel), text.getBytes(StandardCharsets.UTF_8));
	}

	public String read(String rel) throws IOException {
		return new String(Files.readAllBytes(file(rel)), StandardCharsets.UTF_8);
	}

	/** a connection to the test database, for setting up rows and checking results */
	public Connection db() throws SQLException {
		return DriverManager.getConnection(jdbcUrl, "sa", "");
	}
}
