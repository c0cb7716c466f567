package com.lordara.core.util;

import java.util.ArrayList;

public class StringUtil {
	/** null 이거나 공백뿐인 문자열이면 true. */
	public static boolean isNullEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/**
	 * 한 문자로 나눈다. 빈 조각도 남긴다: "a=&b" 를 '&' 로 나누면 {"a=", "b"}, "k=" 를 '=' 로 나누면 {"k", ""}.
	 */
	public static String[] split(String s, char delim) {
		ArrayList parts = new ArrayList();
		int start = 0;
		int idx;
		while ((idx = s.indexOf(delim, start)) != -1) {
			parts.add(s.substring(start, idx));
			start = idx + 1;
		}
		parts.add(s.substring(start));
		return (String[]) parts.toArray(new String[parts.size()]);
	}
}
