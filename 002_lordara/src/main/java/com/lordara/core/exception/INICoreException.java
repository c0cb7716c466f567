package com.lordara.core.exception;

/**
 * INISAFE Core 예외. 원인 예외나 메시지, 그리고 문자열 오류코드(예: "SE_1101", "940")를 갖는다.
 */
public class INICoreException extends Exception {
	private static final long serialVersionUID = 4461725237590110221L;

	private String errorCode = null;

	public INICoreException() {
		super();
	}

	public INICoreException(String msg) {
		super(msg);
	}

	public INICoreException(Exception e) {
		super(e);
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
