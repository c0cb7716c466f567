package com.lordara.inibase.logger;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * 제품 로그. 클래스마다 하나의 이름 붙은 로거이며 java.util.logging 으로 기록한다.
 * 모든 로거는 "com.lordara" 로거의 레벨과 출력(PropertyConfigurator)을 따른다.
 */
public class Logger {
	/** Parent of every product logger; PropertyConfigurator sets its level and handlers. */
	static final java.util.logging.Logger ROOT = java.util.logging.Logger.getLogger("com.lordara");

	static Handler fileHandler = null;

	static {
		Handler console = new ConsoleHandler();
		console.setLevel(Level.ALL);
		console.setFormatter(new LineFormatter());
		ROOT.addHandler(console);
		ROOT.setUseParentHandlers(false);
		ROOT.setLevel(Level.INFO);
	}

	private final java.util.logging.Logger log;

	private Logger(java.util.logging.Logger log) {
		this.log = log;
	}

	public static Logger getLogger(Class clazz) {
		return new Logger(java.util.logging.Logger.getLogger(clazz.getName()));
	}

	public void debug(String msg) { log.log(Level.FINE, msg); }
	public void debug(String msg, Throwable t) { log.log(Level.FINE, msg, t); }
	public void info(String msg) { log.log(Level.INFO, msg); }
	public void info(String msg, Throwable t) { log.log(Level.INFO, msg, t); }
	public void notice(String msg) { log.log(Level.INFO, msg); }
	public void notice(String msg, Throwable t) { log.log(Level.INFO, msg, t); }
	public void warn(String msg) { log.log(Level.WARNING, msg); }
	public void warn(String msg, Throwable t) { log.log(Level.WARNING, msg, t); }
	public void error(String msg) { log.log(Level.SEVERE, msg); }
	public void error(String msg, Throwable t) { log.log(Level.SEVERE, msg, t); }

	/** debug, info, notice, warn, error, off or all. An unknown name leaves the level as it is. */
	static void setLevel(String name) {
		String n = name.trim().toLowerCase();
		Level level = n.equals("debug") ? Level.FINE : n.equals("info") || n.equals("notice") ? Level.INFO
				: n.equals("warn") ? Level.WARNING : n.equals("error") ? Level.SEVERE
				: n.equals("off") ? Level.OFF : n.equals("all") ? Level.ALL : null;
		if (level != null) ROOT.setLevel(level);
	}

	/** Also writes to the given file (appended), in place of the file set before. */
	static void setFile(String path) throws IOException {
		if (fileHandler != null) {
			ROOT.removeHandler(fileHandler);
			fileHandler.close();
			fileHandler = null;
		}
		Handler h = new FileHandler(path, true);
		h.setFormatter(new LineFormatter());
		h.setLevel(Level.ALL);
		fileHandler = h;
		ROOT.addHandler(h);
	}

	/** "time [LEVEL] logger - message", one line, then the stack trace if any. */
	static final class LineFormatter extends Formatter {
		public String format(LogRecord r) {
			StringBuffer buf = new StringBuffer();
			buf.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(r.getMillis())));
			buf.append(" [").append(r.getLevel().getName()).append("] ").append(r.getLoggerName());
			buf.append(" - ").append(r.getMessage()).append(System.lineSeparator());
			if (r.getThrown() != null) {
				java.io.StringWriter sw = new java.io.StringWriter();
				r.getThrown().printStackTrace(new java.io.PrintWriter(sw));
				buf.append(sw);
			}
			return buf.toString();
		}
	}
}
