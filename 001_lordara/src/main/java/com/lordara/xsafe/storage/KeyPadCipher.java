/*
 * Re-exposes keypad password decryption in the storage package and forwards each call unchanged to
 * the util-package parent.
 */
package com.lordara.xsafe.storage;

import com.lordara.xsafe.cert.INIXSAFEException;

public class KeyPadCipher extends com.lordara.xsafe.util.KeyPadCipher {
	
	public static char[] getDecryptedString(char[] encPass, int cipherMode)
			throws INIXSAFEException {
		return com.lordara.xsafe.util.KeyPadCipher
				.getDecryptedString(encPass, cipherMode);
	}
	
}
