/*
 * Checks a certificate's status with one call to the VFSVR server through VFSVRClient.verify. The
 * reply code is mapped to valid, revoked, suspended (revoked with inefficacy set) or undetermined.
 * The server address comes from VFSVRCertStatusManagerParameters when those are given, and from
 * the field defaults otherwise.
 */
package com.lordara.cpv.manager.impl;

import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.manager.CertStatusManagerParameters;
import com.lordara.cpv.manager.CertStatusManagerSpi;
import com.lordara.cpv.vfsvf.VFSVRClient;
import com.lordara.cpv.vfsvf.VFSVRException;

import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;

/*
 * VFSVR(OCSPCD) 를 이용한 인증서 상태 검증기. 상태 코드는 OCSPGD 와 같다: 10 유효, 30 폐지, 40 효력 정지.
 */
public class VFSVRCertStatusManager extends CertStatusManagerSpi {
	public String ipAddr = "127.0.0.1";

	public int port = 4200;

	/**
	 * Takes the server address from VFSVRCertStatusManagerParameters; other parameters (OCSPCD is
	 * given CRL parameters) keep the default address.
	 */
	public VFSVRCertStatusManager(CertStatusManagerParameters params) throws InvalidAlgorithmParameterException {
		super(params);
		// Parameters of any other type are accepted without error and leave the default address
		// and port in place.
		if (params instanceof VFSVRCertStatusManagerParameters) {
			ipAddr = ((VFSVRCertStatusManagerParameters) params).ipAddr;
			port = ((VFSVRCertStatusManagerParameters) params).port;
		}
	}

	@Override
	public boolean engineIsUsable() {
		if (cert == null) {
			errorMessage = "No certificate to check is set.";
			return false;
		}
		return true;
	}

	@Override
	public boolean engineIsValid(X509Certificate certObject) throws UndeterminedCertStatusException {
		inefficacy = false;
		errorMessage = null;
		String status;
		try {
			// The first two arguments are passed as null. A client failure becomes
			// UndeterminedCertStatusException, so callers treat it like an unknown status.
			status = VFSVRClient.verify(null, null, ipAddr, port, certObject);
		} catch (VFSVRException e) {
			throw new UndeterminedCertStatusException(e);
		}
		if ("10".equals(status))
			return true;
		if ("30".equals(status))
			return false;
		if ("40".equals(status)) {
			inefficacy = true;
			return false;
		}
		// A null reply or any code other than the three known ones lands here; for example "20"
		// gives "Unknown certificate status code (20) from VFSVR.".
		throw new UndeterminedCertStatusException("Unknown certificate status code (" + status + ") from VFSVR.");
	}
}
