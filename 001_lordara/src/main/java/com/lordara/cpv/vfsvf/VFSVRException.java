package com.lordara.cpv.vfsvf;

/**
 * Thrown by the VFSVR client. The code (one of VFSVRCode, or the server's result code) leads the
 * message in brackets.
 */
public class VFSVRException extends Exception {
	public VFSVRException(String msg) {
		super(msg);
	}

	public VFSVRException(String code, String msg) {
		super("[" + code + "] " + msg);
	}
}
