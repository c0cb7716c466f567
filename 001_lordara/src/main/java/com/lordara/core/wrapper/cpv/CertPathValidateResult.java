package com.lordara.core.wrapper.cpv;

import com.lordara.cpv.PolicyNode;

import java.security.PublicKey;
import java.security.cert.X509Certificate;

/**
 * The path validation result under the wrapper package name.
 */
public class CertPathValidateResult extends com.lordara.cpv.CertPathValidateResult {
	public CertPathValidateResult(X509Certificate trustAnchorCert, PublicKey publicKey, PolicyNode policyTree) {
		super(trustAnchorCert, publicKey, policyTree);
	}
}
