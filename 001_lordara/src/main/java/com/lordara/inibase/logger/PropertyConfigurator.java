package com.lordara.inibase.logger;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

/**
 * 로그 설정. 설정 파일 또는 Properties 의 inilog4j.* 키만 읽는다.
 * <pre>
 * inilog4j.level=debug|info|notice|warn|error|off   (기본 info)
 * inilog4j.file=/path/to/product.log                 (콘솔 외에 파일에도 기록)
 * </pre>
 */
public class PropertyConfigurator {

	/** Reads the settings file; a missing or unreadable file changes nothing. */
	public static void configure(String configFile) {
		if (configFile == null) return;
		Properties props = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(configFile);
			props.load(in);
		} catch (Exception e) {
			return;
		} finally {
			try { if (in != null) in.close(); } catch (Exception e) {}
		}
		configure(props);
	}

	public static synchronized void configure(Properties props) {
		String level = props.getProperty("inilog4j.level");
		String file = props.getProperty("inilog4j.file");
		if (level != null) Logger.setLevel(level);
		if (file != null && file.trim().length() > 0) {
			try {
				Logger.setFile(file.trim());
			} catch (Exception e) {
				Logger.ROOT.warning("log file " + file + " : " + e);
			}
		}
	}
}
