package com.lordara.inibase.util;

/**
 * The result of a KeyBlobHandler call: its result code ("0000" when it succeeded) and its data
 * (the encrypted or decrypted bytes, or the key inserted by decryptAndInsertKeyBlob).
 */
public class ResKeyBlob {

	private String rescode;
	private byte[] resdata;

	public String getRescode() {
		return rescode;
	}

	public void setRescode(String rescode) {
		this.rescode = rescode;
	}

	public byte[] getResdata() {
		return resdata;
	}

	public void setResdata(byte[] resdata) {
		this.resdata = resdata;
	}
}
