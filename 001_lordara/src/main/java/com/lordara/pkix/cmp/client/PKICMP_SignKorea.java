package com.lordara.pkix.cmp.client;

import com.lordara.pkix.cmp.client.util.URI;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateException;

/**
 * CMP client of SignKorea: the exchanges of PKICMP_YesSign, without an external key holder.
 */
public class PKICMP_SignKorea extends PKICMP_YesSign
{
	public PKICMP_SignKorea(int version, URI uri) throws CMPException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException
	{
		super(version, uri);
	}
}
