// Stand-in for the toolkit's com.lordara.provider.crypto.spec.PBEKeySpec16: a PKCS#12 (BMPString) password spec.
package com.lordara.provider.crypto.spec;

public class PBEKeySpec16 extends javax.crypto.spec.PBEKeySpec {
	public PBEKeySpec16(char[] password) {
		super(password);
	}
}
