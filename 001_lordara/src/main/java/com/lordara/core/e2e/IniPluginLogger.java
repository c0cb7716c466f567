package com.lordara.core.e2e;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The plug-in's E2E log. It writes through java.util.logging under "com.lordara", so it follows
 * the product log's level and outputs. The four arguments are the session, the user, a tag and
 * the message; the empty ones are left out of the line.
 */
public class IniPluginLogger {
	private static final Logger LOG = Logger.getLogger(IniPluginLogger.class.getName());

	public static boolean isDebug() {
		return LOG.isLoggable(Level.FINE);
	}

	public static void debug(String session, String user, String tag, String message) {
		LOG.log(Level.FINE, line(session, user, tag, message));
	}

	public static void error(String session, String user, String tag, String message) {
		LOG.log(Level.SEVERE, line(session, user, tag, message));
	}

	private static String line(String session, String user, String tag, String message) {
		StringBuffer buf = new StringBuffer();
		for (String s : new String[] { session, user, tag }) {
			if (s != null && s.length() > 0) {
				buf.append('[').append(s).append("] ");
			}
		}
		return buf.append(message).toString();
	}
}
