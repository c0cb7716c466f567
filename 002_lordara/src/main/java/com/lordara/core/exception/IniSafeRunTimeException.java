/*
 * Unchecked counterpart of IniSafeException, with the same fields, constructors and report format,
 * so callers can raise coded errors without declaring them. Its product name, short name and
 * version are separate static fields, shared by every instance of this class only, so they need
 * their own init calls. toStringShort builds the header from those statics and expressErrorCode,
 * then adds the data block and the message. toString appends the superclass message without a null
 * check.
 */
package com.lordara.core.exception;

import com.lordara.core.data.IniSafeData;

import java.util.Set;

public class IniSafeRunTimeException extends RuntimeException{
	private static final long serialVersionUID = -856623834180581566L;

	/**
	 * Static and independent of the same-named fields in IniSafeException; set them through the
	 * init methods below.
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
	private IniSafeRunTimeException() {
	}
	
	public IniSafeRunTimeException(int errCode, String message) {
		this.errorCode = errCode;
		this.errorMessage = message;
	}
	
	public IniSafeRunTimeException(Exception e, int errCode) {
		super(e);
		this.errorCode = errCode;
	}
	
	public IniSafeRunTimeException(Exception e, int errCode, IniSafeData data) {
		super(e);
		this.errorCode = errCode;
		this.data = data;
	}
	public IniSafeRunTimeException(Exception e, int errCode, String message) {
		super(e);	
		this.errorCode = errCode;
		this.errorMessage = message;
	}
	
	public IniSafeRunTimeException(Exception e, int errCode, String message, IniSafeData data) {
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

		// Walks the IniSafeData key set and prints each entry as {key}=value on its own line; only
		// reached when data is non-null.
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
		// Same derivation as the checked class: the short name wins; otherwise productName from
		// index 3 if longer than three characters; else "INI".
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
		// Zero-pads to five characters: errCode 7 becomes "00007", so a short name "ABC" yields
		// "ABC_00007".
		for(int i=0; i<5-endIndex; i++) {
			zeroPlus = zeroPlus + "0";
		}
		zeroPlus = zeroPlus + code;

		return productCode + "_" + zeroPlus;
	}	
	
	/** Exception 메시지 생성 2. */
	public String toStringShort() {
		StringBuffer buffer = new StringBuffer();
		// No leading newline here, and the message line below is prefixed "#Error Message".
		buffer.append("#").append(productName).append(" v").append(productVersion);
		buffer.append(" [").append(expressErrorCode(errorCode)).append("] ");
		buffer.append("\n");
		if(data != null) {
			buffer.append("=======================================\n");
			buffer.append("@INISAFE DATA\n");
			buffer.append(dataToString());
			buffer.append("=======================================\n");
		}
		if(errorMessage != null) {
			buffer.append("#Error Message : "+errorMessage).append("\n");
		}
		return buffer.toString();
	}	
	
	
	/** Exception 메시지 생성. */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(toStringShort());
		// With no cause, getMessage() is null and StringBuffer.append writes it as the text
		// "null"; with a cause it is the cause's toString.
		buffer.append( super.getMessage() );
		return buffer.toString();	
	}	
	
	/**
	 * initialize product name
	 */
	public static void initProductName(String initProductName) {
		IniSafeRunTimeException exception = new IniSafeRunTimeException();
		productName = initProductName;
	}
	
	/**
	 * Set product short name.
	 * 
	 * @param shortName
	 */
	public static void initProductShortName(String shortName) {
		IniSafeRunTimeException exception = new IniSafeRunTimeException();
		productShortName = shortName;
	}
	
	/**
	 * initialize product version
	 */
	public static void initProductVersion(String initProductVersion) {
		IniSafeRunTimeException exception = new IniSafeRunTimeException();
		productVersion = initProductVersion;
	}	

}
