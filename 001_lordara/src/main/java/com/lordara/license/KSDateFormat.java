package com.lordara.license;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

/**
 * 한국 표준시(Asia/Seoul)로 고정된 날짜 형식. 라이센스의 날짜는 어느 호스트에서나 같은 날을 뜻한다.
 */
public class KSDateFormat extends SimpleDateFormat {
	private static final long serialVersionUID = -2207312263841985213L;

	public KSDateFormat(String pattern) {
		super(pattern);
		setTimeZone(TimeZone.getTimeZone("Asia/Seoul"));
		setLenient(false);
	}
}
