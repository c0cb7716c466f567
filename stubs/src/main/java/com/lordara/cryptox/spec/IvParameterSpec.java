// Stand-in for the toolkit's com.lordara.cryptox.spec.IvParameterSpec (the javax.crypto one under the toolkit's name).
package com.lordara.cryptox.spec;

public class IvParameterSpec extends javax.crypto.spec.IvParameterSpec {
	public IvParameterSpec(byte[] iv) {
		super(iv);
	}
}
