package com.lordara.license.crypto;

/**
 * HOTP 값(개인키 암호 생성키)과 입력 코드로 개인키(signPri.key) 패스워드를 만든다:
 * HMAC-SHA1(키 = 생성키 4 바이트 big-endian, 입력 코드)의 16진 문자열.
 */
public class PasswordMaker {
	private byte[] key;

	public PasswordMaker(int seed) {
		key = new byte[] { (byte) (seed >>> 24), (byte) (seed >>> 16), (byte) (seed >>> 8), (byte) seed };
	}

	public String makePassword(String code) {
		HmacSHA1 mac = new HmacSHA1();
		mac.engineInit(key);
		byte[] in = code.getBytes();
		mac.engineUpdate(in, 0, in.length);
		byte[] out = mac.engineDoFinal();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < out.length; i++) {
			buf.append(Character.forDigit((out[i] >> 4) & 0xf, 16)).append(Character.forDigit(out[i] & 0xf, 16));
		}
		return buf.toString();
	}
}
