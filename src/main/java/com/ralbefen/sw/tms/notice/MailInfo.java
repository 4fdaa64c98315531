/*
 * Holds one mail recipient parsed from "server/name/email" text, plus sender name and email held
 * in static fields that NoticeManager.init sets once for all recipients.
 */
package com.ralbefen.sw.tms.notice;

class MailInfo {
	static String senderName;
	static String senderEmail;
	String receiveServer;
	String receiveName;
	String receiveEmail;

	/**
	 * Fewer than three "/" parts throws ArrayIndexOutOfBoundsException; extra parts are ignored.
	 */
	MailInfo(String info) {
		String[] tmp = info.split("/");
		receiveServer 	= tmp[0];
		receiveName 	= tmp[1];
		receiveEmail 	= tmp[2];
	}

	public String toString() {
		return "[senderName:]["+senderName
				+"][senderEmail:]["+senderEmail
				+"][receiveServer:]["+receiveServer
				+"][receiveName:]["+receiveName
				+"][receiveEmail:]["+receiveEmail+"]";
	}
}
