/*
 * Wraps one engine chosen by a type string and passes calls through to it. setCertificate writes
 * the certificate into the engine, and isValid later reads it. isInefficacy, getErrorMessage and
 * getResultInfo read fields that the engine fills during the last check, so they are meaningful
 * only after isValid.
 */
package com.lordara.cpv.manager;

import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.manager.impl.CRLCertStatusManager;
import com.lordara.cpv.manager.impl.OCSPGDCertStatusManager;
import com.lordara.cpv.manager.impl.OPPRACertStatusManagerParameters;
import com.lordara.cpv.manager.impl.VFSVRCertStatusManager;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

/**
 * Asks a certificate status service whether a certificate is valid. getInstance picks the engine
 * by type: "OCSPGD", "CRL", "VFSVR" or "OCSPCD".
 */
public class CertStatusManager {
	private CertStatusManagerSpi spi;

	private String clientSerialNo;

	private String clientConnKey;

	/**
	 * Instances come from getInstance, which pairs the wrapper with its engine.
	 */
	protected CertStatusManager(CertStatusManagerSpi spi) {
		this.spi = spi;
	}

	public static CertStatusManager getInstance(String type, CertStatusManagerParameters params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		CertStatusManagerSpi spi;
		// Matching is exact and case-sensitive; a null or unknown type ends in
		// NoSuchAlgorithmException.
		if ("OCSPGD".equals(type)) {
			spi = new OCSPGDCertStatusManager(params);
		} else if ("CRL".equals(type)) {
			spi = new CRLCertStatusManager(params);
		} else if ("VFSVR".equals(type) || "OCSPCD".equals(type)) {
			// Both names get the same engine class.
			spi = new VFSVRCertStatusManager(params);
		} else {
			throw new NoSuchAlgorithmException("Certificate status manager " + type + " is not supported.");
		}
		return new CertStatusManager(spi);
	}

	/**
	 * The OPPRA service has no engine here: it is refused.
	 */
	public static CertStatusManager getInstance(String type, String policyCode, OPPRACertStatusManagerParameters params)
			throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
		// The choice of engine rests on type alone, as in the two-argument form, so policyCode
		// plays no part here.
		return getInstance(type, params);
	}

	public void setCertificate(X509Certificate cert) {
		// This must be called before isValid, because engineIsValid() checks whatever certificate
		// was last stored here.
		spi.cert = cert;
	}

	public void setClientInfo(String serialNo, String connKey) {
		this.clientSerialNo = serialNo;
		this.clientConnKey = connKey;
	}

	public boolean isUsable() {
		return spi.engineIsUsable();
	}

	public boolean isValid() throws UndeterminedCertStatusException {
		return spi.engineIsValid();
	}

	public boolean isInefficacy() {
		return spi.inefficacy;
	}

	public String getErrorMessage() {
		return spi.errorMessage;
	}

	public HashMap getResultInfo() {
		return spi.resultInfo;
	}
}
