/*
 * Package-level front for keypad password decryption: every method is static and forwards to the
 * parent class in the util package, along with a cipher mode taken from the constants below. The
 * two getDecryptedCharP8Ext overloads and getDecryptedStringForNFilter all funnel into
 * getDecryptedString, so decryption behaviour is set in one place.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.cert.INIXSAFEProtocolException;

public class KeyPadCipher extends com.lordara.xsafe.util.KeyPadCipher {
	public final static int MODE_NONE         = 0;
	public final static int MODE_NFILTER      = 1;
	public final static int MODE_SPINPAD      = 2;
	public final static int MODE_MTRANSKEY    = 3;
	public final static int MODE_EVERSAFE     = 4;
	public final static int MODE_EXTRUS       = 5;
	public final static int MODE_FINGERPRINT  = 100;
	public final static int MODE_CARD_NFC     = 101;
	public final static int MODE_SMARTSIGN    = 102;

	public static char[] getDecryptedCharP8Ext(char[] encPass, int cipherMode)
			throws INIXSAFEException {
		return getDecryptedString(encPass, cipherMode);
	}

	@Deprecated
	public static char[] getDecryptedCharP8Ext(String encPass, int cipherMode)
			throws INIXSAFEException {
		return getDecryptedString(encPass.toCharArray(), cipherMode);
	}

	public static char[] getDecryptedString(char[] encPass, int cipherMode)
			throws INIXSAFEException {
		// The parent class name is written out because an unqualified call here would resolve to
		// this hiding method and recurse without end.
		return com.lordara.xsafe.util.KeyPadCipher
				.getDecryptedString(encPass, cipherMode);
	}

	public static char[] getDecryptedStringForNFilter(char[] encPass, boolean isNFilterCipher) 
		throws INIXSAFEException 
	{
		// true selects MODE_NFILTER (1) and false selects MODE_NONE (0).
		return com.lordara.xsafe.util.KeyPadCipher
				.getDecryptedString(encPass, 
						isNFilterCipher?MODE_NFILTER:MODE_NONE);
	}

	/**
	 * Builds a protocol exception with a fixed message and code 6000.
	 */
	public static INIXSAFEProtocolException newProtocolException(Exception e) {
		return new INIXSAFEProtocolException(
				"NSHC NFilter 문자열 복호화 실패", 6000);
	}
}
