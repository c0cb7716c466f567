// Stands in for a hardware token's PKCS#11 wrapper: a slot of the soft token's module, holding one token.
package com.lordara.pkcs.pkcs11;

public class Slot {

	private final Token token;

	Slot(Token token) {
		this.token = token;
	}

	public Token getToken() {
		return token;
	}
}
