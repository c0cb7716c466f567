// Stand-in for the toolkit's com.lordara.cryptox.spec.PBEParameterSpec (the javax.crypto one under the toolkit's name).
package com.lordara.cryptox.spec;

public class PBEParameterSpec extends javax.crypto.spec.PBEParameterSpec {
	public PBEParameterSpec(byte[] salt, int iterationCount) {
		super(salt, iterationCount);
	}
}
