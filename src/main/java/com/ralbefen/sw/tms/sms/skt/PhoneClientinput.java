package com.ralbefen.sw.tms.sms.skt;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Posts one SMS request to the server as XML, then parses the reply with this class as the SAX
 * handler.
 */
public class PhoneClientinput extends DefaultHandler {
	
private static final Logger logger = LoggerFactory.getLogger(PhoneClientinput.class);

	/**
	 * This field is static, so every instance and call shares it. It is cleared before each parse,
	 * so a reply without a success attribute gives 0.
	 */
	private static int success = 0; // result 1이면 성공 0이면 실패 
	
	/**
	 * Returns the parsed success value, or -1 if connecting, writing, reading or parsing throws.
	 */
	public int PhoneClientSMS(String SenderId, String ReceiverPhone, String strSubject, String strRsvTime){
		int iresult=0;
		
		try {
			String serverURL = System.getProperty("sms.server.url", "http://203.0.113.10:7503/"); //sms 서비스 서버 URL
			URL url = new URL(serverURL + "servlets/phone/PhoneSV"); //sms서비스 서버 URL
			
			// server와 접속 
			URLConnection urlc = url.openConnection();
			urlc.setRequestProperty("Content-Type", "text/xml");
			urlc.setDoOutput(true);
			urlc.setDoInput(true);
			
			// sms server에 보낼 data outputStream에 적기 
			PrintWriter pw = new PrintWriter(new OutputStreamWriter(urlc.getOutputStream()), true);
					
			pw.println("<?xml version='1.0' encoding='euc-kr'?>");
			pw.println("<!DOCTYPE transphones SYSTEM '" + serverURL + "transphone.dtd'>");
					
			pw.println("<transphones>");
			pw.print("<transphone ");		
			// Every value is escaped so that a quote or ampersand cannot close the single-quoted
			// attribute early.
			pw.print(" userid ='" + escapeXml(SenderId) + "'");   // user ID
			pw.print(" phonenum = '" + escapeXml(ReceiverPhone) + "'"); // 전화번호
			pw.print(" msg = '" + escapeXml(strSubject) + "'");   // 제목
			pw.print(" rsvTime = '" + escapeXml(strRsvTime) + "'");   // 예약시간

			pw.println(" />");
			pw.println("</transphones>");
			
			iresult = readReply(urlc);
		} catch (FileNotFoundException fnfe) {
			// An HTTP 404 reaches this point as FileNotFoundException from getInputStream.
			logger.error("[DTD not found] Please place the appropriate dtd file in WebLogic Server's document root.", fnfe);
			iresult=-1;
		}	catch (Exception e) {
			logger.error(null, e);
			iresult = -1;
      	}
		
		return iresult;
	}

	// 속성 값에 들어갈 문자열의 XML 특수문자를 이스케이프한다.
	private static String escapeXml(String value) {
		// A null value passes through, and the string concatenation then writes the text "null"
		// into the attribute.
		if (value == null)
			return null;
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				// The apostrophe must be escaped because the attributes are quoted with single
				// quotes.
				case '\'': sb.append("&apos;"); break;
				case '"': sb.append("&quot;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public static int  readReply(URLConnection urlc){
		//sms data를 sms server로 보내고 난후 server에서 보낸 data를 받는 부분
		try (BufferedReader bis = new BufferedReader(new InputStreamReader(urlc.getInputStream()))) {
			success = 0;
		
			PhoneClientinput rh = new PhoneClientinput();
			SAXParserFactory fact = SAXParserFactory.newInstance();
			// With external entities switched off, the reply's DOCTYPE does not cause outside
			// entity files to be read.
			fact.setFeature("http://xml.org/sax/features/external-general-entities", false);
			fact.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = fact.newSAXParser();
	    
			// Parsing drives startElement on rh, which writes the shared success value that is
			// returned below.
			sp.parse(new InputSource(bis), rh);
	   
		} catch (Exception e) { // general error
			logger.error(null, e);
			return -1;
		}
		
		return success;
	}
	
	@Override
	public void startDocument() throws SAXException {
	  
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attrs) throws SAXException {
		
		if (attrs != null) { 
			int len = attrs.getLength(); 

			for (int i = 0; i < len; i++) { 
				// A "success" attribute on any element is read, and the last one wins. A
				// non-numeric value throws NumberFormatException, which makes the caller return
				// -1.
				if (attrs.getQName(i).equals("success"))
					success = Integer.parseInt(attrs.getValue(i));
			}
		}
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	/** Warning. */
	@Override
	public void warning(SAXParseException ex) {
		
		logger.error("[Warning Client] "+ 	getLocationString(ex) + ": " + ex.getMessage());
	
	}
	
	/** Error. */
	@Override
	public void error(SAXParseException ex) {

		logger.error("[Error Client] " + getLocationString(ex) + ": " + ex.getMessage());
	}

	/** Fatal error. */
	@Override
	public void fatalError(SAXParseException ex) throws SAXException {

		logger.error("[Fatal Error Client] " + getLocationString (ex) + ": "	+ ex.getMessage());
	
		// Rethrowing stops the parse, and readReply returns -1. Warnings and errors only
		// log, and parsing continues.
		throw ex;
	}

	// Returns a string of the location.
	private String getLocationString(SAXParseException ex) 	{
		StringBuffer str = new StringBuffer();
		
		String systemId = ex.getSystemId();
		if (systemId != null) {
			// Keeps only the file name after the last slash, so the result reads like
			// "transphone.dtd:3:15".
			int index = systemId.lastIndexOf('/');
			if (index != -1)
			systemId = systemId.substring(index + 1);
			str.append(systemId);
		}
		str.append(':');
		str.append(ex.getLineNumber());
		str.append(':');
		str.append(ex.getColumnNumber());

		return str.toString();
	}
}
