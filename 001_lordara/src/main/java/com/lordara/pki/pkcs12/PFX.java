/*
 * Reads and writes a PKCS#12 PFX through BouncyCastle. decode splits the AuthenticatedSafe octets
 * into SafeContents objects and keeps the MacData for verify. mac(password) goes the other way: it
 * turns each SafeContents into a ContentInfo, wraps them all as a data AuthenticatedSafe, then
 * computes a fresh MacData from the current MAC settings. encode writes authSafe and macData, so
 * decode or mac(password) must run first. verify and mac(password) both MAC exactly the octets
 * that content() returns.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.AlgorithmID;

import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.pkcs.AuthenticatedSafe;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.MacData;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.Pfx;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.crypto.ExtendedDigest;
import org.bouncycastle.crypto.PBEParametersGenerator;
import org.bouncycastle.crypto.generators.PKCS12ParametersGenerator;
import org.bouncycastle.crypto.macs.HMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.operator.bc.BcDefaultDigestProvider;

/**
 * A PKCS#12 PFX: the SafeContents of its AuthenticatedSafe and the password MAC over them.
 */
public class PFX {
	/**
	 * SafeContents in AuthenticatedSafe order; decode replaces the whole vector.
	 */
	public Vector safeContents = new Vector();
	public ContentInfo authSafe = null;
	public MacData macData = null;
	/**
	 * The MAC settings used by mac(password), changed together by setMacParameter.
	 */
	public String macAlgorithm = "SHA1";
	public int macIterations = 2048;
	public byte[] macSalt = null;

	public PFX() {
	}

	public void decode(ASN1Decoder decoder) throws ASN1Exception {
		try {
			Pfx pfx = Pfx.getInstance(decoder.decodeAny());
			authSafe = pfx.getAuthSafe();
			macData = pfx.getMacData();
			// Only an authSafe of the data type, whose content is an OCTET STRING, gets through;
			// any other content fails here and surfaces as ASN1Exception.
			ContentInfo[] infos = AuthenticatedSafe.getInstance(
					ASN1OctetString.getInstance(authSafe.getContent()).getOctets()).getContentInfo();
			safeContents = new Vector();
			for (int i = 0; i < infos.length; i++) {
				// Encrypted SafeContents stay undecrypted until their decrypt is called.
				safeContents.addElement(new SafeContents(infos[i]));
			}
		} catch (Exception e) {
			throw new ASN1Exception("bad PFX: " + e);
		}
	}

	/** true when the PFX has a MAC and the password gives it */
	public boolean verify(char[] password) {
		if (macData == null) {
			// Without a MAC there is nothing to check against, so the answer is false.
			return false;
		}
		try {
			// The MAC is recomputed with the algorithm, salt and iteration count stored in the
			// file, not with the fields above.
			byte[] mac = mac(macData.getMac().getAlgorithmId(), password, macData.getSalt(),
					macData.getIterationCount().intValue(), content());
			return Arrays.equals(mac, macData.getMac().getDigest());
		} catch (Exception e) {
			// Any failure, such as an unknown digest, counts as a mismatch.
			return false;
		}
	}

	public Enumeration elements() {
		return safeContents.elements();
	}

	public void addSafeContents(SafeContents contents) {
		safeContents.addElement(contents);
	}

	/** the MAC digest name (e.g. "SHA1"), iteration count and salt */
	public void setMacParameter(String algorithm, int iterations, byte[] salt) {
		this.macAlgorithm = algorithm;
		this.macIterations = iterations;
		this.macSalt = salt;
	}

	/** builds the AuthenticatedSafe (encrypting SafeContents that ask for it) and its MAC */
	public void mac(char[] password) throws Exception {
		// The password is passed down so SafeContents marked for encryption encrypt under it.
		ContentInfo[] infos = new ContentInfo[safeContents.size()];
		for (int i = 0; i < infos.length; i++) {
			infos[i] = ((SafeContents)safeContents.elementAt(i)).toContentInfo(password);
		}
		// The AuthenticatedSafe DER becomes the octets that the MAC covers.
		authSafe = new ContentInfo(PKCSObjectIdentifiers.data,
				new DEROctetString(new AuthenticatedSafe(infos).getEncoded(ASN1Encoding.DER)));
		AlgorithmIdentifier alg = new AlgorithmIdentifier(new ASN1ObjectIdentifier(new AlgorithmID(macAlgorithm).getAlg()),
				DERNull.INSTANCE);
		byte[] salt = macSalt;
		if (salt == null) {
			// A random salt as long as the digest, for example 20 bytes for SHA1.
			salt = new byte[BcDefaultDigestProvider.INSTANCE.get(alg).getDigestSize()];
			new SecureRandom().nextBytes(salt);
		}
		byte[] mac = mac(alg, password, salt, macIterations, content());
		// Rebuilt on every call; with macSalt null each call draws a new salt.
		macData = new MacData(new DigestInfo(alg, mac), salt, macIterations);
	}

	private byte[] content() {
		return ASN1OctetString.getInstance(authSafe.getContent()).getOctets();
	}

	/** the PKCS#12 MAC: HMAC with the key derived from the password (PKCS#12 KDF, ID 3) */
	private static byte[] mac(AlgorithmIdentifier alg, char[] password, byte[] salt, int iterations, byte[] data)
			throws Exception {
		ExtendedDigest digest = BcDefaultDigestProvider.INSTANCE.get(alg);
		PKCS12ParametersGenerator generator = new PKCS12ParametersGenerator(digest);
		generator.init(PBEParametersGenerator.PKCS12PasswordToBytes(password), salt, iterations);
		// The key is one digest long, for example 160 bits for SHA1.
		KeyParameter key = (KeyParameter)generator.generateDerivedMacParameters(digest.getDigestSize() * 8);
		// A second digest instance, since the first one belongs to the generator.
		HMac hmac = new HMac(BcDefaultDigestProvider.INSTANCE.get(alg));
		hmac.init(key);
		hmac.update(data, 0, data.length);
		byte[] out = new byte[hmac.getMacSize()];
		hmac.doFinal(out, 0);
		return out;
	}

	public void encode(ASN1Encoder encoder) throws ASN1Exception {
		try {
			encoder.encodeAny(new Pfx(authSafe, macData).getEncoded(ASN1Encoding.DER));
		} catch (java.io.IOException e) {
			throw new ASN1Exception(e.toString());
		}
	}
}
