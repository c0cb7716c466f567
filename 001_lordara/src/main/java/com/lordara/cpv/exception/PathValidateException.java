package com.lordara.cpv.exception;

/**
 * Thrown when a certificate path fails validation. Every path validation exception extends it.
 */
public class PathValidateException extends Exception {
	public PathValidateException(String msg) {
		super(msg);
	}
}
