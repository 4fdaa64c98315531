package com.ralbefen.tms.sms;

import com.ralbefen.sw.tms.sms.SmsSend;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The default use.notice.smsclass: an SmsSend for trying notices without a carrier. It sends
 * nothing and logs each message it is given.
 */
public class TestSmsSend implements SmsSend {
	private static final Logger logger = LoggerFactory.getLogger(TestSmsSend.class);

	private String m_sTarget;

	@Override
	public void smsTarget(String sClient, int iServiceNo) {
		m_sTarget = sClient + " " + iServiceNo;
	}

	@Override
	public void smsSend() {
		logger.info("[test] SMS to the alarm users of " + m_sTarget + " not sent");
	}

	@Override
	public String smsSend(String sPhoneNumber, String sTitle, String sMsg) {
		logger.info("[test] SMS to " + sPhoneNumber + " not sent: " + sTitle + " " + sMsg);
		return "TEST";
	}
}
