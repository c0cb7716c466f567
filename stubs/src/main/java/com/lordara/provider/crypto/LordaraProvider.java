// Stand-in for the toolkit's JCA provider "Lordara": each service is handed on to BouncyCastle or the JDK.
package com.lordara.provider.crypto;

import com.lordara.cryptox.spec.SecretKeySpec;
import com.lordara.provider.pkcs.pkcs5.PBEKey;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.Arrays;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactorySpi;
import javax.crypto.spec.PBEKeySpec;

public final class LordaraProvider extends Provider {
	private static final long serialVersionUID = 1L;
	public static final String NAME = "Lordara";

	private static final Provider BC = new BouncyCastleProvider();

	private static final String[] PBE = { "PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd128BitRC2",
			"PBEWithSHAAnd3-KeyTripleDES", "PBEWithSHAAnd2-KeyTripleDES", "PBEWithSHAAnd128BitRC4",
			"PBEWithSHAAnd40BitRC4" };

	public LordaraProvider() {
		super(NAME, "1.0", "Lordara (BouncyCastle and JDK services)");
		for (String[] md : new String[][] { { "SHA1", "SHA-1", "SHA" }, { "SHA224", "SHA-224" },
				{ "SHA256", "SHA-256" }, { "SHA384", "SHA-384" }, { "SHA512", "SHA-512" }, { "MD5" } }) {
			hand("MessageDigest", BC, md[0], md);
			String[] rsa = new String[md.length];
			for (int i = 0; i < md.length; i++) {
				rsa[i] = md[i] + "withRSA";
			}
			hand("Signature", BC, rsa[0], rsa);
			if (md[0].startsWith("SHA")) {
				hand("Signature", BC, rsa[0] + "andMGF1", rsa[0] + "andMGF1");
			}
		}
		// AES128 and AES256 are the AlgorithmID names of the AES-CBC OIDs
		hand("Cipher", BC, "AES", "AES", "AES128", "AES256");
		hand("SecretKeyFactory", BC, "AES", "AES", "AES128", "AES256");
		hand("KeyGenerator", BC, "AES", "AES");
		hand("KeyGenerator", BC, "2.16.840.1.101.3.4.1.2", "AES128");
		hand("KeyGenerator", BC, "2.16.840.1.101.3.4.1.42", "AES256");
		for (String c : new String[] { "SEED", "DESede", "RSA" }) {
			hand("Cipher", BC, c, c);
		}
		for (String c : new String[] { "SEED", "DESede" }) {
			hand("KeyGenerator", BC, c, c);
			hand("SecretKeyFactory", BC, c, c);
		}
		for (String p : PBE) {
			String[] names = p.endsWith("RC4") ? new String[] { p } : new String[] { p, p + "-CBC" };
			hand("Cipher", BC, names[names.length - 1].toUpperCase(), names);
			putService(new Service(this, "SecretKeyFactory", p, PBEKeyFactory.class.getName(),
					Arrays.asList(names).subList(1, names.length), null));
		}
		putService(new Service(this, "SecretKeyFactory", "PKCS5", PKCS5KeyFactory.class.getName(), null, null));
		hand("KeyFactory", BC, "RSA", "RSA");
		hand("KeyPairGenerator", BC, "RSA", "RSA");
		hand("KeyStore", BC, "PKCS12", "PKCS12");
		hand("SecureRandom", Security.getProvider("SUN"), "DRBG", "HASHDRBGSHA256");
		hand("SecureRandom", Security.getProvider("SUN"), "SHA1PRNG", "FIPS186-2Appendix3");
		putService(new Service(this, "CertificateFactory", "X.509", X509CertificateFactory.class.getName(), null, null));
	}

	/** Registers the provider once (Security.addProvider); later calls do nothing. */
	public static synchronized void changeMode() {
		if (Security.getProvider(NAME) == null) {
			Security.addProvider(new LordaraProvider());
		}
	}

	// names[0] is the service name, the rest its aliases; the work is done by to's service target.
	private void hand(final String type, final Provider to, final String target, String... names) {
		putService(new Service(this, type, names[0], target,
				Arrays.asList(Arrays.copyOfRange(names, 1, names.length)), null) {
			public Object newInstance(Object param) throws NoSuchAlgorithmException {
				Service s = to.getService(type, target);
				if (s == null) {
					throw new NoSuchAlgorithmException(type + "." + target);
				}
				return s.newInstance(param);
			}
		});
	}

	/** The PKCS#12 PBE names: the key keeps the password for the PBE cipher. */
	public static final class PBEKeyFactory extends SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
			if (!(spec instanceof PBEKeySpec)) {
				throw new InvalidKeySpecException("PBEKeySpec expected");
			}
			return new PBEKey("PBE", ((PBEKeySpec) spec).getPassword());
		}

		protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("not supported");
		}

		protected SecretKey engineTranslateKey(SecretKey key) {
			return key;
		}
	}

	/** "PKCS5": the password's octets are the key, cut to a 16-byte SEED key. */
	public static final class PKCS5KeyFactory extends SecretKeyFactorySpi {
		protected SecretKey engineGenerateSecret(KeySpec spec) throws InvalidKeySpecException {
			if (!(spec instanceof PBEKeySpec)) {
				throw new InvalidKeySpecException("PBEKeySpec expected");
			}
			byte[] pw = new String(((PBEKeySpec) spec).getPassword()).getBytes(StandardCharsets.UTF_8);
			if (pw.length < 16) {
				throw new InvalidKeySpecException("password shorter than a SEED key");
			}
			return new SecretKeySpec(Arrays.copyOf(pw, 16), "SEED");
		}

		protected KeySpec engineGetKeySpec(SecretKey key, Class keySpec) throws InvalidKeySpecException {
			throw new InvalidKeySpecException("not supported");
		}

		protected SecretKey engineTranslateKey(SecretKey key) {
			return key;
		}
	}
}
