/*
 * Keeps every polling setting in one static table whose keys are fixed when the class loads.
 * loadConf fills the table from a properties file and then records the starting mode, so the
 * getters return file values only after it has succeeded. set changes only keys that are already
 * registered, and the three runtime keys are written while polling runs rather than read from the
 * file.
 */
package com.ralbefen.sw.polling;

import com.ibatis.common.resources.Resources;
import com.ralbefen.common.util.StringUtil;
import com.ralbefen.sw.lib.data.SingleModel;

import java.io.Reader;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

public class PollingConstDef
{
	private static final SingleModel configData = new SingleModel("polling config data");
	/**
	 * Each key is registered with a null value here so that set() accepts it later; any key not
	 * listed here cannot be stored.
	 */
	static
	{
		configData.set("POLLING_COMM_BUFFER_SIZE",		null);
		configData.set("POLLING_MSG_CHECK_CNT",			null);
		configData.set("POLLING_WAIT_TIME",				null);
		configData.set("POLLING_CALL_SET_CLASS",		null);
		configData.set("POLLING_CALL_SET_FUNC",			null);
		configData.set("POLLING_CALL_GET_CLASS",		null);
		configData.set("POLLING_CALL_GET_FUNC",			null);
		configData.set("POLLING_SERVER_ID",				null);
		configData.set("POLLING_SERVER_IP",				null);
		configData.set("POLLING_SERVER_PORT",			null);
		configData.set("POLLING_CONTACT_SERVER_ID",		null);
		configData.set("POLLING_CONTACT_IP",			null);
		configData.set("POLLING_CONTACT_PORT",			null);
		configData.set("POLLING_DB_KIND",				null);
		configData.set("POLLING_CHECK_DB_CONNECT",		null);
		configData.set("LOG4J_CONF_PATH",				null);
		
		// 설정 파일에서 읽지 않고 실행 중에 설정되는 값들
		configData.set("POLLING_START_MODE",	null);	// 폴링 시작 모드
		configData.set("POLLING_SERVER_INFO",	null);	// 폴링 중 서버 상태 표시
		configData.set("POLLING_IS_ACTIVE",		null);	// 폴링 후 서버 활성화 상태

	}


	/***************************************************************************
	 * Configuration 파일에서 설정 값 읽어서 저장
	 *
	 * @param strConfPath 설정 파일 경로
	 * @param strIsActiveMode 시작 모드("active"/"standby")
	 * @return 성공 여부
	 *
	 **************************************************************************/
	public static boolean loadConf(String strConfPath, String strIsActiveMode)
	{
		try {
			Properties _prop = new Properties();
			try (Reader reader = Resources.getResourceAsReader(strConfPath)) {
				_prop.load(reader);
			}
			// The home property is checked only after the file has loaded; if it is missing or
			// blank, loadConf returns false before any key is changed.
			String sWiseuHome = System.getProperty("wiseu.home");
			if(sWiseuHome == null) {
				throw new Exception("wiseu.home not specified");
			}
			sWiseuHome = sWiseuHome.trim();
			if(sWiseuHome.equals("")) {
				throw new Exception("wiseu.home invalid");
			}
			Set keySet = configData.keySet();
			String keyStr = "";
			Iterator keys = keySet.iterator();
			for(int j = 0; j < keySet.size(); j++) {
				keyStr = keys.next().toString();
				// The three runtime keys are skipped so the file cannot overwrite them. A property
				// missing from the file becomes an empty string, and "${WU_HOME}/conf" with a home
				// of "/app" becomes "/app/conf".
				if(!keyStr.equals("POLLING_START_MODE") && !keyStr.equals("POLLING_SERVER_INFO") && !keyStr.equals("POLLING_IS_ACTIVE")) {
					configData.set(keyStr, StringUtil.replaceNull(_prop.getProperty(keyStr),"").trim().replace("${WU_HOME}", sWiseuHome));
				}
			}
			
		}
		catch (Exception e) {
			// On failure the message goes to standard output, and POLLING_START_MODE keeps its
			// previous value.
			System.out.println(e.toString());
			return false;
		}
		
		set("POLLING_START_MODE", StringUtil.replaceNull(strIsActiveMode,"").toUpperCase().equals("ACTIVE") ? true : false );

		return true;
	}


	/***************************************************************************
	 * config data안에 데이터 설정
	 *
	 * @param key 등록된 설정 키
	 * @param value 설정 값
	 * 
	 **************************************************************************/
	
	public static void set(String key, Object value)
	{
		// Rejecting unknown keys makes a misspelled key throw at the call instead of silently
		// adding a new entry.
		if(!configData.containsKey(key)) {
			throw new RuntimeException("[RuntimeException in ConstDef] Key("+key+")"+" does not match : key is not exist.");
		}
		configData.set(key, value);
	}

	public static String getString(Object key) { return configData.getString(key); }
	public static int getInt(Object key) { return configData.getInt(key); }
	public static boolean getBoolean(Object key) { return configData.getBoolean(key); }
	public static String viewConfig()
	{ 
		return configData.toString(); 
	}

}
