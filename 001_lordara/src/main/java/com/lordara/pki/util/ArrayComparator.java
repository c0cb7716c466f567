package com.lordara.pki.util;

import org.bouncycastle.util.Arrays;

public final class ArrayComparator {
	private ArrayComparator() {
	}

	/** Unsigned lexicographic order (the DER SET OF order): negative, zero or positive. */
	public static int compare(byte[] a, byte[] b) {
		return Arrays.compareUnsigned(a, b);
	}

	public static boolean equals(byte[] a, byte[] b) {
		return Arrays.areEqual(a, b);
	}
}
