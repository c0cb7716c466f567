package com.lordara.cpv.manager;

import java.security.cert.X509Certificate;

/**
 * The trusted CA certificates against which CRL issuers are checked.
 */
public class TrustManager {
	private X509Certificate[] certificates;

	public TrustManager(X509Certificate[] certificates) {
		this.certificates = certificates;
	}

	public X509Certificate[] getCertificates() {
		return certificates;
	}
}
