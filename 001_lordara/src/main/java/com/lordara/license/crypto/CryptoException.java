/*
 * Checked error thrown by the crypto wrappers, carrying only a message.
 */
package com.lordara.license.crypto;

public class CryptoException extends Exception {
	private static final long serialVersionUID = -1851049407513213570L;

	public CryptoException(String msg) {
		super(msg);
	}
}
