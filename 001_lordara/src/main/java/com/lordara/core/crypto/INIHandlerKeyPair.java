/*
 * Turns NPKI key files into PrivateKey objects and back, reads the VID random from a decrypted
 * key's attributes, and converts between PKCS#12 files and {certificate, NPKI key} pairs. Key
 * files go through the toolkit's EncryptedPrivateKeyInfo, while PKCS#12 parsing, MAC checks and
 * PBE work go through one Bouncy Castle provider instance. der() accepts input as either DER or
 * Base64 text. Decryption, parsing and I/O failures are reported as INICoreException, mostly built
 * by error() with the cause attached.
 */
package com.lordara.core.crypto;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.exception.INICoreException;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pki.util.Base64Util;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.InputDecryptorProvider;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.pkcs.PKCS12PfxPdu;
import org.bouncycastle.pkcs.PKCS12PfxPduBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.PKCS8EncryptedPrivateKeyInfo;
import org.bouncycastle.pkcs.jcajce.JcaPKCS12SafeBagBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCS12MacCalculatorBuilderProvider;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

/**
 * NPKI private keys (signPri.key: PKCS#8 EncryptedPrivateKeyInfo, seedCBCWithSHA1 or PBES2) and
 * their PKCS#12 form. The VID random R is the key's PKCS#8 attribute 1.2.410.200004.10.1.1.3 (a
 * BIT STRING); a password change re-encrypts the whole PrivateKeyInfo, so R stays.
 */
public class INIHandlerKeyPair {
	/** The PKCS#8 attribute holding the VID random R. */
	public static final String VID_RANDOM = "1.2.410.200004.10.1.1.3";
	/**
	 * Passed to the builders as an object rather than by name, so these calls do not depend on a
	 * registered provider name.
	 */
	private static final Provider BC = new BouncyCastleProvider();

	public static PrivateKey loadPrivateKey(byte[] encryptedKey, String password) throws INICoreException {
		return loadPrivateKey(encryptedKey, password.toCharArray());
	}

	/** The decrypted key; a wrong password or a damaged file gives INICoreException. */
	public static PrivateKey loadPrivateKey(byte[] encryptedKey, char[] password) throws INICoreException {
		try {
			// Every exception is wrapped the same way, so a wrong password cannot be told apart
			// from a malformed file by type.
			return new EncryptedPrivateKeyInfo(encryptedKey).decrypt(new PBEKeySpec(password));
		} catch (Exception e) {
			throw error("cannot load the private key", e);
		}
	}

	public static PrivateKey loadUserPrivateKey(byte[] userKey, String password) throws INICoreException {
		return loadUserPrivateKey(userKey, password.toCharArray());
	}

	/** The user's key file as stored: the DER, or its Base64 (PEM) text. */
	public static PrivateKey loadUserPrivateKey(byte[] userKey, char[] password) throws INICoreException {
		return loadPrivateKey(der(userKey), password);
	}

	/** The key (with its PKCS#8 attributes) encrypted under seedCBCWithSHA1 with a new salt. */
	public static byte[] getEncryptedPrivateKey(PrivateKey key, char[] password) throws INICoreException {
		try {
			// The scheme is always seedCBCWithSHA1, whatever scheme the key was first loaded from.
			return new EncryptedPrivateKeyInfo(new PrivateKeyInfo(key), new PBEKeySpec(password),
					new AlgorithmID(EncryptedPrivateKeyInfo.SEED_CBC_WITH_SHA1)).getEncoded();
		} catch (Exception e) {
			throw error("cannot encrypt the private key", e);
		}
	}

