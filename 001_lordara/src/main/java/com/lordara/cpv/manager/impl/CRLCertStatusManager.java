/*
 * Decides whether a certificate is revoked by asking a CRLChecker built from the CRL parameters.
 * It turns the checker's integer status into the true, false or undetermined contract of
 * CertStatusManagerSpi. The constructor accepts only CRLCertStatusManagerParameters and keeps them
 * in crlParameters. engineIsUsable requires a set certificate that carries the CRL distribution
 * points extension. engineIsValid runs one check and sets inefficacy and errorMessage as side
 * results.
 */
package com.lordara.cpv.manager.impl;

import com.lordara.cpv.crl.CRLChecker;
import com.lordara.cpv.exception.CRLException;
import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.manager.CertStatusManagerParameters;
import com.lordara.cpv.manager.CertStatusManagerSpi;
import com.lordara.cpv.manager.TrustManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;

/*
 * CRL 을 이용한 인증서 상태 검증기
 */
public class CRLCertStatusManager extends CertStatusManagerSpi {
	/** CRLReason certificateHold: the certificate is suspended. */
	private static final int CERTIFICATE_HOLD = 6;

	/** CRLChecker's status when no CRL decided it. */
	private static final int UNDETERMINED = 255;

	public CRLCertStatusManagerParameters crlParameters;

	public CRLCertStatusManager(CertStatusManagerParameters params) throws InvalidAlgorithmParameterException {
		super(params);
		// The type check runs after super(params), so a wrong parameter type still passes through
		// the base constructor before this exception is thrown.
		if (!(params instanceof CRLCertStatusManagerParameters))
			throw new InvalidAlgorithmParameterException("Parameters must be CRLCertStatusManagerParameters.");
		this.crlParameters = (CRLCertStatusManagerParameters) params;
	}

	@Override
	public boolean engineIsUsable() {
		if (cert == null) {
			errorMessage = "No certificate to check is set.";
			return false;
		}
		// Without this extension the certificate names no place to fetch a CRL from, so the
		// manager reports itself unusable instead of failing later inside engineIsValid.
		if (cert.getExtensionValue("2.5.29.31") == null) {
			errorMessage = "The certificate has no CRL distribution points.";
			return false;
		}
		return true;
	}

	@Override
	public boolean engineIsValid(X509Certificate certObject) throws UndeterminedCertStatusException {
		// Both side fields are reset first, so a hold flag or message from an earlier certificate
		// does not carry over to this one.
		inefficacy = false;
		errorMessage = null;
		TrustManager trustManager = crlParameters.trustManager;
		// CRL verification is switched on exactly when a TrustManager is present; a null trust
		// manager still builds a checker, with verification off.
		CRLChecker checker = new CRLChecker(certObject, trustManager, trustManager != null, crlParameters.useDeltaCRL);
		int status;
		try {
			status = checker.getCertStatus();
		} catch (CRLException e) {
			throw new UndeterminedCertStatusException(e);
		}
		// -1: no CRL lists the certificate
		if (status == -1)
			return true;
		if (status == UNDETERMINED)
			throw new UndeterminedCertStatusException("No valid CRL decides the status of the certificate.");
		if (status == CERTIFICATE_HOLD)
			inefficacy = true;
		// Every status other than -1, 255 and 6 ends here with inefficacy left false, so only a
		// hold is reported as a suspension rather than a revocation.
		return false;
	}
}
