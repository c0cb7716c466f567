/*
 * Reads one X.509 certificate, DER or PEM, from the stream and keeps its RSA public key as this
 * package's RSAPublicKey; the stream is closed whether or not reading succeeds.
 */
package com.lordara.license.crypto;

import java.io.InputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * 라이센스 서명 검증용 인증서(DER 또는 PEM)에서 RSA 공개키를 읽는다.
 */
public class ServerPublicKeyReader {
	private RSAPublicKey publicKey;

	public ServerPublicKeyReader(InputStream in) throws CryptoException {
		if (in == null) throw new CryptoException("서명 검증용 인증서가 없습니다");
		try {
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
			// A certificate with a non-RSA key fails this cast and is reported as a certificate
			// error.
			java.security.interfaces.RSAPublicKey key = (java.security.interfaces.RSAPublicKey) cert.getPublicKey();
			publicKey = new RSAPublicKey(key.getModulus(), key.getPublicExponent());
		} catch (Exception e) {
			throw new CryptoException("서명 검증용 인증서 오류: " + e);
		} finally {
			// Close errors are ignored so they cannot replace the result or the first error.
			try { in.close(); } catch (Exception e) {}
		}
	}

	public RSAPublicKey getPublicKey() {
		return publicKey;
	}
}
