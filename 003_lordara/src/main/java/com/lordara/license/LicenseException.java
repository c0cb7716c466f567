package com.lordara.license;

/**
 * @see LicenseVerifier
 */
public class LicenseException extends Exception {
	private static final long serialVersionUID = -7531133894289209943L;
	//for Parameter of error code
	static int CNT_HELPER = 20;
	
    /**
     * UNKNOWN_ERROR 
     */
    public static final int UNKNOWN_ERROR		= ++CNT_HELPER;

    /**
     * NOT_EXIST_FILE 
     */
    public static final int NOT_EXIST_FILE		= ++CNT_HELPER;

    /**
     * INVALID_SIGN 
     */
    public static final int INVALID_SIGN 		= ++CNT_HELPER;
    
    
    
    /**
     * Codes run in declaration order, one per ++CNT_HELPER, from UNKNOWN_ERROR = 21 to
     * NOT_GRANTED_APPLICATION_ID = 30.
     */
    public static final int NOT_GRATED_HOST 	= ++CNT_HELPER;

    public static final int NOT_VALID_DATE 		= ++CNT_HELPER;
    
    
    public static final int NOT_GRANTED_ACCESS 	= ++CNT_HELPER;
    
    
    public static final int INVALID_JAR_SIGN 	= ++CNT_HELPER;
   
    
    public static final int INVALID_PRODUCT 	= ++CNT_HELPER;
    
    
    public static final int INVALID_LICENSEFILE = ++CNT_HELPER;
    
    
    public static final int NOT_GRANTED_APPLICATION_ID	= ++CNT_HELPER;
   
    
    //error code
	int errCode = 0;
	
	
	
	static String[] errMsg = null;
	
	/**
	 * Must stay below every code constant. Static initialisers run in text order, so CNT_HELPER
	 * reaches the highest code (30) only after them.
	 */
	static
	{
		msgInit();
	}
	
	private static final void msgInit()
	{
		// Sized by the last code. Indexes 21 to 30 get messages and 0 to 20 stay null. A new code
		// needs its ++CNT_HELPER constant above the static block and its message here.
		errMsg = new String[CNT_HELPER+1];
		
	    errMsg[UNKNOWN_ERROR] 	=   "Unexpected error";
	    errMsg[NOT_EXIST_FILE] 	=   "라이센스 파일이 존재하지 않습니다";
	    errMsg[INVALID_SIGN] 	=   "라이센스 파일의 전자서명이 올바르지 않습니다";
	    
	    
	    
	    errMsg[NOT_GRATED_HOST] 		=   "라이센스 정책에 포함된 호스트가 아닙니다";
	    errMsg[NOT_VALID_DATE] 	=   "라이센스 정책의 유효기간이 만료되었습니다";
	    
	    
	    
	    errMsg[NOT_GRANTED_ACCESS] 	=   "라이센스 정책에 허가된 접근이 아닙니다";
	    
	    
	    errMsg[INVALID_JAR_SIGN] 		=   "제품의 전자서명이 올바르지 않습니다";
	    
	    errMsg[INVALID_PRODUCT] =   "라이센스 정책에 포함된 제품이 아닙니다";
	    errMsg[INVALID_LICENSEFILE] =   "잘못된 라이센스 파일입니다";
	    
	    errMsg[NOT_GRANTED_APPLICATION_ID] =   "라이센스 정책에 포함된 ApplicationId가 아닙니다";
	    
	}
	
    /**
     * Create a new exception with the specified error code. 
     * @param code
     * @see #UNKNOWN_ERROR
     * @see #INVALID_SIGN
     * @see #NOT_EXIST_FILE
     */
    public LicenseException(int code){
        // For example, INVALID_LICENSEFILE gives "[29] <text>". A code above 30 or below 0 throws
        // ArrayIndexOutOfBoundsException, and 0 to 20 give "null" as the text.
        super("[" + code + "] " + errMsg[code]);
        errCode = code;
    }
    
    /**
     * Create a new exception with the specified error code and message
     * @param code
     * @param msg
     * @see #UNKNOWN_ERROR
     * @see #INVALID_SIGN
     * @see #NOT_EXIST_FILE
     */
    public LicenseException(int code, String msg){
        super("[" + code + "] " + errMsg[code] + " (" + msg + ")");
        errCode = code;
    }
    
    /**
     * Return the error code of exception
     * @return code.
     */
    public int getErrorCode(){
        return errCode;
    }
}
