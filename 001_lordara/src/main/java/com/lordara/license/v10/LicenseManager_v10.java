/*
 * Reads a version 1.0 licence as one X.509 certificate and, in the constructor, checks its
 * signature against the public key of signCert.der loaded through LocalSystem. A parse failure
 * throws INVALID_LICENSEFILE; a missing signing certificate or a failed check throws INVALID_SIGN.
 * A verifier made afterwards checks only the licence certificate's validity period, so the policy
 * argument has no effect.
 */
package com.lordara.license.v10;

import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.license.LicenseVerifier;
import com.lordara.license.LocalSystem;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 버전 1.0 라이센스: 라이센스 서명 인증서(signCert.der)의 키로 서명된 인증서 한 장.
 * 그 인증서의 서명이 맞고 유효기간 안이면 모든 제품을 허용한다.
 */
public class LicenseManager_v10 extends LicenseManager {
	public X509Certificate license;

	public LicenseManager_v10(String content) throws LicenseException {
		CertificateFactory cf;
		try {
			cf = CertificateFactory.getInstance("X.509");
			license = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(content.getBytes()));
		} catch (Exception e) {
			throw new LicenseException(LicenseException.INVALID_LICENSEFILE, "라이센스 인증서를 읽을 수 없습니다. " + e);
		}

		InputStream is = LocalSystem.getLocalJarInputStream("signCert.der");
		if (is == null) {
			throw new LicenseException(LicenseException.INVALID_SIGN, "서명 검증용 인증서가 없습니다");
		}
		try {
			X509Certificate signer = (X509Certificate) cf.generateCertificate(is);
			license.verify(signer.getPublicKey());
		} catch (Exception e) {
			throw new LicenseException(LicenseException.INVALID_SIGN, e.toString());
		} finally {
			// The stream is closed whether or not verification succeeds; close errors are ignored.
			try { is.close(); } catch (Exception e) {}
		}
	}

	public LicenseVerifier createVerifier(String policy) throws LicenseException {
		return new LicenseVerifier() {
			public void doVerify() throws LicenseException {
				try {
					// Checked against the current time on every call, so a licence valid when
					// loaded fails once its period ends.
					license.checkValidity();
				} catch (Exception e) {
					throw new LicenseException(LicenseException.NOT_VALID_DATE, e.toString());
				}
			}
		};
	}
}
