/*
 * Reads boolean and integer settings from a Properties object. The raw text is trimmed, and the
 * caller's default is returned when the key is absent or the text does not parse.
 */
package com.lordara.cpv.util;

import java.util.Properties;

/**
 * Typed reads of settings; a missing or malformed value gives the default.
 */
public class PropertyUtil {
	public static boolean getBoolean(Properties props, String key, boolean def) {
		String value = props.getProperty(key);
		if (value == null) {
			return def;
		}
		value = value.trim();
		if (value.equalsIgnoreCase("true") || value.equals("1")) {
			return true;
		}
		if (value.equalsIgnoreCase("false") || value.equals("0")) {
			return false;
		}
		// Values such as "yes" or "on" match neither form, so they give def rather than false.
		return def;
	}

	public static int getInt(Properties props, String key, int def) {
		String value = props.getProperty(key);
		if (value == null) {
			return def;
		}
		try {
			return Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
