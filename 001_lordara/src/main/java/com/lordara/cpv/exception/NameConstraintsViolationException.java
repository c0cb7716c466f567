package com.lordara.cpv.exception;

/**
 * Thrown when a name violates the name constraints.
 */
public class NameConstraintsViolationException extends PathValidateException {
	public NameConstraintsViolationException(String msg) {
		super(msg);
	}
}
