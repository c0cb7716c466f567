// Stand-in for the toolkit's com.lordara.cryptox.IllegalBlockSizeException (the javax.crypto one under the toolkit's name).
package com.lordara.cryptox;

public class IllegalBlockSizeException extends javax.crypto.IllegalBlockSizeException {
	public IllegalBlockSizeException(String msg) {
		super(msg);
	}
}
