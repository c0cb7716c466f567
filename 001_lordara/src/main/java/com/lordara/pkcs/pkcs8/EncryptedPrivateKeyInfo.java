/*
 * Reads, writes, encrypts and decrypts PKCS#8 EncryptedPrivateKeyInfo, holding only the algorithm
 * identifier (OID plus DER parameters) and the ciphertext. The seedCBCWithSHA1 scheme is computed
 * locally with the toolkit's SHA-1 and SEED routines. Other schemes go through BouncyCastle's
 * PKCS#8 builder and decryptor; this object is re-encoded by getEncoded for decryption and re-read
 * by set after encryption. decryptInfo maps library failures onto the toolkit's exception types,
 * and decrypt turns the recovered PrivateKeyInfo into a key object.
 */
package com.lordara.pkcs.pkcs8;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISecureRandom;
import com.lordara.cryptox.BadPaddingException;
import com.lordara.cryptox.IllegalBlockSizeException;
import com.lordara.cryptox.NoSuchPaddingException;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PBEParameter;
import org.bouncycastle.asn1.pkcs.PBES2Parameters;
import org.bouncycastle.asn1.pkcs.PBKDF2Params;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfoBuilder;
import org.bouncycastle.pkcs.PKCSException;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.PBEKeySpec;

/**
 * PKCS#8 EncryptedPrivateKeyInfo: the NPKI key file. seedCBCWithSHA1 (1.2.410.200004.1.15) is done
 * here; PBES2 and the PKCS#12 PBEs are handed to BouncyCastle.
 */
public class EncryptedPrivateKeyInfo implements ASN1Type {
	/** seedCBCWithSHA1 (KISA): PKCS#5 PBES1 with SHA-1 and SEED-CBC. */
	public static final String SEED_CBC_WITH_SHA1 = "1.2.410.200004.1.15";
	/**
	 * Passed to each BouncyCastle builder through setProvider rather than looked up by name.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	/**
	 * Parameters are held as DER bytes, or null when the identifier has none.
	 */
	private AlgorithmID algorithmID;
	private byte[] encryptedData;

	public EncryptedPrivateKeyInfo() {
	}

	public EncryptedPrivateKeyInfo(byte[] der) throws ASN1Exception {
		set(der);
	}

	/**
	 * Encrypts info under the password. An algorithm without parameters gets a new salt (8 bytes,
	 * 2048 iterations for seedCBCWithSHA1); PBES2 keeps the cipher, PRF and iteration count of its
	 * parameters with a new salt and IV.
	 */
	public EncryptedPrivateKeyInfo(PrivateKeyInfo info, PBEKeySpec spec, AlgorithmID alg)
			throws GeneralSecurityException, ASN1Exception {
		byte[] plain = info.getEncoded();
		if (SEED_CBC_WITH_SHA1.equals(alg.getAlg())) {
			algorithmID = (AlgorithmID) alg.clone();
			// When parameters are present, their salt and iteration count are used as given, not
			// replaced.
			if (alg.getParameter() == null) {
				byte[] salt = new INISecureRandom().doSecureRandom(8);
				// The salt is 8 bytes because seedCBCWithSHA1 rejects any other length.
				algorithmID.setParameter(der(new PBEParameter(salt, 2048)));
			}
			PBEParameter p = PBEParameter.getInstance(algorithmID.getParameter());
			encryptedData = seedCBCWithSHA1(Cipher.ENCRYPT_MODE, spec.getPassword(), p.getSalt(),
					p.getIterationCount().intValue(), plain);
			return;
		}
		JcePKCSPBEOutputEncryptorBuilder builder;
		if (PKCSObjectIdentifiers.id_PBES2.getId().equals(alg.getAlg())) {
			if (alg.getParameter() == null) {
				throw new InvalidAlgorithmParameterException("PBES2 without parameters");
			}
			PBES2Parameters p = PBES2Parameters.getInstance(alg.getParameter());
			PBKDF2Params kdf = PBKDF2Params.getInstance(p.getKeyDerivationFunc().getParameters());
			// Only the scheme OID, PRF and iteration count are taken from the given parameters;
			// the builder picks a fresh salt and IV.
			builder = new JcePKCSPBEOutputEncryptorBuilder(p.getEncryptionScheme().getAlgorithm())
					.setPRF(kdf.getPrf()).setIterationCount(kdf.getIterationCount().intValue());
		} else {
			// Any other OID is handed to BouncyCastle as a password-based scheme; one it cannot
			// use fails inside the try below.
			builder = new JcePKCSPBEOutputEncryptorBuilder(new ASN1ObjectIdentifier(alg.getAlg()));
		}
		try {
			OutputEncryptor enc = builder.setProvider(BC).build(spec.getPassword());
			set(new PKCS8EncryptedPrivateKeyInfoBuilder(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(plain))
					.build(enc).getEncoded());
		} catch (Exception e) {
			// Every BouncyCastle failure here, whatever its cause, is reported as
			// NoSuchAlgorithmException.
			throw new NoSuchAlgorithmException("cannot encrypt under " + alg.getAlg() + ": " + e.getMessage());
		}
	}

