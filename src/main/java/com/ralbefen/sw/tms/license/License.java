/*
 * Builds and checks license keys. makeLicenseKey joins server info and expiration with a comma,
 * DES-encrypts the result with the seed, Base64-encodes it and adds a fixed four-character prefix;
 * parseLicenseKey reverses these steps and fills a map from server id to IP. checkLicense loads
 * the seed and key from a properties file, parses the key, then checks the date and the IP bound
 * to a server id. All state is static, so every instance shares one seed, key, map and list, and
 * repeated parses add to the same map and list.
 */
package com.ralbefen.sw.tms.license;

import com.ralbefen.common.InetUtil.BASE64Decoder;
import com.ralbefen.common.InetUtil.BASE64Encoder;
import com.ralbefen.common.security.des.Des;
import com.ralbefen.common.util.DateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class License {
	private final static Logger logger = LoggerFactory.getLogger(License.class);

	private static String SEED;
	private static String serverInfo;
	private static String expiration;
	private static String licenseKey;
	private static Hashtable htServerInfo = new Hashtable();
	private static ArrayList serverList = new ArrayList();

	/**
	 * Only the comparison trims; any casing of "unlimited" becomes 99991231, and other values are
	 * stored exactly as given.
	 */
	public void setKeyMakeInfo(String seed, String serverInfo, String expiration) {
		if ("unlimited".equalsIgnoreCase(expiration.trim())) {
			expiration = "99991231";
		}
		this.SEED = seed;
		this.serverInfo = serverInfo;
		this.expiration = expiration;
	}

	private byte[] encrypt(String s) throws Exception {
		return Des.encrypt(SEED, s);
	}

	private String decrypt(byte[] b) throws Exception {
		return Des.decrypt(SEED, b);
	}

	/*
		SID1:127.0.0.1/SID2:127.0.0.1,YYYYMMDD
	*/
	public void makeLicenseKey() throws Exception {
		StringBuffer sb = new StringBuffer();

		sb.append(serverInfo).append(",");
		sb.append(expiration);
		byte[] encrypted = encrypt(sb.toString());
		// parseLicenseKey removes this prefix by position only.
		licenseKey = "MzGi" + new BASE64Encoder().encodeBuffer(encrypted);
	}

	public void parseLicenseKey() throws Exception
	{
		// Drops the first four characters without checking what they are.
		String msg = licenseKey.substring(4);

		BASE64Decoder dec = new BASE64Decoder();
		msg = decrypt(dec.decodeBuffer(msg));

		System.out.println("license source text = "+msg);

		// Plaintext must have the form "servers,date"; without a comma, saInfo[1] throws
		// ArrayIndexOutOfBoundsException.
		String[] saInfo = msg.split(",");
		setServerInfo(saInfo[0].trim());
		setExpiration(saInfo[1].trim());

		String[] saServerInfo  = saInfo[0].split("/");
		String serverId,serverIp;
		int n = saServerInfo.length;
		for (int i = 0; i < n; i++) {
			StringTokenizer st = new StringTokenizer(saServerInfo[i],":");
			serverId = st.nextToken();
			serverIp = st.nextToken();
			htServerInfo.put(serverId,serverIp);
			serverList.add(serverId);
		}
	}

	/**
	 * Returns false when the file is missing, on any exception, when the key is expired, or when
	 * the IP does not match. A missing property or unknown sid raises NullPointerException, which
	 * the catch turns into false.
	 */
	public boolean checkLicense(String licensePath, String sid, String ip) {

		File f = new File(licensePath);
		Properties pConfig = new Properties();

		if(f.exists() == false) {
			return false;
		}

		String seed = null;
		String key = null;
		String bindAddr = null;
		try
		{
			pConfig.load(new FileInputStream(licensePath));
			logger.info("LicenseKey Loadding.. " +licensePath);
			// Quotes are stripped, so product.id="abc" yields abc, which then serves as the DES
			// seed.
			seed = pConfig.getProperty("product.id").replaceAll("\"","");
			key = pConfig.getProperty("license.key").replaceAll("\"","");
			this.SEED = seed;
			this.licenseKey = key;

			//license key 체크
			parseLicenseKey();

			//1. 날짜 유효기간 확인
			if(!checkExpire()) {
				logger.info("expire license key.");
				return false;
			}

			//2. 자기 address 바인딩 검증
			bindAddr = getServerIp(sid).trim();
			if( !ip.trim().equals(bindAddr) ) {
				logger.info("license key don't match ip address.");
				return false;
			}
			return true;
		}
		catch(Exception e)
		{
			logger.error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Comparing eight-digit yyyyMMdd numbers orders dates correctly; the expiration day itself
	 * still passes because the test is <=. A non-numeric expiration throws NumberFormatException.
	 */
	public boolean checkExpire() {
		String toDay = DateUtil.dateToString("yyyyMMdd", new Date());

		if(Integer.parseInt(toDay) <= Integer.parseInt(expiration)) {
			return true;
		}
		else {
			return false;
		}
	}

	/**
	 * Returns null for an id that was not in the parsed key.
	 */
	public String getServerIp(String sid) {
		return (String) htServerInfo.get(sid);
	}

	public String getServerInfo() {
		return serverInfo;
	}

	public void setServerInfo(String serverInfo) {
		this.serverInfo = serverInfo;
	}

	public String getExpiration() {
		return expiration;
	}

	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}

	public String getLicenseKey() {
		return licenseKey;
	}

	public void setLicenseKey(String licenseKey) {
		this.licenseKey = licenseKey;
	}

	/**
	 * Returns the shared static list itself, so changes made by the caller affect every instance.
	 */
	public ArrayList getServerList() {
		return serverList;
	}

	public static void setSEED(String sEED) {
		SEED = sEED;
	}

	public static String getSEED() {
		return SEED;
	}
}
