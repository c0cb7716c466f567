package com.lordara.cpv.exception;

/**
 * Thrown when a certificate violates its basic constraints.
 */
public class BasicConstraintsViolateException extends PathValidateException {
	public BasicConstraintsViolateException(String msg) {
		super(msg);
	}
}