	/** The key file re-encrypted under the new password, with the same scheme and a new salt. */
	public static byte[] doPrivateKeyChangePassword(byte[] encryptedKey, char[] oldPassword, char[] newPassword)
			throws INICoreException {
		try {
			EncryptedPrivateKeyInfo old = new EncryptedPrivateKeyInfo(encryptedKey);
			// A wrong old password fails here, before anything new is built, and ends as
			// INICoreException.
			PrivateKeyInfo info = new PrivateKeyInfo(old.decryptInfo(oldPassword));
			AlgorithmID alg = old.getAlgorithmID();
			// A fresh AlgorithmID is built only for seedCBCWithSHA1, dropping the old parameters.
			// Any other scheme, such as PBES2, is passed on as the old object.
			if (EncryptedPrivateKeyInfo.SEED_CBC_WITH_SHA1.equals(alg.getAlg())) {
				alg = new AlgorithmID(EncryptedPrivateKeyInfo.SEED_CBC_WITH_SHA1);
			}
			return new EncryptedPrivateKeyInfo(info, new PBEKeySpec(newPassword), alg).getEncoded();
		} catch (Exception e) {
			throw error("cannot change the private key password", e);
		}
	}

	/** R, Base64-encoded (one line). */
	public static byte[] getVIDRandom(byte[] encryptedKey, char[] password) throws INICoreException {
		return getVIDRandom(encryptedKey, password, true);
	}

	/** R, Base64-encoded (one line) when base64 is set, else its bytes. */
	public static byte[] getVIDRandom(byte[] encryptedKey, char[] password, boolean base64) throws INICoreException {
		byte[] r = null;
		try {
			// Bouncy Castle's PrivateKeyInfo is used for its attribute set; getAttributes is null
			// when the key has none, which the loop test allows for.
			ASN1Set attrs = org.bouncycastle.asn1.pkcs.PrivateKeyInfo
					.getInstance(new EncryptedPrivateKeyInfo(encryptedKey).decryptInfo(password)).getAttributes();
			// The loop does not stop on a match, so if the attribute appears twice the last one
			// wins. An attribute with no values is skipped.
			for (int i = 0; attrs != null && i < attrs.size(); i++) {
				Attribute a = Attribute.getInstance(attrs.getObjectAt(i));
				if (VID_RANDOM.equals(a.getAttrType().getId()) && a.getAttrValues().size() > 0) {
					r = DERBitString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
				}
			}
			if (r != null && base64) {
				r = Base64Util.encode(r, false);
			}
		} catch (Exception e) {
			throw error("cannot read the VID random", e);
		}
		// This check sits outside the try, so a key without R throws this message directly rather
		// than through error().
		if (r == null) {
			throw new INICoreException("the private key holds no VID random");
		}
		return r;
	}

	/** The first {certificate DER, NPKI key} pair of the PKCS#12 file, the key under the same password. */
	public static byte[][] loadPKCS12(String path, char[] password) throws INICoreException {
		byte[] pfx;
		try {
			pfx = Files.readAllBytes(Paths.get(path));
		} catch (IOException e) {
			throw error("cannot read " + path, e);
		}
		// The file may hold DER or PEM text, because der() sorts it out first.
		List<byte[][]> pairs = readPKCS12(der(pfx), password);
		// A PFX that decrypts but yields no pair gets the same message as a structure that is not
		// a PFX.
		if (pairs.isEmpty()) {
			throw new INICoreException("PKCS12Exception");
		}
		return pairs.get(0);
	}

	/**
	 * The {certificate DER, NPKI key} pairs of a Base64 PKCS#12, each key under the same password.
	 * The message of the INICoreException names the failure: "BadPaddingException" (wrong
	 * password), "NoSuchAlgorithmException", "PKCS12Exception" (no PFX) or "ASN1Exception".
	 */
	public static Vector loadsPKCS12(String base64, char[] password) throws INICoreException {
		byte[] pfx;
		try {
			// Unlike loadPKCS12 there is no DER check: the string must be Base64.
			pfx = Base64Util.decode(base64.getBytes());
		} catch (IOException e) {
			throw error("ASN1Exception", e);
		}
		// An empty result is returned as an empty Vector; only loadPKCS12 throws on zero pairs.
		return new Vector<byte[][]>(readPKCS12(pfx, password));
	}

