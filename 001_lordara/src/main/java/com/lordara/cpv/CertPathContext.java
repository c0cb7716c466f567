package com.lordara.cpv;

import com.lordara.cpv.manager.CertStatusManager;

import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.HashMap;

/**
 * The inputs of one path validation: the chain (trust anchor first, target last) and the
 * settings the CertChainEntry steps read.
 */
public class CertPathContext {
	public X509Certificate[] certChain;

	public CertStatusManager certStatusChecker;

	public boolean checkCertStatus;

	public boolean ignoreUndeterminedCertStatus;

	public boolean verifyCertSign = true;

	/** "1" sends signature checks to the HSM. */
	public String hsmSelecte = "0";

	/** Keyed by ASN1OID; null accepts any policy. */
	public HashMap userInitialPolicySet;

	/** The time of validation; null means now. */
	public Date currentTime;

	public X509Certificate[] getCertChain() {
		return certChain;
	}

	public CertStatusManager getCertStatusChecker() {
		return certStatusChecker;
	}

	public boolean isCheckCertStatus() {
		return checkCertStatus;
	}

	public boolean isIgnoreUndeterminedCertStatus() {
		return ignoreUndeterminedCertStatus;
	}

	public boolean isVerifyCertSign() {
		return verifyCertSign;
	}

	public String getHSMSelecte() {
		return hsmSelecte;
	}

	public HashMap getUserInitialPolicySet() {
		return userInitialPolicySet;
	}

	public Date getCurrentTime() {
		return currentTime != null ? currentTime : new Date();
	}
}
