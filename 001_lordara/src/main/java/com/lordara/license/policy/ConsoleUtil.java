package com.lordara.license.policy;

import com.lordara.license.LicenseException;

import java.util.ArrayList;

/**
 * 콘솔 편집기 도구 모음과 제품 정보 읽기.
 */
public class ConsoleUtil {

	/**
	 * "!\n" 으로 이어진 제품 정보들을 읽는다(LicenseEntry 의 형식). 빈 조각은 건너뛴다.
	 */
	public ArrayList parseEntries(String content) throws LicenseException {
		ArrayList entries = new ArrayList();
		String[] parts = content.split("!(\r?\n|\\s*$)", -1);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() == 0) continue;
			entries.add(LicenseEntry.parse(parts[i]));
		}
		return entries;
	}
}
