/*
 * Lazily loads conf/security.properties from the directory in the wiseu.home system property on
 * the first getProperty call. It then rewrites ${WU_HOME} placeholders in the values, and later
 * calls reuse the cached result.
 */
package com.ralbefen.common.security;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class SecurityConfig {

	private static Properties properties;

	public static String getProperty(String key) throws IOException {
		if (properties == null) {
			SecurityConfig.properties = new Properties();
			String homePath = System.getProperty("wiseu.home");
			try {
				SecurityConfig.loadProperties(homePath);
			} catch (IOException e) {
				// Not kept, so the next call loads again.
				SecurityConfig.properties = null;
				throw e;
			}
			// Runs only after a successful load, so cached values never keep the placeholder.
			SecurityConfig.replaceValue(SecurityConfig.properties, homePath);
		}

		return properties.getProperty(key);
	}

	public static String getProperty(String key, String defaultValue) throws IOException {
		String value = getProperty(key);
		if (value == null) return defaultValue;

		return value;
	}

	public static Properties getProperties() {
		// The loaded values serve only as defaults of a new object, so changes to it leave the
		// shared cache untouched.
		return new Properties(properties);
	}

	private static void loadProperties(String homePath) throws IOException {

		try (FileInputStream file = new FileInputStream(homePath + "/conf/security.properties")) {
			properties.load(file);
		}
	}

	private static void replaceValue(Properties prop, String homePath) {
		String value;
		for(String key : prop.stringPropertyNames()) {
			value = prop.getProperty(key);
			// With wiseu.home set to /opt/app, a value ${WU_HOME}/keys becomes /opt/app/keys.
			if(value.contains("${WU_HOME}")){
				prop.put(key, value.replace("${WU_HOME}", homePath));
			}
		}
	}

}
