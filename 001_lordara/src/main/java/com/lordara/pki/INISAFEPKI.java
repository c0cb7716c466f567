package com.lordara.pki;

/**
 * INISAFE PKI module settings; isPrint prints what the PKI classes skip (e.g. unknown PKCS#12 bags).
 */
public class INISAFEPKI {
	public static INISAFEPKI instance = new INISAFEPKI();

	public boolean isPrint = false;

	public static INISAFEPKI getInstance() {
		return instance;
	}
}
