package com.lordara.pki.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

/**
 * Base64 over java.util.Base64. encode gives lines of 64 characters (or lineLength), each ending
 * in "\n", or one line without a break; decode skips whitespace and throws IOException on anything
 * else that is not Base64.
 */
public final class Base64Util {
	private Base64Util() {
	}

	public static byte[] encode(byte[] data) throws IOException {
		return encode(data, true, 64);
	}

	public static byte[] encode(byte[] data, boolean lines) throws IOException {
		return encode(data, lines, 64);
	}

	public static byte[] encode(byte[] data, boolean lines, int lineLength) throws IOException {
		String s = Base64.getEncoder().encodeToString(data);
		if (!lines) {
			return s.getBytes("US-ASCII");
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i += lineLength) {
			sb.append(s, i, Math.min(s.length(), i + lineLength)).append('\n');
		}
		return sb.toString().getBytes("US-ASCII");
	}

	public static byte[] decode(byte[] data) throws IOException {
		try {
			return Base64.getDecoder().decode(new String(data, "US-ASCII").replaceAll("\\s", ""));
		} catch (IllegalArgumentException e) {
			throw new IOException("invalid Base64: " + e.getMessage());
		}
	}

	/** Decodes all of in and writes the bytes to out. */
	public static void decode(InputStream in, OutputStream out) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;) {
			buf.write(b, 0, n);
		}
		out.write(decode(buf.toByteArray()));
	}
}
