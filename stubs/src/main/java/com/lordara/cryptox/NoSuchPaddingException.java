// Stand-in for the toolkit's com.lordara.cryptox.NoSuchPaddingException (the javax.crypto one under the toolkit's name).
package com.lordara.cryptox;

public class NoSuchPaddingException extends javax.crypto.NoSuchPaddingException {
	public NoSuchPaddingException(String msg) {
		super(msg);
	}
}
