/*
 * Checked exception that carries an integer error code, an optional message, an optional cause and
 * an optional IniSafeData map, and renders them as a report string. The product name, short name
 * and version are static fields shared by every instance. They are set through the init methods
 * and feed both expressErrorCode and the report header, so set them before any report is built or
 * the header shows "null". toString starts from toStringShort and then adds the superclass
 * message, which for the constructors taking a cause is that cause's toString.
 */
package com.lordara.core.exception;

import com.lordara.core.data.IniSafeData;

import java.util.Set;

/**
 * INISAFE CORE Exception
 *
 */
public class IniSafeException extends Exception {
	private static final long serialVersionUID = 2012047663814848244L;

	/**
	 * Static, so one value serves all instances of this class; IniSafeRunTimeException keeps
	 * separate copies that these init methods do not touch.
	 */
	private static String productName = null;
	private static String productShortName = null;
	private static String productVersion = null;	
	
	/** ERROR CODE */
	private int errorCode = -1;
	
	
	/** ERROR MESSAGE */
	private String errorMessage = null;
	
	/** 예외발생에 관한 정보를 미리 담기위한 데이터 */
	private IniSafeData data = null;
	
	@SuppressWarnings("unused")
	private IniSafeException() {
	}
	
	/**
	 * No cause is passed, so getMessage() stays null and toString adds nothing after the short
	 * form.
	 */
	public IniSafeException(int errCode, String message) {
		this.errorCode = errCode;
		this.errorMessage = message;
	}
	
	public IniSafeException(Exception e, int errCode) {
		super(e);
		this.errorCode = errCode;
	}
	
	public IniSafeException(Exception e, int errCode, IniSafeData data) {
		super(e);
		this.errorCode = errCode;
		this.data = data;
	}
	
	
	public IniSafeException(Exception e, int errCode, String message) {
		super(e);	
		this.errorCode = errCode;
		this.errorMessage = message;
	}
	
	public IniSafeException(Exception e, int errCode, String message, IniSafeData data) {
		super(e);	
		this.errorCode = errCode;
		this.errorMessage = message;
		this.data = data;
	}
	
	public int getErrorCode() {
		return this.errorCode;
	}
	
	public String getErrorMessage() {
		return this.errorMessage;
	}
	
	private String dataToString() {
		StringBuffer buffer = new StringBuffer();
		
		// Looks each value up again by key; data must be non-null, which toStringShort checks
		// before calling this.
		for (String key : (Set<String>) data.getData().keySet()) {
			buffer.append("{").append(key).append("}=");
			buffer.append(data.getData().get(key)).append("\n");
		}
		return buffer.toString();
	}
	
	/**
	 * 에러코드 해석
	 * 제품 코드와 5자리로 0을 채운 에러코드를 "_"로 이어 표현한다.
	 * 
	 * @param errCode 에러코드
	 * @return String 표현된 에러코드
	 */
	public static String expressErrorCode(final int errCode) {
		String productCode = "INI";
		
		// The short name takes priority; otherwise productName minus its first three characters is
		// used, for example "ABCCore" gives "Core"; a name of three characters or fewer leaves
		// "INI".
		if(productShortName == null) {
			if(productName != null) {
				if(productName.length() > 3) {
					productCode = productName.substring(3);
				}
			}
		} else {
			productCode = productShortName;
		}
		
		String zeroPlus = "";
		String code = "" + errCode;

		int endIndex = code.length();
		// Left-pads to five characters: 42 gives "00042", while 123456 stays as is; the default -1
		// gives "000-1" because the sign counts toward the length.
		for(int i=0; i<5-endIndex; i++) {
			zeroPlus = zeroPlus + "0";
		}
		zeroPlus = zeroPlus + code;
		
		return productCode + "_" + zeroPlus;
	}
	
	/** Exception 메시지 생성 2. */
	public String toStringShort() {
		StringBuffer buffer = new StringBuffer();
		// The header starts with a newline, unlike the runtime variant, and prints the static name
		// and version as they stand.
		buffer.append("\n#").append(productName).append(" v").append(productVersion);
		buffer.append(" [").append(expressErrorCode(errorCode)).append("] \n");
		if(data != null) {
			buffer.append("=======================================\n");
			buffer.append("@INISAFE DATA\n");
			buffer.append(dataToString());
			buffer.append("=======================================\n");
		}
		if(errorMessage != null) {
			buffer.append("- Error Message : "+errorMessage).append("\n");
		}
		return buffer.toString();
	}
	/** Exception 메시지 생성. */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(toStringShort());
		if(super.getMessage()!=null) {
			buffer.append( super.getMessage() );
		}
		return buffer.toString();	
	}
	
	/**
	 * initialize product name
	 */
	public static void initProductName(String initProductName) {
		IniSafeException exception = new IniSafeException();
		productName = initProductName;
	}
	
	/**
	 * Set product short name.
	 * 
	 * @param shortName
	 */
	public static void initProductShortName(String shortName) {
		IniSafeException exception = new IniSafeException();
		productShortName = shortName;
	}
	
	/**
	 * initialize product version
	 */
	public static void initProductVersion(String initProductVersion) {
		IniSafeException exception = new IniSafeException();
		productVersion = initProductVersion;
	}
	
	public static String getProductName(){
		return productName;
	}
	
	public static String getProductShortName() {
		return productShortName;
	}

	public static String getProductVersion() {
		return productVersion;
	}
}
