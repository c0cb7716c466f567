package com.lordara.core.crypto;

import com.lordara.provider.crypto.LordaraProvider;

/**
 * Base of the certificate verification classes (x509CertificateInfo). Loading it registers the
 * "Lordara" provider, which their static methods name.
 */
public class CryptoVerification {
	static {
		LordaraProvider.changeMode();
	}
}
