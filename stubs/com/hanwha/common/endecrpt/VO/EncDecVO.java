// Stand-in for the KSign client's EncDecVO (caller information sent with each request);
// not the real client library: it only holds the user id and ip.
package com.hanwha.common.endecrpt.VO;

public class EncDecVO {

	private String userId;
	private String ip;

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
