package com.lordara.pki.util;

/** Upper-case hex over BouncyCastle's Hex. */
public final class Hex {
	private Hex() {
	}

	public static String dumpHex(byte b) {
		return dumpHex(new byte[] { b });
	}

	public static String dumpHex(byte[] data) {
		return org.bouncycastle.util.encoders.Hex.toHexString(data).toUpperCase();
	}

	/** The bytes with separator between them, e.g. "0A 1B". */
	public static String dumpHex(byte[] data, char separator) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(dumpHex(data[i]));
		}
		return sb.toString();
	}

	/** Hex text (whitespace ignored) back to bytes. */
	public static byte[] parseHexaString(String hex) {
		return org.bouncycastle.util.encoders.Hex.decode(hex);
	}

	public static String prettyDump(byte[] data) {
		return prettyDump(data, 48, ' ');
	}

	/** Lines of width characters, each byte taking three (two digits and the separator). */
	public static String prettyDump(byte[] data, int width, char separator) {
		int perLine = Math.max(1, width / 3);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < data.length; i += perLine) {
			byte[] line = new byte[Math.min(perLine, data.length - i)];
			System.arraycopy(data, i, line, 0, line.length);
			sb.append(dumpHex(line, separator)).append('\n');
		}
		return sb.toString();
	}
}
