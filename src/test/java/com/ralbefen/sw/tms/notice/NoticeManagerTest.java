package com.ralbefen.sw.tms.notice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.ralbefen.TestHome;
import com.ralbefen.stub.sms.KTCommerceSmsSend;
import com.ralbefen.stub.sms.KtSmsSend;
import com.ralbefen.sw.tms.Config;

class NoticeManagerTest {
	static TestHome h;
	static GreenMail mail;

	@BeforeAll
	static void start() throws Exception {
		// SimpleEmail uses port 25; the recipient info gives only the host
		mail = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mail.start();
		h = new TestHome();
		// Notice settings are written and Config loaded before NoticeManager.init.
		conf("off");
		NoticeManager.init();
	}

	@AfterAll
	static void stop() {
		mail.stop();
	}

	@BeforeEach
	void purge() throws Exception {
		mail.purgeEmailFromAllMailboxes();
	}

	/** writes the notice settings into tms.conf and (re)loads Config */
	static void conf(String testSendMode) throws Exception {
		String text = h.read("conf/tms/tms.conf");
		// Recipient mail info is comma-separated host/name/address entries and SMS info
		// name/number entries; the second number keeps its hyphens, which the SMS tests expect to
		// reach the sender as written.
		String[][] kv = { { "use.notice", "on" }, { "use.notice.serviceinfo", "on" }, { "use.notice.serverinfo", "off" },
				{ "use.notice.clienttype", "EM,EC" }, { "use.notice.ecareno", "101 102" },
				{ "use.notice.sender.mailinfo", "TMS/tms@localhost" },
				{ "use.notice.recipient.mailinfo", "127.0.0.1/Operator/op1@localhost,127.0.0.1/Second/op2@localhost" },
				{ "use.notice.recipient.smsinfo", "Operator/01011112222,Second/010-3333-4444" },
				{ "use.notice.TestSendMode", testSendMode } };
		for (String[] e : kv)
			text = text.replaceAll("(?m)^" + Pattern.quote(e[0]) + "=.*$", Matcher.quoteReplacement(e[0] + "=" + e[1]));
		h.write("conf/tms/tms.conf", text);
		Config.init(h.file("conf/tms/tms.conf").toString());
	}

	/** use.notice.smsclass set to c, and c put in the running NoticeManager as init makes it */
	static void smsClass(Class<?> c) throws Exception {
		h.write("conf/tms/tms.conf", h.read("conf/tms/tms.conf").replaceAll("(?m)^use\\.notice\\.smsclass=.*$", "use.notice.smsclass=" + c.getName()));
		Config.init(h.file("conf/tms/tms.conf").toString());
		// The static manager field yields the running instance, and its _SmsSendClass is replaced
		// with a new c built by its no-argument constructor, so c needs one.
		java.lang.reflect.Field m = NoticeManager.class.getDeclaredField("manager"), f = NoticeManager.class.getDeclaredField("_SmsSendClass");
		m.setAccessible(true);
		f.setAccessible(true);
		f.set(m.get(null), c.getDeclaredConstructor().newInstance());
	}

	/** "to title msg" of each notice SMS whose message starts with prefix */
	static List<String> sms(String prefix) {
		// Only messages whose third element starts with the prefix count, which keeps this test's
		// notice apart from others; each entry's elements are joined with single spaces.
		return KtSmsSend.getMessages().stream().filter(m -> m[2].startsWith(prefix)).map(m -> String.join(" ", m)).collect(Collectors.toList());
	}

	/** waits for one mail per recipient and checks that every mail received has this subject */
	static MimeMessage[] only(String subject) throws Exception {
		// Waits up to 30 seconds for at least two mails; every received mail is then checked, so
		// an extra mail with another subject that is already in fails the test.
		assertTrue(mail.waitForIncomingEmail(30000, 2), "notice mails not received");
		MimeMessage[] got = mail.getReceivedMessages();
		for (MimeMessage m : got)
			assertEquals(subject, m.getSubject());
		assertEquals(2, got.length);
		return got;
	}

