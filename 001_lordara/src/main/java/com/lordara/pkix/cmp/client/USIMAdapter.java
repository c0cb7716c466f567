package com.lordara.pkix.cmp.client;

import java.security.cert.Certificate;

/**
 * A USIM holding the user's keys: it makes and certifies a new pair as a PKICMPAdapter, keeps the
 * certificate issued for it, and signs with the key of its selected certificate.
 */
public interface USIMAdapter extends PKICMPAdapter
{
	/** The certificate of the key in use, or null. */
	Certificate getSelectedUserCertificate();

	/** The certificate issued for the new pair, which becomes the key in use. */
	void setBufferUserCertificate(Certificate cert);

	/** Signs with the key of the selected certificate, algorithm a JCA name such as SHA256withRSA. */
	byte[] signWithUserKey(byte[] data, String algorithm) throws Exception;
}
