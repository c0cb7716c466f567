// Stand-in for the toolkit's com.lordara.provider.crypto.spec.PKCS1EncodedPrivateKeySpec: a PKCS#1 RSA key, wrapped into PKCS#8 with BouncyCastle.
package com.lordara.provider.crypto.spec;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

import java.io.IOException;
import java.security.spec.PKCS8EncodedKeySpec;

public class PKCS1EncodedPrivateKeySpec extends PKCS8EncodedKeySpec {
	public PKCS1EncodedPrivateKeySpec(byte[] pkcs1) {
		super(toPKCS8(pkcs1));
	}

	private static byte[] toPKCS8(byte[] pkcs1) {
		try {
			return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					RSAPrivateKey.getInstance(pkcs1)).getEncoded();
		} catch (IOException | RuntimeException e) {
			throw new IllegalArgumentException("not a PKCS#1 RSA private key: " + e.getMessage());
		}
	}
}
