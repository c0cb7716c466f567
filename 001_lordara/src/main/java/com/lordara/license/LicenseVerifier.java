package com.lordara.license;

/**
 * 제품 하나에 대한 라이센스 검증. LicenseManager.getVerifier 가 돌려준다.
 */
public interface LicenseVerifier {
	/**
	 * 라이센스 정책(유효기간, 호스트, API)을 검사한다.
	 * @exception LicenseException 정책에 맞지 않을 때
	 */
	void doVerify() throws LicenseException;
}
