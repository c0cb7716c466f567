package com.lordara.cpv.vfsvf;

/**
 * Error codes of the VFSVR client. They share the form of the server's 3-digit result codes,
 * "000" being success.
 */
public class VFSVRCode {
	public static final String ERR_X509CERT = "901";
	public static final String ERR_PEMtoDER = "902";
	public static final String ERR_DERtoPEM = "903";
	public static final String ERR_Socket = "911";
	public static final String ERR_SocketIO = "912";
	public static final String ERR_SocketRequest = "913";
	public static final String ERR_SocketResponse = "914";
	public static final String ERR_NULLPOINTER = "999";
}
