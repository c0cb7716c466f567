package com.lordara.cpv.manager.impl;

import com.lordara.cpv.manager.CertStatusManagerParameters;

/**
 * Settings path of the OPPRA status service, which CertStatusManager does not support.
 */
public class OPPRACertStatusManagerParameters extends CertStatusManagerParameters {
	public String propertiesPath;

	public OPPRACertStatusManagerParameters(String propertiesPath) {
		this.propertiesPath = propertiesPath;
	}
}
