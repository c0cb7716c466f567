package com.lordara.cpv.exception;

/**
 * Thrown when a path is longer than a CA allows.
 */
public class MaxPathLengthLimitException extends PathValidateException {
	public MaxPathLengthLimitException(String msg) {
		super(msg);
	}
}
