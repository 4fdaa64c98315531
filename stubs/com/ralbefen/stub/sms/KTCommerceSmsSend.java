// Stand-in for the KT commerce SMS client that NoticeManager hands operator notices to
// (use.notice.smsclass=com.ralbefen.stub.sms.KTCommerceSmsSend); not the carrier's client: it
// sends nothing, it records and prints each message with its recipient list "name^phone|name^phone"
// and answers "OK <n>" for n well-formed recipients and a message, else "ERR" with what is wrong.
// Only smsSend(recipients, title, msg) is called; the rest is KtSmsSend's.
package com.ralbefen.stub.sms;

import java.util.ArrayList;
import java.util.List;

public class KTCommerceSmsSend extends KtSmsSend {

	@Override
	public String smsSend(String sRecipients, String sTitle, String sMsg) {
		List<String> bad = new ArrayList<>();
		String[] entries = sRecipients == null ? new String[0] : sRecipients.split("\\|");
		for (String e : entries) {
			String[] nameAndPhone = e.split("\\^");
			if (nameAndPhone.length != 2 || !KtSmsSend.isPhone(nameAndPhone[1])) bad.add(e);
		}
		String sCode = sMsg == null || sMsg.isEmpty() ? "ERR no message"
				: entries.length == 0 ? "ERR no recipient"
				: !bad.isEmpty() ? "ERR bad recipient " + String.join("|", bad)
				: "OK " + entries.length;
		return KtSmsSend.record(sRecipients, sTitle, sMsg, sCode);
	}
}
