package com.lordara.cpv.crl;

import com.lordara.asn1.useful.Name;
import com.lordara.x509.extensions.DistPoint;

/**
 * A CRL distribution point to fetch from, with the issuer of the certificate checked, whether a
 * delta CRL is wanted, and the directory server used for directory names.
 */
public class CRLDPEntry {
	private DistPoint dp;

	private Name issuerName;

	private boolean forDeltaCRL;

	private String defaultDirectoryServer;

	public CRLDPEntry(DistPoint dp, Name issuerName, boolean forDeltaCRL, String defaultDirectoryServer) {
		this.dp = dp;
		this.issuerName = issuerName;
		this.forDeltaCRL = forDeltaCRL;
		this.defaultDirectoryServer = defaultDirectoryServer;
	}

	public DistPoint getDp() {
		return dp;
	}

	public Name getIssuerName() {
		return issuerName;
	}

	public boolean isForDeltaCRL() {
		return forDeltaCRL;
	}

	public String getDefaultDirectoryServer() {
		return defaultDirectoryServer;
	}
}
