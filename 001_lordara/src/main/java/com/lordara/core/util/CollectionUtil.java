/*
 * Holds one shared comparator that orders any objects by their text.
 */
package com.lordara.core.util;

import java.util.Comparator;

public class CollectionUtil {
	/** 키를 문자열로 비교한다. */
	public static final Comparator keyStringSort = new Comparator() {
		public int compare(Object a, Object b) {
			// A null compares as the text "null".
			return String.valueOf(a).compareTo(String.valueOf(b));
		}
	};
}
