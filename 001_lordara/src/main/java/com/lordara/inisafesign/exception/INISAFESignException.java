/*
 * Checked exception for INISAFESign set-up failures; the error code is optional, set after
 * construction, and not added to the message.
 */
package com.lordara.inisafesign.exception;

/**
 * INISAFESign 초기화(설정파일, 라이센스) 중에 발생하는 예외.
 */
public class INISAFESignException extends Exception
{
	private String errorCode = null;

	public INISAFESignException(String message) {
		super(message);
	}

	/**
	 * The cause must not be null, since its message is read and reused as this exception's
	 * message.
	 */
	public INISAFESignException(Exception cause) {
		super(cause.getMessage(), cause);
	}

	public void setErrorCode(String errorCode) {
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
