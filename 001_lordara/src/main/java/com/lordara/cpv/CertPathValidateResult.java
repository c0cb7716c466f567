package com.lordara.cpv;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * The outcome of a successful path validation: the trust anchor, the target's public key and the
 * valid policy tree (null when no policy is valid).
 */
public class CertPathValidateResult {
	private X509Certificate trustAnchorCert;

	private PublicKey publicKey;

	private PolicyNode policyTree;

	public CertPathValidateResult(X509Certificate trustAnchorCert, PublicKey publicKey, PolicyNode policyTree) {
		this.trustAnchorCert = trustAnchorCert;
		this.publicKey = publicKey;
		this.policyTree = policyTree;
	}

	public X509Certificate getTrustAnchorCert() {
		return trustAnchorCert;
	}

	public PublicKey getPublicKey() {
		return publicKey;
	}

	public PolicyNode getPolicyTree() {
		return policyTree;
	}
}
