// Stand-in for the toolkit's com.lordara.cryptox.util.Base64Util: hands on to java.util.Base64.
package com.lordara.cryptox.util;

import java.io.IOException;
import java.util.Base64;

/** encode gives 64-character lines, each ending in "\n"; decode skips whitespace. */
public final class Base64Util {
	private Base64Util() {
	}

	public static byte[] encode(byte[] data) throws IOException {
		return encode(data, true);
	}

	public static byte[] encode(byte[] data, boolean lines) throws IOException {
		String s = Base64.getEncoder().encodeToString(data);
		if (!lines) {
			return s.getBytes("US-ASCII");
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += 64) {
			sb.append(s, i, Math.min(s.length(), i + 64)).append('\n');
		}
		return sb.toString().getBytes("US-ASCII");
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64.getDecoder().decode(new String(data, "US-ASCII").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException(e.getMessage());
		}
	}
}
