package com.lordara.cpv.exception;

/**
 * Thrown when an explicit policy is required and the valid policy set is empty.
 */
public class ExplicitPolicyRequiredException extends PathValidateException {
	public ExplicitPolicyRequiredException(String msg) {
		super(msg);
	}
}
