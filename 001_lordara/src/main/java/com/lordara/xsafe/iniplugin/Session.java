/*
 * Holds per-session crypto state: identifiers, a symmetric key with its IV, a pre-master secret
 * with a version number, and a vf21 flag with its key. The two filling constructors set disjoint
 * fields. A session built from a SecretKey has no pre-master secret and iVer 0. One built from a
 * pre-master secret leaves secretKey and iv null until setters supply them. All fields are public,
 * so going through the getters and setters is optional.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.pki.util.Hex;

import javax.crypto.SecretKey;

import org.jetbrains.annotations.NotNull;

public class Session {
	
	public String sessionID = "", vf = "";
	
	public byte[] vf21Key;

	public boolean vf21;
	
    /**
    * 암호화시에 사용될 key
    */
	public SecretKey secretKey;
	
	/**
	 * PreMasterSecret 값 
	 */
	public byte[] preMasterSecret;
	
	/**
	 * 암호화시에 사용될 iv 값 
	 */
	public byte[] iv;
	
	/**
	 * IVER 값
	 */
	public int iVer = 0;
	
	public Session() {}

    public Session(String sessionID, String vf, SecretKey secretKey) {
        this.sessionID = sessionID;
        this.vf = vf;
        this.secretKey = secretKey;
        // The IV is a fixed 16-character ASCII constant, so getBytes yields 16 bytes (128 bits).
        this.iv = "EXAMPLE MODULE..".getBytes();
    }

	public Session(String sessionID, String vf, byte[] preMasterSecret, int iver) {
        this.sessionID = sessionID;
        this.vf = vf;
        this.preMasterSecret = preMasterSecret;
        iVer = iver;
    }

	public String getSessionID() {
		return sessionID;
	}

	public void setSessionID(String sessionID) {
		this.sessionID = sessionID;
	}

	public String getVf() {
		return vf;
	}

	public void setVf(String vf) {
		this.vf = vf;
	}

	public SecretKey getSecretKey() {
		return secretKey;
	}

	public void setSecretKey(SecretKey secretKey) {
		this.secretKey = secretKey;
	}
	
	public byte[] getIV() {
		return iv;
	}

	public void setIV(byte[] iv) {
		this.iv = iv;
	}

	public byte[] getPreMasterSecret() {
		return preMasterSecret;
	}

	public void setPreMasterSecret(byte[] preMasterSecret) {
		this.preMasterSecret = preMasterSecret;
	}
	
	public int getIVer() {
		return iVer;
	}

	public void setIVer(int iVer) {
		this.iVer = iVer;
	}

	public byte[] getVF21Key() {
		return vf21Key;
	}

	public void setVF21Key(byte[] vf21Key) {
		this.vf21Key = vf21Key;
	}

	public boolean isVF21() {
		return vf21;
	}

	public void setVF21(boolean vf21) {
		this.vf21 = vf21;
	}

	@Override
	@NotNull
	public String toString() 
	{
		// Null fields are skipped, but IVER is always printed, and vf21 and vf21Key never appear.
		// sessionID and vf start as "", so their labels print unless they were set to null.
		StringBuilder sb = new StringBuilder();
		if(sessionID != null)
			sb.append("\nSessionID: ").append(sessionID).append("\n");
		if(vf != null)
			sb.append("vf: ").append(vf).append("\n");
		if(secretKey != null)
			sb.append("SecretKey: ").append(Hex.dumpHex(secretKey.getEncoded())).append("\n");
		if(preMasterSecret != null)
			sb.append("preMasterSecret: ").append(Hex.dumpHex(preMasterSecret)).append("\n");
		if(iv != null)
			sb.append("iv: ").append(Hex.dumpHex(iv)).append("\n");
		sb.append("IVER: ").append(iVer);
		return sb.toString();
	}
}
