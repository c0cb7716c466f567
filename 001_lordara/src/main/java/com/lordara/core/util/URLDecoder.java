/*
 * Delegates to java.net.URLDecoder with UTF-8, so "a+b%20c" becomes "a b c".
 */
package com.lordara.core.util;

import java.io.UnsupportedEncodingException;

/**
 * URL 인코딩(application/x-www-form-urlencoded)된 문자열을 UTF-8로 복원한다.
 */
public class URLDecoder
{
	public static String decode(String s) throws UnsupportedEncodingException {
		return java.net.URLDecoder.decode(s, "UTF-8");
	}
}