	private void set(byte[] der) throws ASN1Exception {
		try {
			org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo e = org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo
					.getInstance(ASN1Primitive.fromByteArray(der));
			AlgorithmIdentifier a = e.getEncryptionAlgorithm();
			algorithmID = new AlgorithmID(a.getAlgorithm().getId(),
					a.getParameters() == null ? null : der(a.getParameters().toASN1Primitive()));
			encryptedData = e.getEncryptedData();
		} catch (IOException | RuntimeException e) {
			throw new ASN1Exception("bad EncryptedPrivateKeyInfo: " + e.getMessage());
		}
	}

	private static byte[] der(org.bouncycastle.asn1.ASN1Object o) {
		try {
			return o.getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			// Made unchecked so der can be used inside expressions; decryptInfo treats this
			// exception as bad padding.
			throw new IllegalArgumentException(e.getMessage());
		}
	}

	/**
	 * The key, in the toolkit's RSAPrivateCrtKeyImpl for RSA (its encoding keeps the PKCS#8
	 * attributes). A wrong password gives BadPaddingException.
	 */
	public PrivateKey decrypt(PBEKeySpec spec) throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidKeyException, InvalidAlgorithmParameterException, InvalidKeySpecException,
			NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException {
		byte[] pkcs8 = decryptInfo(spec.getPassword());
		org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(pkcs8);
		if (PKCSObjectIdentifiers.rsaEncryption.equals(info.getPrivateKeyAlgorithm().getAlgorithm())) {
			// RSA keys are built from the whole PKCS#8 encoding; other algorithms go through the
			// key factory the spec provides.
			return new RSAPrivateCrtKeyImpl(pkcs8);
		}
		EnhancedPKCS8EncodedKeySpec ks = new EnhancedPKCS8EncodedKeySpec(pkcs8);
		return ks.getKeyFactory().generatePrivate(ks);
	}

