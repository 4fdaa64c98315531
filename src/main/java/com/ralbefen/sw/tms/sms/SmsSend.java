package com.ralbefen.sw.tms.sms;

/**
 * Sends SMS alerts: to the alarm users of a service (smsTarget, then smsSend) or to one number.
 */
public interface SmsSend {

	public void smsTarget(String sClient, int iServiceNo);

	public void smsSend();

	/** @return the carrier's result code */
	public String smsSend(String sPhoneNumber, String sTitle, String sMsg);
}
