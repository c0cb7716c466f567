package com.lordara.cpv.exception;

/**
 * Thrown when a policy mapping is not allowed.
 */
public class InvalidPolicyMappingException extends PathValidateException {
	public InvalidPolicyMappingException(String msg) {
		super(msg);
	}
}
