package com.lordara.xsafe.cert;

/**
 * A failure talking to an outside party (the time server: 5010, a keypad: 6000), with its numeric
 * code as the error code.
 */
public class INIXSAFEProtocolException extends INIXSAFEException {

	public INIXSAFEProtocolException(String msg, int errCode) {
		super(msg, String.valueOf(errCode));
	}
}
