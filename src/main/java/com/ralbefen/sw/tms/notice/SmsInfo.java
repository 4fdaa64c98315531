/*
 * Holds one SMS recipient parsed from "name/phone"; fewer than two parts throws
 * ArrayIndexOutOfBoundsException.
 */
package com.ralbefen.sw.tms.notice;

class SmsInfo {
	String receiveName;
	String receivePhoneNumber;

	SmsInfo(String info) {
		String[] tmp = info.split("/");
		receiveName = tmp[0];
		receivePhoneNumber = tmp[1];
	}

	public String toString() {
		return "[receiveName:]["+receiveName+"][receivePhoneNumber:]["+receivePhoneNumber+"]";
	}
}
