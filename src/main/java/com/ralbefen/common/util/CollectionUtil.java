/*
 * Clears a collection or map in place and does nothing for null.
 */
package com.ralbefen.common.util;

import java.util.Collection;
import java.util.Map;

public class CollectionUtil {

	public static void clear(Collection<?> c) {
		if (c != null) c.clear();
	}

	public static void clear(Map<?, ?> m) {
		if (m != null) m.clear();
	}
}
