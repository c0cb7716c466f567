package com.lordara.license.crypto.asn1;

import java.util.Arrays;
import java.util.Base64;

public class ASN1Util {
	/** Base64 (줄바꿈 허용) 을 바이트로. 잘못된 입력이면 null. */
	public static byte[] base64ToBytes(String s) {
		if (s == null) return null;
		try {
			return Base64.getMimeDecoder().decode(s);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	public static String toBase64String(byte[] data) {
		return Base64.getEncoder().encodeToString(data);
	}

	/** 앞의 바이트를 유지하며 길이를 바꾼다. */
	public static byte[] resizeArray(byte[] data, int length) {
		return Arrays.copyOf(data, length);
	}
}
