package com.ralbefen.common.security;

import com.ralbefen.common.util.StringUtil;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A lazily built singleton. The configuration is read once, in the constructor.
 */
public class DataSecurity {

	private static final Logger logger = LoggerFactory.getLogger(DataSecurity.class);

	private static DataSecurity dataSecurity;
	private DataSecurityInterface dataSecurityInterface;

	private String SECURITY_RUN = "data.security.run";
	private String SECURITY_CLASS = "data.security.class";
	private String SECURITY_COLUMN_INFO = "data.security.db.columns";
	private String SECURITY_KEY = "data.security.key";
	private String SECURITY_SERVER_PORT = "data.security.serverPort";
	private String SECURITY_DOMAIN_NM = "data.security.domainNm";
	private String COMMA = ",";
	private String COLON = ":";
	private String UNDER_BAR = "_";
	private String ENCRYPT = "ENCRYPT";
	private String DECRYPT = "DECRYPT";
	/**
	 * String.matches needs the whole string to match, so only "ENCRYPT" or "DECRYPT" pass.
	 */
	private String RGP = "^ENCRYPT|DECRYPT$";

	private boolean securityFlag = false;

	private Map<String, String> columnInfoMap;
	private String[] columnInfoArr;

	/**
	 * security.properties 파일을 기본으로 데이타 암호화 정보를 가지고 있는다.
	 * 1. data.security.run
	 *    data.security.class
	 *    data.security.key
	 *    등이 설정되어 있으면 데이타 암호화를 지원한다.
	 * 2. DB 컬럼별 데이타 암호화 정보는
	 *    data.security.db.columns
	 *    에 "컬럼명:키" 형식으로 설정한다.
	 */
	private DataSecurity() {
		try {
			// Only the exact value "on" enables security. A missing key counts as "off".
			securityFlag = "on".equals(SecurityConfig.getProperty(SECURITY_RUN, "off"));
			if (securityFlag) {
				// The class must have a public no-arg constructor and implement
				// DataSecurityInterface.
				dataSecurityInterface = (DataSecurityInterface)Class.forName(SecurityConfig.getProperty(SECURITY_CLASS, "")).newInstance();
				dataSecurityInterface.setSecretKey(SecurityConfig.getProperty(SECURITY_KEY));
				dataSecurityInterface.setKsign(
						SecurityConfig.getProperty(SECURITY_DOMAIN_NM),
						SecurityConfig.getProperty(SECURITY_SERVER_PORT));

				columnInfoMap = new HashMap<>();
				// The format is "COLUMN:key,COLUMN2:key2", with names uppercased. An entry without
				// a colon maps to "", so the default key is used. Entries are not trimmed.
				columnInfoArr = SecurityConfig.getProperty(SECURITY_COLUMN_INFO, "").split(COMMA);

				if (columnInfoArr != null && columnInfoArr.length > 0) {
					for (String columnInfo : columnInfoArr) {
						String[] tmp = columnInfo.split(COLON);

						if (tmp != null) {
							columnInfoMap.put(tmp[0].toUpperCase(), (tmp.length > 1) ? tmp[1] : "");
						}
					}
				}
			} else {
				logger.info(" Data Security 적용하지 않음.");
			}
		} catch(Exception e) {
			// Without a working implementation data passes through unchanged.
			securityFlag = false;
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * securityKey 가 비어 있으면 .properties파일의 secret-key를 사용
	 *
	 * @param plainText
	 * @param securityKey
	 * @return
	 */
	public String encrypt(String plainText, String securityKey) {
		// Returns the input unchanged when disabled or if the implementation throws.
		String securityText = plainText;

		try {
			if (!securityFlag) return plainText;

			// A blank key makes the implementation use its configured secret key.
			if (StringUtil.isBlank(securityKey)) {
				securityText = dataSecurityInterface.encrypt(plainText);
			} else {
				securityText = dataSecurityInterface.encrypt(plainText, securityKey);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return securityText;
	}

	/**
	 * securityKey 가 비어 있으면 .properties파일의 secret-key를 사용
	 *
	 * @param securityText
	 * @param securityKey
	 * @return
	 */
	public String decrypt(String securityText, String securityKey) {
		String plainText = securityText;

		try {
			if (!securityFlag) return securityText;

			if (StringUtil.isBlank(securityKey)) {
				plainText = dataSecurityInterface.decrypt(securityText);
			} else {
				plainText = dataSecurityInterface.decrypt(securityText, securityKey);
			}
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

		return plainText;
	}

	/**
	 * String 값에 대한 컬럼명이 data.security.db.columns 에 있다면 암호 처리를 수행한다.
	 *
	 * @param data - 데이타내용
	 * @param column - column 명
	 * @return
	 */
	// column명의 security 정보를 확인할 경우에만 사용
	public String securityWithColumn(String data, String column, String mode) {
		if (!getSecurityFlag()) return data;
		// mode must be non-null here.
		if (!mode.matches(RGP)) return data;

		String key = "";

		try {
			if (getColumnInfoMap() != null) {
				// Underscores are removed before lookup, so "cust_nm" finds "CUSTNM". Configured
				// names need no underscores.
				key = getColumnInfoMap().get(column.toUpperCase().replaceAll(UNDER_BAR, ""));
				if (key != null) {
					return runMode(mode, key, data);
				}
			}

			return data;
		} catch(Exception e) {
			logger.error(e.getMessage(), e);

			return data;
		}

	}

	/**
	 *  Map의 키에 대한 value security를 수행한다.
	 *
	 * @param map
	 * @param mode
	 */
	@SuppressWarnings("unchecked")
	public void securityMap(Map map, String mode) {
		if (!securityFlag) return;
		if (map == null || mode == null) return;
		if (!mode.matches(RGP)) return;

		String securityKey = null;
		String keyOfMap;
		Iterator keyItr = map.keySet().iterator();

		while (keyItr.hasNext()) {
			keyOfMap = keyItr.next().toString();
			// Replacing the value of an existing key is not a structural change, so the key
			// iteration continues.
			securityKey = columnInfoMap.get(keyOfMap.replaceAll(UNDER_BAR, "").toUpperCase());

			if (securityKey != null && map.get(keyOfMap) != null) {
				//securityKey 가 비어 있으면 .properties파일의 secret-key를 사용
				map.put(keyOfMap, runMode(mode, securityKey, map.get(keyOfMap).toString()));
			}
		}
	}

	/**
	 * Object의 항목별로 DataSecurity를 수행한다.
	 * Object의 항목의 데이타 필드명과 data.security.db.columns 와 매치하여 SECURITY 를 변경수행한다.
	 *
	 * ex)
	 *   CampaignVo campaignVo = new CampaignVo();
	 *   dataSecurity.securityObject(campaignVo , "ENCRYPT|DECRYPT");
	 *
	 * @param obj Object입니다. Method의 setXXX(value)에 Parameter 값을 감안하여 MO, VO 를 넣습니다.
	 * @param mode ENCRYPT(encrypt), DECRYPT(decrypt)
	 * @see com.ralbefen.common.security.DataSecurity#getColumnKey(String)
	 */
	public void securityObject(Object obj, String mode) {

		if (getSecurityFlag() == false) return;
		if (!mode.matches(RGP)) return;
		if (getColumnInfoMap() == null) return;
		if (obj == null) return;

		Method[] methods = obj.getClass().getMethods();

		try {
			for (Method method : methods) {
				// Matches method names starting with "set"; setCustNm is paired with getCustNm.
				if (method.getName().startsWith("set")) {
					String sVoColumnName = method.getName().substring(3);
					// Unlike the map path, underscores are not removed here. The setter must take
					// one String.
					if (getColumnInfoMap().containsKey(sVoColumnName.toUpperCase())) {
						String columnKey = getColumnKey(sVoColumnName);

						Method getMethod = obj.getClass().getMethod("get" + sVoColumnName);

						// If the getter throws, "" is passed on.
						String value = "";
						try {
							Object tmp = getMethod.invoke(obj);
							value = (tmp != null) ? tmp.toString() : "";
						} catch (Exception e) {
							logger.error(getMethod.getName(), e);
						}

						//columnKey가 비어 있으면 .properties파일의 secret-key를 사용
						method.invoke(obj, runMode(mode, columnKey, value));
					}
				}
			}
		} catch (Exception e) {
			// Any failure here skips all remaining fields of obj.
			logger.error(e.getMessage());
		}
	}
	/**
	 * List에 담긴 Object SecurityObject를 차례대로 실행한다.
	 *
	 * @param list
	 * @param mode
	 */
	public void securityObjectList(List list, String mode) {
		if (getSecurityFlag() == false) return;
		if (!mode.matches(RGP)) return;

		// A null or empty list does nothing.
		if (list == null || list.size() == 0) return;

		for (Object lst : list) {
			securityObject(lst, mode);
		}
	}

	public boolean getSecurityFlag() {
		return securityFlag;
	}

	public Map<String, String> getColumnInfoMap() {
		return columnInfoMap;
	}

	public String[] getColumnInfoArr() {
		return columnInfoArr;
	}

	public String getColumnKey(String columnName) {
		return getColumnInfoMap().get(columnName.toUpperCase());
	}

	/**
	 * Not synchronized. The configuration is read only on the first build.
	 */
	public static DataSecurity getInstance() {
		if (DataSecurity.dataSecurity == null) {
			DataSecurity.dataSecurity = new DataSecurity();
		}

		return DataSecurity.dataSecurity;
	}

	public String runMode(String mode, String securityKey, String value) {
		// Blank values always come back as "", whatever the mode.
		if (StringUtil.isBlank(value)) return "";

		if (ENCRYPT.equals(mode)) {
			return encrypt(value, securityKey);
		} else if (DECRYPT.equals(mode)) {
			return decrypt(value, securityKey);
		} else {
			return value;
		}
	}

}
