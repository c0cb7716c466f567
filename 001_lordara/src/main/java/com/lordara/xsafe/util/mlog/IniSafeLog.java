/*
 * Sends messages at six levels to android.util.Log, with each method gated by checkLevel
 * (inherited from IniSafeBaseLog) using its level number. The one-argument forms build a tag from
 * the caller's class and method name, read from the current thread's stack. They then delegate to
 * the tag form, which checks the level again before writing.
 */
package com.lordara.xsafe.util.mlog;

import android.util.Log;

import com.lordara.xsafe.util.IniSafeBaseLog;

public class IniSafeLog extends IniSafeBaseLog {

	// Levels: 1 trace, 2 debug, 3 info, 4 warn, 5 error, 6 fatal

	public static String getCallingClass() {
		// Produces a tag shaped like [XSAFE/<class>/<method>], and the fixed index assumes each
		// one-argument method calls this directly.
		StackTraceElement[] stes = Thread.currentThread().getStackTrace();
		// Frame 4 is the code that called the one-argument logging method
		return "[XSAFE/" + stes[4].getClassName() + '/' + stes[4].getMethodName() + "]";
	}
	
	public static void trace(String msg) {
		// Checking the level first skips the stack walk when trace is disabled.
		if (checkLevel(1)) {
			trace(getCallingClass(), msg);
		}
	}
	
	public static void trace(String tag, String msg) {
		if (checkLevel(1)) {
			Log.v(tag, msg);
		}
	}
	
	public static void debug(String msg) {
		if (checkLevel(2)) {
			debug(getCallingClass(), msg);
		}
	}
	
	public static void debug(String tag, String msg) {
		if (checkLevel(2)) {
			Log.d(tag, msg);
		}
	}
	
	public static void info(String msg) {
		// The caller tag is built before any level check, so filtering happens only inside
		// info(tag, msg).
		info(getCallingClass(), msg);
	}
	
	public static void info(String tag, String msg) {
		if (checkLevel(3)) {
			Log.i(tag, msg);
		}
	}
	
	public static void warn(String msg) {
		if (checkLevel(4)) {
			warn(getCallingClass(), msg);
		}
	}
	
	public static void warn(String tag, String msg) {
		if (checkLevel(4)) {
			Log.w(tag, msg);
		}
	}
	
	public static void warn(String tag, String msg, Throwable tr) {
		if (checkLevel(4)) {
			Log.w(tag, msg, tr);
		}
	}
	
	public static void error(String msg) {
		if (checkLevel(5)) {
			error(getCallingClass(), msg);
		}
	}
	
	public static void error(String tag, String msg) {
		if (checkLevel(5)) {
			Log.e(tag, msg);
		}
	}
	
	public static void error(String msg, Throwable tr) {
		if (checkLevel(5)) {
			error(getCallingClass(), msg, tr);
		}
	}
	
	public static void error(String tag, String msg, Throwable tr) {
		if (checkLevel(5)) {
			Log.e(tag, msg, tr);
		}
	}
	
	public static void fatal(String msg) {
		if (checkLevel(6))
			fatal(getCallingClass(), msg);
	}
	
	/**
	 * Fatal writes through Log.e like error, so only the threshold passed to checkLevel separates
	 * them.
	 */
	public static void fatal(String tag, String msg) {
		if (checkLevel(6)) {
			Log.e(tag, msg);
		}
	}
	
	public static void fatal(String msg, Throwable tr) {
		if (checkLevel(6)) {
			fatal(getCallingClass(), msg, tr);
		}
	}
	
	public static void fatal(String tag, String msg, Throwable tr) {
		if (checkLevel(6)) {
			Log.e(tag, msg, tr);
		}
	}
}
