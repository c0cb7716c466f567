package com.lordara.pkcs.pkcs8.spec;

import com.lordara.asn1.useful.AlgorithmID;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;

import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.spec.PKCS8EncodedKeySpec;

/** A PKCS#8 key spec that knows the KeyFactory for its algorithm. */
public class EnhancedPKCS8EncodedKeySpec extends PKCS8EncodedKeySpec {
	public EnhancedPKCS8EncodedKeySpec(byte[] pkcs8) {
		super(pkcs8);
	}

	/** The factory named by the PKCS#8 algorithm OID ("RSA", "EC", "DSA"). */
	public KeyFactory getKeyFactory() throws NoSuchAlgorithmException {
		String oid;
		try {
			oid = PrivateKeyInfo.getInstance(getEncoded()).getPrivateKeyAlgorithm().getAlgorithm().getId();
		} catch (RuntimeException e) {
			throw new NoSuchAlgorithmException("not a PKCS#8 key: " + e.getMessage());
		}
		return KeyFactory.getInstance(new AlgorithmID(oid).getAlgName());
	}
}
