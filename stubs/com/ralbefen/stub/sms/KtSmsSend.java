// Stand-in for the KT SMS client that NoticeManager hands operator notices to
// (use.notice.smsclass=com.ralbefen.stub.sms.KtSmsSend); not the carrier's client: it sends
// nothing, it records and prints each message it is handed and answers "SSR005" for a well-formed
// number with a message, "SSR001" otherwise. Only smsSend(phone, title, msg) is called.
package com.ralbefen.stub.sms;

import com.ralbefen.sw.tms.sms.SmsSend;

import java.util.ArrayList;
import java.util.List;

public class KtSmsSend implements SmsSend {
	private static final List<String[]> sent = new ArrayList<>();

	/** A copy of the (phone or phones, title, msg) handed to the SMS stand-ins so far. */
	public static List<String[]> getMessages() {
		synchronized (sent) {
			return new ArrayList<>(sent);
		}
	}

	static String record(String sTo, String sTitle, String sMsg, String sCode) {
		synchronized (sent) {
			sent.add(new String[] { sTo, sTitle, sMsg });
		}
		System.out.println("[sms-stub] notice SMS to " + sTo + ": " + sTitle + " " + sMsg + " -> " + sCode);
		return sCode;
	}

	static boolean isPhone(String s) {
		return s != null && s.matches("0\\d{1,2}-?\\d{3,4}-?\\d{4}");
	}

	@Override
	public String smsSend(String sPhoneNumber, String sTitle, String sMsg) {
		boolean bOk = isPhone(sPhoneNumber) && sMsg != null && !sMsg.isEmpty();
		return record(sPhoneNumber, sTitle, sMsg, bOk ? "SSR005" : "SSR001");
	}

	@Override
	public void smsTarget(String sClient, int iServiceNo) {
		throw new UnsupportedOperationException("not called by NoticeManager");
	}

	@Override
	public void smsSend() {
		throw new UnsupportedOperationException("not called by NoticeManager");
	}
}
