/*
 * Lazily creates one shared SecureRandom; the synchronized getter keeps concurrent first calls
 * from creating two.
 */
package com.lordara.license.crypto;

public class RandomSource {
	private static SecureRandom defaultRandom = null;

	/** 공유되는 기본 난수 생성기. */
	public static synchronized SecureRandom getDefault() {
		if (defaultRandom == null) defaultRandom = RandomFactory.createSecureRandom();
		return defaultRandom;
	}
}
