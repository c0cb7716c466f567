package com.lordara.license;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * 라이센스 파일에서 태그(&lt;version&gt; ... &lt;/version&gt; 등) 사이의 내용을 읽는다.
 */
public class LicenseFileParser {
	private byte[] data;
	/** data as ISO-8859-1, one char per byte, so character and byte positions agree */
	private String text;

	public LicenseFileParser(ByteArrayInputStream in) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int n;
		while ((n = in.read(buf, 0, buf.length)) != -1) {
			out.write(buf, 0, n);
		}
		data = out.toByteArray();
		try {
			text = new String(data, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The raw bytes between the first start tag and the end tag after it, or null. */
	public byte[] readBlock(String startTag, String endTag) {
		int start = text.indexOf(startTag);
		if (start == -1) return null;
		start += startTag.length();
		int end = text.indexOf(endTag, start);
		if (end == -1) return null;
		byte[] block = new byte[end - start];
		System.arraycopy(data, start, block, 0, block.length);
		return block;
	}

	/** The text (UTF-8, trimmed) between the tags, or null. */
	public String readValue(String startTag, String endTag) {
		byte[] block = readBlock(startTag, endTag);
		if (block == null) return null;
		try {
			return new String(block, "UTF-8").trim();
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
