package com.lordara.pkix.cmp.client;

import com.lordara.pkix.cmp.client.util.URI;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * CMP client of a CA reached over HTTP (http://host:port/caName, CMP2000): the CA certificates
 * and the first certificate in one call.
 */
public class PKICMP extends PKICMP_YesSign
{
	public PKICMP(int version, URI uri) throws CMPException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException
	{
		super(version, uri);
	}

	/**
	 * genm for the CA certificates (kept under caAlias), then ir for a keySize-bit key; refNum is
	 * the reference number, authCode the authorisation code.
	 */
	public void requestIR(String userAlias, String aliasPass, String caAlias, String refNum, String authCode, int keySize)
			throws CMPException
	{
		requestGetCACert(caAlias, refNum, authCode);
		// The caller's key size takes the place of the one the CA suggests.
		freeText.put("key_size", String.valueOf(keySize));
		requestIR(userAlias, aliasPass, "", caAlias, refNum, authCode, 1);
	}
}
