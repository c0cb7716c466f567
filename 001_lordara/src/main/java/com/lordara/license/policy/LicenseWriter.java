package com.lordara.license.policy;

import com.lordara.license.crypto.CryptoException;
import com.lordara.license.crypto.CryptoService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Writes a v2.1 licence file: the entries between the licensed-products tags and their signature,
 * made with the issuing key for the challenge and the code typed for it.
 */
public class LicenseWriter {

	public static final String VERSION = "2.1";

	public String content;

	public LicenseWriter(String content) {
		this.content = content;
	}

	public void write(long challenge, String code, ByteArrayOutputStream bos)
	        throws CryptoException, IOException {
		byte[] text = content.getBytes();
		// signed first, so a refused code leaves bos empty
		String signature = CryptoService.getSignature(challenge, code, text);

		bos.write(("<version>" + VERSION + "</version>\n<licensed-products>").getBytes());
		bos.write(text);
		bos.write(("</licensed-products>\n<signature>" + signature + "</signature>\n").getBytes());
	}
}
