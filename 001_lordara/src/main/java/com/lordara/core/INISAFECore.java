package com.lordara.core;

import com.lordara.inibase.logger.Logger;
import com.lordara.provider.crypto.LordaraProvider;

/**
 * INISAFE Core 공통 정보: 버전, 암호 제공자 이름, 운영 모드, 그리고 Core 로그.
 * Core 로그는 setCoreLogger 로 로거가 주어진 경우에만 남는다(설정 isCoreLog=true).
 */
public class INISAFECore {
	public static final String VERSION = "2.2.36";
	public static final String CRYPTO_VERSION = "4.1.22";
	public static final String PKI_VERSION = "1.1.33";

	static { LordaraProvider.changeMode(); } // getProviderName() names it: register it for the server-side paths

	/** Core 로그를 받을 로거. null 이면 Core 로그를 남기지 않는다. */
	public static Logger CoreLogger = null;

	/** Crypto 운영모드(true: 비검증모드, false: 검증모드). */
	public static boolean changeMode = true;

	public static void setCoreLogger(Logger logger) {
		CoreLogger = logger;
	}

	/**
	 * Core 로그를 남긴다.
	 * @param level 1 error, 2 warn, 3 info, 4 debug
	 * @param msg 메시지
	 */
	public static void CoreLogger(int level, String msg) {
		Logger logger = CoreLogger;
		if (logger == null) return;
		switch (level) {
		case 1: logger.error(msg); break;
		case 2: logger.warn(msg); break;
		case 3: logger.info(msg); break;
		default: logger.debug(msg);
		}
	}

	public static void setChangeMode(boolean mode) {
		changeMode = mode;
	}

	public static String getVersion() { return VERSION; }
	public static String getCryptoVersion() { return CRYPTO_VERSION; }
	public static String getPKIVersion() { return PKI_VERSION; }

	/** 암호 연산에 쓰는 JCA 제공자 이름. */
	public static String getProviderName() { return "Lordara"; }

	/** NTP 시각 보정은 쓰지 않는다: 시스템 시각 그대로. */
	public static boolean NTPEnable() { return false; }
	public static long getNTPnSysTimeDiff() { return 0L; }
}
