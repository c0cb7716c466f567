package com.lordara.core.util;

/**
 * PropertiesManager 가 점검 주기마다 부르는 처리(파일 변경 뒤 관련 객체를 다시 구성하는 등).
 * confirmFirst 다음 confirmSecond 가 불린다.
 */
public interface PropertiesOutCycle {
	void confirmFirst();

	void confirmSecond();
}
