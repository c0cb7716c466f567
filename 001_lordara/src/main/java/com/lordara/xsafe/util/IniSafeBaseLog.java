package com.lordara.xsafe.util;

/**
 * INIXSAFE Base Log
 *
 */
public class IniSafeBaseLog {
    public static final int OFF = -1;
    public static final int TRACE = 1;
    public static final int DEBUG = 2;
    public static final int INFO = 3;
    public static final int WARN = 4;
    public static final int ERROR = 5;
    public static final int FATAL = 6;

    public static volatile int level = INFO;  // default log level

    /**
     * set log level
     * @param level
     */
    public static void setLevel(int level) {
        IniSafeBaseLog.level = level;
    }
    
    /**
     * Log 레벨 체크를 수행히여 로그 레벨 기준에 따른 로깅 가능 여부를 확인 한다.
     * 설정 레벨이 음수(OFF)이면 로깅하지 않는다.
     * @param msgLevel  메시지 로그 레벨
     */
    public static boolean checkLevel(int msgLevel) {
    	if(IniSafeBaseLog.level<0) return false;
        return (msgLevel-IniSafeBaseLog.level)>=0;
    }
    
    /**
     * 스택트레이스를 통해 호출 클래스 정보 추출한다.
     */
    public static String getCallingClass() {    	
    	StringBuilder stringBuilder = new StringBuilder();
    	try {
    	    throw new Exception();    	    
    	}
    	catch (Exception e) {
    	    try {
                StackTraceElement[] elements = e.getStackTrace();
                stringBuilder.append("[").append(elements[4].getClassName()).append("]");
                stringBuilder.append(elements[4].getMethodName());
    	    }
    	    catch(Exception ex) {
    	    	// 스택 깊이가 부족한 경우 무시
    	    }
	    }
    	return stringBuilder.toString();
    }
}
