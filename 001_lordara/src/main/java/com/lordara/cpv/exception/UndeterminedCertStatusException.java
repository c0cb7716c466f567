package com.lordara.cpv.exception;

/**
 * Thrown when the status of a certificate cannot be determined.
 */
public class UndeterminedCertStatusException extends PathValidateException {
	private Exception causeException;

	public UndeterminedCertStatusException(String msg) {
		super(msg);
	}

	public UndeterminedCertStatusException(Exception e) {
		super(e.toString());
		this.causeException = e;
		initCause(e);
	}

	public Exception getCauseException() {
		return causeException;
	}
}
