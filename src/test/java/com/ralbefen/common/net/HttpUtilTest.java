/*
 * Runs a JDK HttpServer on a free loopback port and checks that HttpUtil's GET and POST helpers
 * return UTF-8 bodies unchanged. Each context sends a fixed reply: text with and without a charset
 * header, a large body, a body cut inside a character with a pause, an empty 204 and an echo of a
 * posted form. The server starts once before all tests and stops after them.
 */
package com.ralbefen.common.net;

import static org.junit.jupiter.api.Assertions.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpUtilTest {
	static final String TEXT = "안녕하세요 TMS";
	/**
	 * Each repetition is 7 Hangul syllables at 3 bytes each plus a space, 22 bytes, so 1000
	 * repetitions come to 22000 bytes.
	 */
	static final String BIG = "가나다라마바사 ".repeat(1000); // ~22 KB, several reads
	static HttpServer server;
	static String base;

	@BeforeAll
	static void start() throws IOException {
		// Port 0 lets the system choose a free port; base is then built from the port actually
		// bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// no charset in the header: getUrlContent finds UTF-8 from the bytes
		server.createContext("/big", x -> reply(x, null, BIG));
		server.createContext("/text", x -> reply(x, "text/plain; charset=UTF-8", TEXT));
		// echoes the request body and its content type
		server.createContext("/echo", x -> reply(x, "text/plain; charset=UTF-8",
				x.getRequestHeaders().getFirst("Content-Type") + "|" + new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)));
		// the first piece ends inside 나, the rest follows after a pause: a short first read
		server.createContext("/split", x -> {
			byte[] b = "a가나다".getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(200, b.length);
			try (OutputStream out = x.getResponseBody()) {
				// The body is 10 bytes (1 for a, 3 each for 가, 나, 다); the first 5 bytes end after
				// the first byte of 나.
				out.write(b, 0, 5);
				out.flush();
				Thread.sleep(300);
				out.write(b, 5, b.length - 5);
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
		});
		// A 204 with length -1 sends no body, and sendGetRequest must turn that into an empty
		// string.
		server.createContext("/empty", x -> { x.sendResponseHeaders(204, -1); x.close(); });
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	/**
	 * Encodes the body as UTF-8, sets Content-Type only when one is given, and declares the exact
	 * byte length.
	 */
	static void reply(HttpExchange x, String type, String body) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		if (type != null) x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, b.length);
		try (OutputStream out = x.getResponseBody()) {
			out.write(b);
		}
	}

	@Test
	void utf8BodiesComeBackIntact() throws Exception {
		assertEquals(TEXT, HttpUtil.getUrlContent(base + "/text"));
		// assertTrue with equals keeps a failure message from printing both 22 KB strings.
		assertTrue(BIG.equals(HttpUtil.getUrlContent(base + "/big")), "a body of several reads changed");
		assertEquals(TEXT, HttpUtil.sendGetRequest(base + "/text"));
		assertEquals("", HttpUtil.sendGetRequest(base + "/empty"));
	}

	@Test
	void aShortFirstReadEndingInsideACharacterIsUtf8() throws Exception {
		// this class runs with -Dfile.encoding=EUC-KR (pom.xml), so a page not recognised decodes wrongly
		assertEquals("EUC-KR", java.nio.charset.Charset.defaultCharset().name());
		assertEquals("a가나다", HttpUtil.getUrlContent(base + "/split"));
	}

	@Test
	void postSendsFormFieldsUrlEncodedAsUtf8() throws Exception {
		// The value holds & and =, which must be percent-encoded so they do not split or end the
		// field.
		List<NameValuePair> form = List.of(new BasicNameValuePair("msg", TEXT + " & ="), new BasicNameValuePair("id", "7"));
		String echo = HttpUtil.sendPostRequest(base + "/echo", form);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8|msg="
				+ URLEncoder.encode(TEXT + " & =", StandardCharsets.UTF_8) + "&id=7", echo);
	}
}
