package com.lordara.pkix.cmp.client;

import com.lordara.pkix.cmp.client.util.URI;

import java.io.IOException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * CMP client of SignGate: each request asks for two certificates, the signing one and the key
 * management (KM) one, which comes back encrypted to the new KM key. A reissue is a key recovery
 * request (krr, answered by krp).
 */
public class PKICMP_SignGate extends PKICMP_YesSign
{
	public PKICMP_SignGate(int version, URI uri) throws CMPException, KeyStoreException, NoSuchProviderException,
			NoSuchAlgorithmException, CertificateException, IOException
	{
		super(version, uri);
	}

	/** As PKICMP_YesSign, with the KM certificate and key under alias + ENC_CERT_SURFIX. */
	public void initKeyStore(String caAlias, String caCertPath, String caEncCertPath, X509Certificate userCert,
			PrivateKey userKey, X509Certificate kmCert, PrivateKey kmKey, char[] password, String alias, String aliasPass)
			throws Exception
	{
		initKeyStore(caAlias, caCertPath, caEncCertPath, userCert, userKey, password, alias, aliasPass);
		keyStore.setKeyEntry(alias + ENC_CERT_SURFIX, kmKey, aliasPass.toCharArray(), new Certificate[] { kmCert });
	}

	public void requestKRR(String userAlias, String oldPasswd, String idn, String caAlias, String oriId, String refNum,
			int requestNum) throws CMPException
	{
		requestCertificate(userAlias, oldPasswd, idn, caAlias, oriId, refNum, requestNum, null, 9);
	}

	public byte[] getUserEncCert(String userAlias) throws CMPException
	{
		return getUserCert(userAlias + ENC_CERT_SURFIX);
	}

	public byte[] getEncUserEncPrivateKey(String userAlias, String aliasPass, char[] password) throws CMPException
	{
		return getEncUserPrivateKey(userAlias + ENC_CERT_SURFIX, aliasPass, password);
	}
}
