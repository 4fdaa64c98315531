// Stand-in for the SMS gateway that PhoneClientinput posts to (/servlets/phone/PhoneSV);
// not the real gateway: it sends nothing, it only records each (phone, msg) it receives,
// prints it and answers <result success="1"/> (or "0" for a bad request).
package com.ralbefen.stub.sms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

public class SmsGatewayStub {

	public static final String PATH = "/servlets/phone/PhoneSV";

	private final HttpServer server;
	private final List<String[]> messages = new ArrayList<>();

	public SmsGatewayStub(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext(PATH, this::handle);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** A copy of the (phone, msg) pairs received so far. */
	public List<String[]> getMessages() {
		synchronized (messages) {
			List<String[]> copy = new ArrayList<>();
			for (String[] m : messages) {
				copy.add(m.clone());
			}
			return copy;
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		// The body declares euc-kr but the client writes it in its default charset (UTF-8 here),
		// so decode it as UTF-8 and parse from the text.
		int success = accept(new String(body, StandardCharsets.UTF_8)) ? 1 : 0;
		byte[] reply = ("<?xml version='1.0' encoding='UTF-8'?><result success=\"" + success + "\"/>")
				.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		ex.sendResponseHeaders(200, reply.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(reply);
		}
	}

	/** Records every transphone of the request; false (nothing recorded) if any is unusable. */
	private boolean accept(String xml) {
		List<String[]> found = new ArrayList<>();
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			// The DOCTYPE names a URL: never fetch it, nor any other external entity.
			f.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			f.setFeature("http://xml.org/sax/features/external-general-entities", false);
			f.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			f.setAttribute(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
			f.setXIncludeAware(false);
			f.setExpandEntityReferences(false);
			f.setValidating(false);
			DocumentBuilder db = f.newDocumentBuilder();
			db.setErrorHandler(new DefaultHandler()); // quiet: fatal errors still throw
			Document doc = db.parse(new InputSource(new StringReader(xml)));
			NodeList nl = doc.getElementsByTagName("transphone");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				String phone = e.getAttribute("phonenum").trim();
				String msg = e.getAttribute("msg");
				if (phone.isEmpty() || msg.trim().isEmpty()) {
					System.out.println("[sms-stub] rejected: empty phonenum or msg");
					return false;
				}
				found.add(new String[] { phone, msg });
			}
		} catch (Exception e) {
			System.out.println("[sms-stub] rejected: unparsable body: " + e.getMessage());
			return false;
		}
		if (found.isEmpty()) {
			System.out.println("[sms-stub] rejected: no transphone element");
			return false;
		}
		synchronized (messages) {
			messages.addAll(found);
		}
		for (String[] m : found) {
			System.out.println("[sms-stub] SMS to " + m[0] + ": " + m[1]);
		}
		return true;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 7503;
		SmsGatewayStub stub = new SmsGatewayStub(port);
		stub.start();
		System.out.println("[sms-stub] listening on port " + stub.getPort() + PATH);
		Runtime.getRuntime().addShutdownHook(new Thread(stub::stop));
		new CountDownLatch(1).await();
	}
}