	private static List<byte[][]> readPKCS12(byte[] der, char[] password) throws INICoreException {
		ASN1Primitive asn1;
		PKCS12PfxPdu pfx;
		try {
			// Parsing happens in two stages: bytes that are not ASN.1 give "ASN1Exception", and
			// ASN.1 that is not a Pfx gives "PKCS12Exception".
			asn1 = ASN1Primitive.fromByteArray(der);
		} catch (IOException e) {
			throw error("ASN1Exception", e);
		}
		try {
			pfx = new PKCS12PfxPdu(Pfx.getInstance(asn1));
		} catch (RuntimeException e) {
			throw error("PKCS12Exception", e);
		}
		List<byte[][]> pairs = new ArrayList<byte[][]>();
		try {
			// The MAC is checked only when present, and a mismatch is reported as a wrong
			// password.
			if (pfx.hasMac() && !pfx.isMacValid(new JcePKCS12MacCalculatorBuilderProvider().setProvider(BC), password)) {
				throw new INICoreException("BadPaddingException");
			}
			InputDecryptorProvider dec = new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(BC).build(password);
			List<PKCS12SafeBag> certs = new ArrayList<PKCS12SafeBag>(), keys = new ArrayList<PKCS12SafeBag>();
			for (ContentInfo ci : pfx.getContentInfos()) {
				// Only encryptedData content infos need the decryptor; plain data ones are read as
				// they are.
				PKCS12SafeBagFactory f = PKCSObjectIdentifiers.encryptedData.equals(ci.getContentType())
						? new PKCS12SafeBagFactory(ci, dec) : new PKCS12SafeBagFactory(ci);
				for (PKCS12SafeBag bag : f.getSafeBags()) {
					(bag.getBagValue() instanceof X509CertificateHolder ? certs : keys).add(bag);
				}
			}
			for (PKCS12SafeBag key : keys) {
				// Shrouded key bags are decrypted with the same password, while plain key bags are
				// used directly. Anything that is not a certificate was put in keys.
				org.bouncycastle.asn1.pkcs.PrivateKeyInfo info = key.getBagValue() instanceof PKCS8EncryptedPrivateKeyInfo
						? ((PKCS8EncryptedPrivateKeyInfo) key.getBagValue()).decryptPrivateKeyInfo(dec)
						: (org.bouncycastle.asn1.pkcs.PrivateKeyInfo) key.getBagValue();
				for (PKCS12SafeBag cert : certs) {
					// A lone certificate pairs with every key. Otherwise keys and certificates
					// match on localKeyId, and two bags that both lack it also match, since
					// Arrays.equals treats two nulls as equal.
					if (certs.size() == 1 || Arrays.equals(localKeyId(key), localKeyId(cert))) {
						pairs.add(new byte[][] { ((X509CertificateHolder) cert.getBagValue()).getEncoded(),
								new EncryptedPrivateKeyInfo(new PrivateKeyInfo(info.getEncoded()), new PBEKeySpec(password),
										new AlgorithmID(EncryptedPrivateKeyInfo.SEED_CBC_WITH_SHA1)).getEncoded() });
						// Each key takes at most one certificate, and a key with no match is left
						// out of the result.
						break;
					}
				}
			}
		} catch (INICoreException e) {
			throw e;
		} catch (NoSuchAlgorithmException e) {
			throw error("NoSuchAlgorithmException", e);
		} catch (Exception e) {
			throw error("BadPaddingException", e);
		}
		return pairs;
	}

