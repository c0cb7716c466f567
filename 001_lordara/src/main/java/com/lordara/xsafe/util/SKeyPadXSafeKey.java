package com.lordara.xsafe.util;

import com.lordara.core.crypto.INICipher;
import com.lordara.pki.util.Base64Util;
import com.lordara.xsafe.cert.INIXSAFEException;

import java.util.Arrays;

/**
 * The sKeypad keypad's key (Base64) and the decryption of keypad mode 6: the input is Base64 of
 * AES/CBC/PKCS5Padding with the key as key and IV.
 */
public class SKeyPadXSafeKey {
	public static volatile String key;

	public static void setKey(String key) {
		SKeyPadXSafeKey.key = key;
	}

	public static char[] decrypt(char[] encrypted) throws INIXSAFEException {
		if (key == null || key.length() == 0) {
			throw new INIXSAFEException("Key값이 초기화 되었습니다.(NULL)", INIXSAFEException.NULL_PARAMETER);
		}
		try {
			byte[] k = Base64Util.decode(key.getBytes());
			byte[] plain = new INICipher().Symmetric_decrypt(k, k, "AES/CBC/PKCS5Padding",
					Base64Util.decode(new String(encrypted).getBytes()));
			char[] chars = Converter.byteArrayToCharArray(plain);
			Arrays.fill(plain, (byte) 0);
			return chars;
		} catch (Exception e) {
			throw new INIXSAFEException("sKeypad 복호화에 실패했습니다.", e, INIXSAFEException.FAIL_TO_DECRYPT);
		}
	}
}
