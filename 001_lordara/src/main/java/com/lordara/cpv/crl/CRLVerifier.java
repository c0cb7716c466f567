package com.lordara.cpv.crl;

import com.lordara.cpv.manager.TrustManager;
import com.lordara.x509.extensions.DistPoint;

import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

/**
 * Checks that a CRL is signed by a trusted CA certificate with the CRL's issuer name, and that it
 * is current. The distribution point and the certificate checked are not needed for that.
 */
public class CRLVerifier {
	private X509CRL crl;

	private TrustManager trustManager;

	public CRLVerifier(X509CRL crl, DistPoint dp, X509Certificate cert, TrustManager trustManager) {
		this.crl = crl;
		this.trustManager = trustManager;
	}

	public void verify() throws CRLVerifyException {
		X509Certificate[] cas = trustManager == null ? null : trustManager.getCertificates();
		boolean verified = false;
		for (int i = 0; cas != null && i < cas.length && !verified; i++) {
			if (cas[i].getSubjectX500Principal().equals(crl.getIssuerX500Principal())) {
				try {
					crl.verify(cas[i].getPublicKey());
					verified = true;
				} catch (Exception e) {
					// another CA certificate of the same name may hold the key
				}
			}
		}
		if (!verified)
			throw new CRLVerifyException("No trusted CA certificate verifies the CRL of " + crl.getIssuerX500Principal());

		Date now = new Date();
		if (crl.getThisUpdate().after(now))
			throw new CRLVerifyException("The CRL is not valid yet.");
		if (crl.getNextUpdate() != null && crl.getNextUpdate().before(now))
			throw new CRLVerifyException("The CRL is out of date.");
	}
}
