package com.lordara.license.crypto;

/**
 * 시드로 정해지는 난수열(48 비트 선형 합동 생성기, java.util.Random 과 같은 상수).
 * 같은 시드는 같은 수열을 주며, next() 는 0 이상 2^31 미만이다.
 */
public class E2ERandom {
	private long state;

	public void init(int seed) {
		state = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	/** The same sequence as init(int) for the same value; the E2E table (core.e2e) seeds with a long. */
	public void init(long seed) {
		state = (seed ^ 0x5DEECE66DL) & ((1L << 48) - 1);
	}

	public int next() {
		state = (state * 0x5DEECE66DL + 0xBL) & ((1L << 48) - 1);
		return (int) (state >>> 17);
	}
}
