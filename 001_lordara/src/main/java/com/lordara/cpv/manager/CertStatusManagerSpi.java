package com.lordara.cpv.manager;

import com.lordara.cpv.exception.UndeterminedCertStatusException;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * The engine behind a {@link CertStatusManager}: one subclass per kind of status service.
 */
public abstract class CertStatusManagerSpi {
	/** The certificate whose status is asked. */
	protected X509Certificate cert;

	/** Why the last answer could not be given, or null. */
	protected String errorMessage;

	/** True when the last certificate checked is suspended. */
	protected boolean inefficacy;

	/** Extra information of the last answer. */
	protected HashMap resultInfo = new HashMap();

	protected CertStatusManagerParameters params;

	public CertStatusManagerSpi(CertStatusManagerParameters params) throws InvalidAlgorithmParameterException {
		this.params = params;
	}

	public abstract boolean engineIsUsable();

	/** The status of the certificate set on the manager. */
	public boolean engineIsValid() throws UndeterminedCertStatusException {
		return engineIsValid(cert);
	}

	public abstract boolean engineIsValid(X509Certificate cert) throws UndeterminedCertStatusException;
}
