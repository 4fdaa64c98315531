/*
 * A plain mutable holder that pairs one phone number with one message text; both start null.
 */
package com.ralbefen.sw.tms.sms.dto;

public class SmsData {
	private String m_sPhone;
	private String m_sMessage;

	public String getPhone() { return m_sPhone; }
	public void setPhone(String sPhone) { m_sPhone = sPhone; }
	public String getMessage() { return m_sMessage; }
	public void setMessage(String sMessage) { m_sMessage = sMessage; }
}