	/**
	 * This returns the octets of the first localKeyId attribute's first value, or null when the
	 * bag has none.
	 */
	private static byte[] localKeyId(PKCS12SafeBag bag) {
		if (bag.getAttributes() == null) {
			return null;
		}
		for (Attribute a : bag.getAttributes()) {
			if (PKCSObjectIdentifiers.pkcs_9_at_localKeyId.equals(a.getAttrType())) {
				return DEROctetString.getInstance(a.getAttrValues().getObjectAt(0)).getOctets();
			}
		}
		return null;
	}

	/** A PKCS#12 of the key and its certificate chain (chain[0] is the key's certificate). */
	public static byte[] savePKCS12(Certificate[] chain, PrivateKey key, char[] password) throws INICoreException {
		// Every chain element must be an X509Certificate. Any other type throws ClassCastException
		// here, outside the try.
		X509Certificate[] certs = new X509Certificate[chain.length];
		for (int i = 0; i < chain.length; i++) {
			certs[i] = (X509Certificate) chain[i];
		}
		// The one key pairs with chain[0]; the rest of the chain goes in without keys.
		return savePKCS12(certs, new PrivateKey[] { key }, password);
	}

	/** A PKCS#12 of the keys, keys[i] with certs[i]; certificates past the keys go in alone. */
	public static byte[] savePKCS12(X509Certificate[] certs, PrivateKey[] keys, char[] password)
			throws INICoreException {
		try {
			// A single encryptor shrouds every key bag and the certificate safe, under the same
			// password.
			OutputEncryptor enc = new JcePKCSPBEOutputEncryptorBuilder(
					PKCSObjectIdentifiers.pbeWithSHAAnd3_KeyTripleDES_CBC).setProvider(BC).build(password);
			List<PKCS12SafeBag> certBags = new ArrayList<PKCS12SafeBag>();
			PKCS12PfxPduBuilder pfx = new PKCS12PfxPduBuilder();
			for (int i = 0; i < certs.length; i++) {
				PKCS12SafeBagBuilder cb = new JcaPKCS12SafeBagBuilder(certs[i]);
				if (i < keys.length) {
					// The localKeyId is the SHA-1 of the certificate's encoded public key. The
					// same value goes on both bags so readers, such as readPKCS12, can pair them.
					ASN1Encodable id = new DEROctetString(new INIMessageDigest().doDigest(certs[i].getPublicKey().getEncoded(), "SHA1"));
					cb.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id);
					// Each key becomes its own data content info. Keys beyond certs.length are
					// never written, because the loop runs over certs.
					pfx.addData(new JcaPKCS12SafeBagBuilder(keys[i], enc)
							.addBagAttribute(PKCSObjectIdentifiers.pkcs_9_at_localKeyId, id).build());
				}
				certBags.add(cb.build());
			}
			// All certificate bags go into one encrypted content info, placed after the key
			// content infos.
			pfx.addEncryptedData(enc, certBags.toArray(new PKCS12SafeBag[0]));
			return pfx.build(new JcePKCS12MacCalculatorBuilder().setProvider(BC), password).getEncoded(ASN1Encoding.DER);
		} catch (Exception e) {
			throw error("cannot write the PKCS#12", e);
		}
	}

	/** DER as it stands; anything else is taken for Base64 (PEM) text. */
	private static byte[] der(byte[] data) throws INICoreException {
		// A leading 0x30 (the SEQUENCE tag) means DER. An empty array goes to the Base64 path.
		if (data.length > 0 && data[0] == 0x30) {
			return data;
		}
		try {
			// This strips PEM armour lines such as "-----BEGIN ...-----" before decoding.
			String s = new String(data, "US-ASCII").replaceAll("-----[^-]*-----", "");
			return Base64Util.decode(s.getBytes("US-ASCII"));
		} catch (IOException e) {
			throw error("ASN1Exception", e);
		}
	}

	/**
	 * The message stays short for callers that match on it, while initCause keeps the original
	 * exception for stack traces.
	 */
	private static INICoreException error(String message, Exception cause) {
		INICoreException e = new INICoreException(message);
		e.initCause(cause);
		return e;
	}
}
