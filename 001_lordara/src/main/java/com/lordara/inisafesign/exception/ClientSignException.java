package com.lordara.inisafesign.exception;

/**
 * 클라이언트가 보낸 전자서명 데이터에 문제가 있을 때 발생하는 예외 (오류 코드 SE_xxxx).
 */
public class ClientSignException extends Exception
{
	private String errorCode = null;

	public ClientSignException() {
		super();
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}

	public String getMessage() {
		return errorCode == null ? super.getMessage() : "[" + errorCode + "]";
	}
}
