package com.lordara.core.util;

import com.lordara.inibase.logger.Logger;

import java.io.PrintWriter;
import java.io.StringWriter;

public class LogUtil {
	/**
	 * 예외의 stack trace 를 error 레벨로 남긴다. 로거가 null 이면(Core 로그 꺼짐) 남기지 않는다.
	 */
	public static void writeStackTrace(Logger logger, Throwable e) {
		if (logger == null || e == null) return;
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		logger.error(sw.toString());
	}
}