	/** The decrypted PrivateKeyInfo DER; a result that is no PrivateKeyInfo counts as bad padding. */
	public byte[] decryptInfo(char[] password) throws NoSuchAlgorithmException, NoSuchProviderException,
			InvalidAlgorithmParameterException, NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		try {
			if (SEED_CBC_WITH_SHA1.equals(algorithmID.getAlg())) {
				PBEParameter p = PBEParameter.getInstance(algorithmID.getParameter());
				byte[] plain = seedCBCWithSHA1(Cipher.DECRYPT_MODE, password, p.getSalt(),
						p.getIterationCount().intValue(), encryptedData);
				// Parsing the plaintext as a PrivateKeyInfo serves as the password check: output
				// that passes the padding check but is not a PrivateKeyInfo fails here with
				// IllegalArgumentException. Re-encoding gives canonical DER.
				return der(org.bouncycastle.asn1.pkcs.PrivateKeyInfo.getInstance(plain));
			}
			// BouncyCastle works on the full DER of this object, so changes made through the
			// setters are used.
			return new PKCS8EncryptedPrivateKeyInfo(getEncoded())
					.decryptPrivateKeyInfo(new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password))
					.getEncoded(ASN1Encoding.DER);
		} catch (javax.crypto.BadPaddingException | IllegalArgumentException | PKCSException e) {
			// BouncyCastle can wrap an unavailable algorithm in these exceptions; that case is
			// reported as such, not as a wrong password.
			if (e.getCause() instanceof NoSuchAlgorithmException) {
				throw (NoSuchAlgorithmException) e.getCause();
			}
			throw new BadPaddingException("wrong password or damaged key: " + e.getMessage());
		} catch (javax.crypto.IllegalBlockSizeException e) {
			// The javax exceptions are translated into the toolkit's types of the same name, which
			// this method declares.
			throw new IllegalBlockSizeException(e.getMessage());
		} catch (javax.crypto.NoSuchPaddingException e) {
			throw new NoSuchPaddingException(e.getMessage());
		} catch (InvalidAlgorithmParameterException | NoSuchAlgorithmException | NoSuchProviderException e) {
			throw e;
		} catch (GeneralSecurityException | IOException | ASN1Exception e) {
			throw new InvalidAlgorithmParameterException(e.getMessage());
		}
	}

	/**
	 * seedCBCWithSHA1, as license.crypto.PBEWithSHAAndSEED derives it: DK is SHA-1 iterated over the
	 * password octets (one byte per char) followed by the 8-byte salt; the SEED key is DK[0..16]
	 * and the IV the first 16 bytes of SHA-1(DK[16..20]); SEED-CBC with PKCS#5 padding.
	 */
	private static byte[] seedCBCWithSHA1(int mode, char[] password, byte[] salt, int iterations, byte[] data)
			throws GeneralSecurityException {
		if (salt.length != 8) {
			throw new InvalidAlgorithmParameterException("salt length must be 8");
		}
		// Each char is cast to a byte, keeping only its low 8 bits. Example: password "ab" with an
		// 8-byte salt gives a 10-byte input, and after the first SHA-1 pass dk is 20 bytes.
		byte[] dk = new byte[password.length + salt.length];
		for (int i = 0; i < password.length; i++) {
			dk[i] = (byte) password[i];
		}
		System.arraycopy(salt, 0, dk, password.length, salt.length);
		INIMessageDigest sha1 = new INIMessageDigest();
		for (int i = 0; i < iterations; i++) {
			dk = sha1.doDigest(dk, "SHA1");
		}
		byte[] key = Arrays.copyOf(dk, 16);
		// SHA-1 yields 20 bytes, cut to the 16-byte SEED block size for the IV.
		byte[] iv = Arrays.copyOf(sha1.doDigest(Arrays.copyOfRange(dk, 16, 20), "SHA1"), 16);
		INICipher cipher = new INICipher();
		return mode == Cipher.ENCRYPT_MODE ? cipher.Symmetric_encrypt(key, iv, "SEED/CBC/PKCS5Padding", data)
				: cipher.Symmetric_decrypt(key, iv, "SEED/CBC/PKCS5Padding", data);
	}

	public AlgorithmID getAlgorithmID() {
		return algorithmID;
	}

	public void setAlgorithmID(AlgorithmID algorithmID) {
		this.algorithmID = algorithmID;
	}

	public byte[] getEncryptedData() {
		return encryptedData;
	}

	public void setEncryptedData(byte[] encryptedData) {
		this.encryptedData = encryptedData;
	}

	public byte[] getEncoded() throws ASN1Exception {
		try {
			// Rebuilt from the current fields on each call; the stored parameter bytes are parsed
			// back to ASN.1, so they must be valid DER.
			AlgorithmIdentifier a = new AlgorithmIdentifier(new ASN1ObjectIdentifier(algorithmID.getAlg()),
					algorithmID.getParameter() == null ? null : ASN1Primitive.fromByteArray(algorithmID.getParameter()));
			return new org.bouncycastle.asn1.pkcs.EncryptedPrivateKeyInfo(a, encryptedData).getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			throw new ASN1Exception(e.getMessage());
		}
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception {
		// Writes the same bytes getEncoded returns; decode reads them back through set.
		enc.encodeAny(getEncoded());
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception {
		set(dec.decodeAny());
	}
}