	@Test
	void serviceNoticeMailsEveryRecipient() throws Exception {
		NoticeManager.sendServiceInfo("EM", "12", "EM 12 발송종료", "EM 12 발송종료 되었습니다.");
		Set<String> to = new HashSet<>();
		for (MimeMessage m : only("EM 12 발송종료")) {
			// readable body in the charset set by sendMail
			assertEquals("EM 12 발송종료 되었습니다.", m.getContent());
			assertTrue(m.getContentType().toLowerCase().contains("charset=euc-kr"), m.getContentType());
			InternetAddress from = (InternetAddress) m.getFrom()[0];
			// Personal name and address come from the sender info TMS/tms@localhost, split at the
			// slash.
			assertEquals("TMS <tms@localhost>", from.getPersonal() + " <" + from.getAddress() + ">");
			to.add(((InternetAddress) m.getAllRecipients()[0]).toUnicodeString());
		}
		// Recipients are gathered in a set, so the check does not depend on the order the two
		// mails arrive in.
		assertEquals(new HashSet<>(Arrays.asList("Operator <op1@localhost>", "Second <op2@localhost>")), to);
	}

	@Test
	void onlyListedNoticesAreSent() throws Exception {
		// These three are excluded by the settings: ecare 103 is not in "101 102", SM is not in
		// EM,EC, and server notices are off.
		NoticeManager.sendServiceInfo("EC", "103", "EC 103 발송종료", "ecare not in use.notice.ecareno");
		NoticeManager.sendServiceInfo("SM", "12", "SM 12 발송종료", "client type not in use.notice.clienttype");
		NoticeManager.sendServerInfo("LTS1 down", "use.notice.serverinfo is off");
		// a listed ecare is sent; the queue is FIFO, so anything queued before would arrive first
		NoticeManager.sendServiceInfo("EC", "102", "EC 102 발송종료", "EC 102 발송종료 되었습니다.");
		only("EC 102 발송종료");
	}

	@Test
	void testSendModeSendsNothing() throws Exception {
		// Test send mode is switched back off in finally, so a failed send cannot leave it on;
		// only then expects just two mails with the EM 14 subject, which shows EM 13 was not
		// mailed.
		conf("on");
		try {
			NoticeManager.sendServiceInfo("EM", "13", "EM 13 발송종료", "test send mode");
		} finally {
			conf("off");
		}
		NoticeManager.sendServiceInfo("EM", "14", "EM 14 발송종료", "EM 14 발송종료 되었습니다.");
		only("EM 14 발송종료");
	}

	@Test
	void ktSmsSendGetsTheNoticeOncePerRecipient() throws Exception {
		// smsClass also rewrites use.notice.smsclass in tms.conf, and nothing resets it
		// afterwards.
		smsClass(KtSmsSend.class);
		NoticeManager.sendServiceInfo("EM", "15", "EM 15 발송시작", "EM 15 발송시작 되었습니다.");
		only("EM 15 발송시작");	// mailed after the SMS
		// Two entries, one per number, each with an empty title, hence the double space; the
		// hyphenated number is passed as written.
		assertEquals(List.of("01011112222  EM 15 발송시작 되었습니다.", "010-3333-4444  EM 15 발송시작 되었습니다."), sms("EM 15"));
	}

	@Test
	void ktCommerceSmsSendGetsTheNoticeOnceForAllRecipients() throws Exception {
		smsClass(KTCommerceSmsSend.class);
		NoticeManager.sendServiceInfo("EM", "16", "EM 16 발송종료", "EM 16 발송종료 되었습니다.");
		only("EM 16 발송종료");
		// One entry for all recipients, its recipient field joining name^number pairs with |,
		// followed by the subject as title and the message.
		assertEquals(List.of("Operator^01011112222|Second^010-3333-4444 EM 16 발송종료 EM 16 발송종료 되었습니다."), sms("EM 16"));
	}
}
