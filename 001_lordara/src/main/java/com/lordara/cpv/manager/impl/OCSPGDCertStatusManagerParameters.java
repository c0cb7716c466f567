package com.lordara.cpv.manager.impl;

import com.lordara.cpv.manager.CertStatusManagerParameters;

/**
 * Settings of the OCSPGD status manager. OCSPGDCertStatusManager.loadConfiguration reads the file
 * at propertiesPath into the static fields, which all managers share.
 */
public class OCSPGDCertStatusManagerParameters extends CertStatusManagerParameters {
	public static int version = 4;

	public static String ipAddr = "127.0.0.1";

	public static int port = 4100;

	public static String raCode = "0000";

	public static boolean dbQuery = false;

	public static String certRegURL = null;

	public static String[] issuers = new String[0];

	public String propertiesPath;

	public OCSPGDCertStatusManagerParameters(String propertiesPath) {
		this.propertiesPath = propertiesPath;
	}
}
