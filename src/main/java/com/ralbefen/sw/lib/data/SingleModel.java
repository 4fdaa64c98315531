package com.ralbefen.sw.lib.data;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * One row or parameter set: column name (upper case, as the driver gives it) to value. iBATIS uses
 * it as parameter and result class.
 */
public class SingleModel extends HashMap<String, Object> {
	private static final long serialVersionUID = 1L;

	private String m_sDescription;

	public SingleModel() {
		this("");
	}

	public SingleModel(String sDescription) {
		m_sDescription = sDescription;
	}

	public void set(String sKey, Object value) {
		put(sKey, value);
	}

	/**
	 * Any value as text; null when absent or null.
	 */
	public String getString(Object key) {
		Object value = get(key);
		return value == null ? null : value.toString();
	}

	/**
	 * A number, or its text; absent gives 0.
	 */
	public int getInt(Object key) {
		Object value = get(key);
		if (value == null) return 0;
		if (value instanceof Number) return ((Number) value).intValue();
		return Integer.parseInt(value.toString().trim());
	}

	/**
	 * A boolean, or its text ("true" in any case); absent gives false.
	 */
	public boolean getBoolean(Object key) {
		Object value = get(key);
		if (value instanceof Boolean) return ((Boolean) value).booleanValue();
		return value != null && Boolean.parseBoolean(value.toString().trim());
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("[").append(m_sDescription).append("]\n");
		for (Map.Entry<String, Object> e : new TreeMap<String, Object>(this).entrySet()) {
			sb.append(" ").append(e.getKey()).append(" = ").append(e.getValue()).append("\n");
		}
		return sb.toString();
	}
}
