/*
 * Checked exception that carries only a message, with no cause.
 */
package com.lordara.keystore;

public class EnhancedKeyStoreException extends Exception {
	private static final long serialVersionUID = 1L;

	public EnhancedKeyStoreException(String message) {
		super(message);
	}
}
