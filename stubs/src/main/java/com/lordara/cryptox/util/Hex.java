// Stand-in for the toolkit's com.lordara.cryptox.util.Hex: upper-case hex over BouncyCastle's Hex.
package com.lordara.cryptox.util;

public final class Hex {
	private Hex() {
	}

	public static String dumpHex(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data).toUpperCase();
	}

	public static String dumpHex(byte[] data, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(dumpHex(new byte[] { data[i] }));
		}
		return sb.toString();
	}
}
