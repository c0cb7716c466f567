// Stand-in for the toolkit's com.lordara.cryptox.BadPaddingException (the javax.crypto one under the toolkit's name).
package com.lordara.cryptox;

public class BadPaddingException extends javax.crypto.BadPaddingException {
	public BadPaddingException(String msg) {
		super(msg);
	}
}
