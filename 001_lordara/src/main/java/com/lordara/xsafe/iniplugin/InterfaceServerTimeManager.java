package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.cert.INIXSAFEProtocolException;

/**
 * Reads the current time from a time server.
 */
public interface InterfaceServerTimeManager {

	/** The connect and read timeout, in milliseconds. */
	void setTimeout(int timeout);

	/** The time text the server answers; 5010 when it cannot be read. */
	String getServerTime() throws INIXSAFEProtocolException;
}
