// Stand-in for the toolkit's com.lordara.cryptox.spec.PBEKeySpec (the javax.crypto one under the toolkit's name).
package com.lordara.cryptox.spec;

public class PBEKeySpec extends javax.crypto.spec.PBEKeySpec {
	public PBEKeySpec(char[] password) {
		super(password);
	}
}
