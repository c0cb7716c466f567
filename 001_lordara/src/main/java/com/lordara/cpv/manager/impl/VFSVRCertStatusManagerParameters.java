/*
 * Loads the VFSVR server address and port from a properties file at construction, keeping the
 * field defaults for any missing key.
 */
package com.lordara.cpv.manager.impl;

import com.lordara.cpv.manager.CertStatusManagerParameters;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Settings of the VFSVR status manager, read from a properties file: VFSVR.IP and VFSVR.Port.
 */
public class VFSVRCertStatusManagerParameters extends CertStatusManagerParameters {
	public String ipAddr = "127.0.0.1";

	public int port = 4200;

	public VFSVRCertStatusManagerParameters(String propertiesPath) throws IOException {
		Properties properties = new Properties();
		FileInputStream fis = new FileInputStream(propertiesPath);
		try {
			properties.load(fis);
		} finally {
			fis.close();
		}
		ipAddr = properties.getProperty("VFSVR.IP", ipAddr).trim();
		// A missing key keeps 4200. A present value that is not a number makes Integer.parseInt
		// throw NumberFormatException out of the constructor.
		port = Integer.parseInt(properties.getProperty("VFSVR.Port", String.valueOf(port)).trim());
	}
}
