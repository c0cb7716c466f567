/*
 * Reads and writes PKCS#12 (PFX) containers that hold private keys, certificates and CRLs, keeping
 * them in two alias-keyed tables. load decodes a PFX, checks its MAC, decrypts any encrypted
 * SafeContents and key bags, and then pairs each key with the certificate that carries the same
 * localKeyId. store runs the other way: it encrypts every key in keyPairs under a fresh salt, tags
 * each key and its certificate with one shared localKeyId, and adds a MAC over both SafeContents.
 * Both methods turn any failure into an IOException and clear the password specs they create.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.Attributes;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkcs.pkcs8.spec.EnhancedPKCS8EncodedKeySpec;
import com.lordara.pki.INISAFEPKI;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.spec.PBEKeySpec16;
import com.lordara.provider.pkcs.pkcs5.PBEKey;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.X509CertImpl;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CRL;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class PKCS12 {

	/**
	 * Maps each alias to a Certificate that has no paired key; after load it keeps only the
	 * certificates whose alias matched no private key.
	 */
	public Hashtable certificates = new Hashtable();
	/**
	 * Maps each alias to a CertificateAndPrivateKey; store writes one encrypted key bag and one
	 * certificate bag for each entry.
	 */
	public Hashtable keyPairs = new Hashtable();
	/**
	 * When this is non-null, load writes each CRL bag's encoding to this one file. If there are
	 * several CRLs, each write reopens and overwrites the file, so only the last one stays.
	 */
	public String crlPath = null;
	/**
	 * Shared by addCertificate and load, so generated "special" aliases never repeat within one
	 * instance.
	 */
	public int aliasCounter = 0;

	public PKCS12() {
		this((String) null);
	}

	public PKCS12(String crlPath) {
		// store CRL to crlPath, if this value is null, ignore the CRL
		this.crlPath = crlPath;
	}

	/**
	 * Hashtable.put replaces any pair already stored under the same alias.
	 */
	public void addKeyPair(String alias, PrivateKey hmm, Certificate cert) {
		keyPairs.put(alias, new CertificateAndPrivateKey(cert, hmm));
	}

	public void addCertificate(Certificate cert) {
		// Example: with the counter at 0, two calls store "special0" and "special1" and leave the
		// counter at 2, so a later load hands out "special2" next.
		certificates.put("special" + Integer.toString(aliasCounter++), cert);
	}

	public PrivateKey getPrivateKey(String alias) {
		return null;
	}

	public Certificate getCertificate(String alias) {
		return null;
	}

	public Enumeration getKeyPairs() {
		return keyPairs.elements();
	}

	public Enumeration getCertificates() {
		return certificates.elements();
	}

	/**
	 * Adds the decoded entries to the existing tables instead of replacing them. It returns the
	 * MAC check result but goes on decoding even when that result is false.
	 */
	public boolean load(char[] password, InputStream stream) throws IOException {
		PBEKeySpec16 pbeKeySpec16 = null;
		try {
			PFX pfx = new PFX();
			pfx.decode(new BERDecoder(stream));
			boolean res = pfx.verify(password);

			Enumeration e = pfx.elements();
			SafeContents safeContents;
			Enumeration safeBag;
			Hashtable ht = new Hashtable();

			while (e.hasMoreElements()) {
				safeContents = (SafeContents) e.nextElement();
				// Encrypted SafeContents must be decrypted before elements() is called, or their
				// bags are not readable.
				if (safeContents.getMode() == SafeContents.ENCRYPTED) {
					// 암호화 되어있는 데이터는 풀어야한다
					safeContents.decrypt(password);
				}
				safeBag = safeContents.elements();

				while (safeBag.hasMoreElements()) {
					SafeBag sb = (SafeBag) safeBag.nextElement();
					Object value = sb.getBagValue();
					if ((value instanceof X509Certificate) || (value instanceof X509CertImpl)) {
						Attributes attributes = sb.getBagAttr();
						String alias = "";
						Attribute attribute;
						String str;
						byte[] tmp;
						// The alias is the hex dump of the DER OCTET STRING inside localKeyId, so
						// the matching key bag, decoded the same way, produces the identical
						// string.
						if ((attribute = findLocalKeyId(attributes)) != null) {
							tmp = attribute.attributeAt(0);
							str = Hex.dumpHex(new BERDecoder(new ByteArrayInputStream(tmp)).decodeOctetString());
							alias = str;
						}
						else {
							// A certificate without localKeyId can never pair with a key, so it
							// gets a unique generated alias.
							alias = "special" + Integer.toString(aliasCounter++);
						}
						X509Certificate xc = (X509Certificate) value;
						certificates.put(alias, xc);
					}
					else if (value instanceof PrivateKeyInfo) {
						Attributes attributes = sb.getBagAttr();
						String alias = "";
						Attribute attribute;
						String str;
						byte[] tmp;
						if ((attribute = findLocalKeyId(attributes)) != null) {
							tmp = attribute.attributeAt(0);
							str = Hex.dumpHex(new BERDecoder(new ByteArrayInputStream(tmp)).decodeOctetString());
							alias = str;
						}
						PrivateKeyInfo pki = (PrivateKeyInfo) value;
						EnhancedPKCS8EncodedKeySpec pkcs8 = new EnhancedPKCS8EncodedKeySpec(pki.getEncoded());
						// Every key without localKeyId is stored under "", so each one replaces
						// the one before it.
						ht.put(alias, pkcs8.getKeyFactory().generatePrivate(pkcs8));
					}
					else if (value instanceof EncryptedPrivateKeyInfo) {
						Attributes attributes = sb.getBagAttr();
						String alias = "";
						Attribute attribute;
						String str;
						byte[] tmp;
						if ((attribute = findLocalKeyId(attributes)) != null) {
							tmp = attribute.attributeAt(0);
							str = Hex.dumpHex(new BERDecoder(new ByteArrayInputStream(tmp)).decodeOctetString());
							alias = str;
						}

						EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = (EncryptedPrivateKeyInfo) value;
						AlgorithmID algorithmID = encryptedPrivateKeyInfo.getAlgorithmID();
						String algName = algorithmID.getAlgName();
						byte[] encodedParams = algorithmID.getParameter();

						// The parameters are a SEQUENCE of an OCTET STRING salt and an INTEGER
						// iteration count, the same shape that store encodes.
						DERDecoder derDecoder = new DERDecoder(encodedParams);
						int len = derDecoder.decodeSequence();
						byte[] salt = derDecoder.decodeOctetString();
						int iterationCount = derDecoder.decodeIntegerAsInt();
						derDecoder.endOf(len);
						pbeKeySpec16 = new PBEKeySpec16(password);
						SecretKeyFactory factory = SecretKeyFactory.getInstance(algName);
						SecretKey sk = factory.generateSecret(pbeKeySpec16);
						PBEParameterSpec pbeParamSpec = new PBEParameterSpec(salt, iterationCount);
						Cipher cipher = Cipher.getInstance(algName);
						// mode 2: decrypt
						cipher.init(2, sk, pbeParamSpec);

						// The decrypted bytes are a PKCS#8 encoding, and the key factory chosen
						// from that encoding rebuilds the PrivateKey.
						byte[] result = cipher.doFinal(encryptedPrivateKeyInfo.getEncryptedData());
						((PBEKey) sk).zeroize();
						EnhancedPKCS8EncodedKeySpec pkcs8 = new EnhancedPKCS8EncodedKeySpec(result);

						ht.put(alias, pkcs8.getKeyFactory().generatePrivate(pkcs8));
					}
					else if (value instanceof CRL) {
						// With no crlPath the CRL bag is skipped, and continue moves on to the
						// next bag.
						if (crlPath == null) // ignore
							continue;
						// write crl to user system
						X509CRLImpl crl = (X509CRLImpl) value;
						FileOutputStream fileOutputStream = new FileOutputStream(crlPath);
						fileOutputStream.write(crl.getEncoded());
						fileOutputStream.close();
						crl.getEncoded();
					}
					else {
						// Bags of any other type are dropped, and they are reported only when
						// printing is enabled.
						if (INISAFEPKI.getInstance().isPrint) {
							System.out.println("Unknown: " + sb.getBagId());
						}
					}
				}
			}

			// matching
			String tmp;
			// Pairing moves each matched certificate from certificates into keyPairs. Keys that
			// match nothing are left in ht and discarded.
			Enumeration ee = ht.keys();
			while (ee.hasMoreElements()) {
				tmp = (String) ee.nextElement();
				// Keys under "" had no localKeyId, so they are never paired.
				if (!tmp.equals("")) {
					if (certificates.get(tmp) != null) {
						Certificate cert = (Certificate) certificates.remove(tmp);
						PrivateKey pk = (PrivateKey) ht.remove(tmp);
						CertificateAndPrivateKey cpk = new CertificateAndPrivateKey(cert, pk);
						keyPairs.put(tmp, cpk);
					}
				}
			}
			return res;
		}
		catch (Exception e) {
			e.printStackTrace();
			// The whole cause is kept only as its toString text, with the stack trace printed
			// first.
			throw new IOException(e.toString());
		}
		finally {
			// Clears the password copy held by the most recently created spec, whether load
			// succeeded or not.
			if (pbeKeySpec16 != null)
				pbeKeySpec16.clearPassword();
		}

	}

	// Encrypts each private key and writes the keys and certificates as a PFX (PKCS#12) structure.
	public void store(char[] password, OutputStream stream) throws IOException {
		PBEKeySpec pbeKeySpec = null;
		PBEKeySpec16 pbeKeySpec16 = null;
		try {
			SafeContents safeContentsPrivateKey = new SafeContents();
			// SafeContents encrypted data를 위한 변수
			SafeContents safeContentsCertificate = new SafeContents();
			// Cleared in finally together with pbeKeySpec16.
			pbeKeySpec = new PBEKeySpec(password);
			Enumeration enumeration = keyPairs.keys();
			while (enumeration.hasMoreElements()) {
				String alias = (String) enumeration.nextElement();

				CertificateAndPrivateKey cpk = (CertificateAndPrivateKey) keyPairs.get(alias);
				PrivateKey privateKey = cpk.getPrivateKey();

				SecureRandom random;
				// Each key gets its own 20-byte salt from the provider's SHA-256 hash DRBG.
				random = SecureRandom.getInstance("HASHDRBGSHA256", LordaraProvider.NAME);
				byte[] salt = new byte[20];
				random.nextBytes(salt);

				int iterationCount = 2048;

				// Encodes the salt and 2048 iterations as SEQUENCE {OCTET STRING, INTEGER}, which
				// load parses back with DERDecoder.
				DEREncoder derEncoder = new DEREncoder();
				int len2 = derEncoder.encodeSequence();
				derEncoder.encodeOctetString(salt);
				derEncoder.encodeInteger(iterationCount);
				derEncoder.endOf(len2);

				String algName = "PBEWithSHAAnd3-KeyTripleDES-CBC";

				byte[] pkcs8EncodedKey = privateKey.getEncoded();

				// A new spec is built for each key, and finally clears the last one.
				pbeKeySpec16 = new PBEKeySpec16(password);

				SecretKeyFactory factory = SecretKeyFactory.getInstance(algName);
				SecretKey sk = factory.generateSecret(pbeKeySpec16);

				AlgorithmID algorithmID = new AlgorithmID(algName, derEncoder.toByteArray());
				PBEParameterSpec pbeParameterSpec = new PBEParameterSpec(salt, iterationCount);
				Cipher cipher = Cipher.getInstance(algName);
				// mode 1: encrypt
				cipher.init(1, sk, pbeParameterSpec);
				byte[] cipherData = cipher.doFinal(pkcs8EncodedKey);
				((PBEKey) sk).zeroize();
				EncryptedPrivateKeyInfo encryptedPrivateKeyInfo = new EncryptedPrivateKeyInfo();

				encryptedPrivateKeyInfo.setEncryptedData(cipherData);
				encryptedPrivateKeyInfo.setAlgorithmID(algorithmID);

				// localKeyId attribute 생성 (encrypted private key)
				DEREncoder derEncoder2 = new DEREncoder();
				// The localKeyId holds the alias bytes in the default charset. On reload, load
				// turns them into a hex dump, so the alias read back is not the original alias
				// string.
				derEncoder2.encodeOctetString(alias.getBytes());

				Attribute ad1 = new Attribute("localKeyId");
				ad1.add(derEncoder2.toByteArray());
				Attributes attributes = new Attributes();
				attributes.add(ad1);

				// The same attributes object is then given to the certificate bag, so the key and
				// its certificate share one localKeyId and load can pair them again.
				safeContentsPrivateKey.addEncryptedPrivateKey(encryptedPrivateKeyInfo, attributes);
				// localKeyId attribute 생성 (certificate)
				safeContentsCertificate.addCertificate(cpk.getCertificate(), attributes);
			}
			Enumeration certEnumeration = certificates.elements();
			while (certEnumeration.hasMoreElements()) {
				// Unpaired certificates carry no attributes, so a later load gives them generated
				// "special" aliases.
				safeContentsCertificate.addCertificate((Certificate) certEnumeration.nextElement(), null);
			}
			// Only the certificate SafeContents gets an algorithm here, because the keys were
			// already encrypted one by one above.
			safeContentsCertificate.setAlgorithm("PBEWithSHAAnd40BitRC2");

			PFX pfx = new PFX();

			pfx.addSafeContents(safeContentsPrivateKey);

			pfx.addSafeContents(safeContentsCertificate);
			// The MAC uses SHA1 with 2048 iterations and a fresh 20-byte salt. mac is called only
			// after both SafeContents are added and these parameters are set.
			pfx.setMacParameter("SHA1", 2048, generateRandomBytes(20));
			pfx.mac(password);

			DEREncoder encoder = new DEREncoder();
			// The whole PFX is DER-encoded in memory and then written to the stream in one call.
			pfx.encode(encoder);
			stream.write(encoder.toByteArray());

		}
		catch (Exception e) {
			e.printStackTrace();
			throw new IOException(e.toString());
		}
		finally {
			if (pbeKeySpec != null)
				pbeKeySpec.clearPassword();

			if (pbeKeySpec16 != null)
				pbeKeySpec16.clearPassword();
		}
	}

	/**
	 * Returns the first attribute named "localKeyId". It returns null when attributes is null or
	 * when no attribute has that name.
	 */
	private static Attribute findLocalKeyId(Attributes attributes) {
		if (attributes == null)
			return null;
		Enumeration enumeration = attributes.elements();
		while (enumeration.hasMoreElements()) {
			Attribute attribute = (Attribute) enumeration.nextElement();
			if (attribute.getAttrName().equals("localKeyId"))
				return attribute;
		}
		return null;
	}

	/**
	 * Fills a new array of the given size from the provider's SHA-256 hash DRBG. store uses it for
	 * the 20-byte MAC salt.
	 */
	public final byte[] generateRandomBytes(int size) throws NoSuchAlgorithmException, NoSuchProviderException {
		byte[] salt = new byte[size];
		SecureRandom random;
		random = SecureRandom.getInstance("HASHDRBGSHA256", LordaraProvider.NAME);
		random.nextBytes(salt);
		return salt;
	}
}
