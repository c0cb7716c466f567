package com.lordara.cpv.manager.impl;

import com.lordara.cpv.manager.CertStatusManagerParameters;
import com.lordara.cpv.manager.TrustManager;

/**
 * Settings of the CRL status manager. The CRL store reads its own settings file, whose path goes
 * to CRLManager.setStoreManagerConfigPath. A CRL is verified only when a TrustManager is given.
 */
public class CRLCertStatusManagerParameters extends CertStatusManagerParameters {
	public TrustManager trustManager;

	public boolean useDeltaCRL = true;
}
