package com.lordara.core.wrapper.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.exception.INICoreException;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.Data;
import com.lordara.pkcs.pkcs7.EnvelopedData;
import com.lordara.pkcs.pkcs7.PKCS7Exception;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.pkcs.pkcs7.PKCS7RSAKey;
import com.lordara.pkcs.pkcs7.PKCS7Type;
import com.lordara.pkcs.pkcs7.RecipientInfo;
import com.lordara.pkcs.pkcs7.Sealer;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SigningSigner;
import com.lordara.pkcs.pkcs7.VerifyingSigner;

import java.io.ByteArrayInputStream;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1OctetString;

/**
 * The PKCS#7 engine: SignedData in its KFTC form (without ContentInfo) and with ContentInfo,
 * verification of every signer, and EnvelopedData sealed for one certificate.
 * Hash names are "SHA1" or "SHA-256" (either spelling); signature names "RSA15" (PKCS#1 v1.5)
 * or "PSS" (RSASSA-PSS).
 */
public class PKCS7Manager
{
	/** padding of the session key encryption; "OAEP" in it selects RSA-OAEP */
	public static final String DEFAULT_KEY_PADDING = "/ECB/PKCS1Padding";
	/** content encryption algorithm of the envelopes */
	public static final String CONTENT_ALGORITHM = "SEED";

	/** IV and session key of the last envelope */
	public byte[] envelopedDataIVdata = null;
	public SecretKey envelopedDataSKdata = null;

	/** version of the SignedData made */
	public int version = 1;
	/** when set, the signer's digestEncryptionAlgorithm (rsaEncryption or RSASSA-PSS) */
	public AlgorithmID digestEncryptionAlgorithm = null;

	public PKCS7Manager() {
	}

	/**
	 * KFTC form (SignedData without ContentInfo) to a ContentInfo(SignedData).
	 */
	public byte[] addContentType(byte[] signedData) throws Exception {
		return addContentType(new SignedData(), signedData);
	}

	/**
	 * ContentInfo(SignedData) to the KFTC form.
	 */
	public byte[] removeContentType(byte[] contentInfo) throws Exception {
		return removeContentType(contentInfo, PKCS7Factory.signedData);
	}

	protected byte[] addContentType(PKCS7Type content, byte[] encoded) throws Exception {
		content.decode(new DERDecoder(encoded));
		ContentInfo ci = new ContentInfo();
		ci.setContent(content);
		return encode(ci);
	}

	protected byte[] removeContentType(byte[] contentInfo, ASN1OID type) throws Exception {
		ContentInfo ci = decode(contentInfo);
		if (!type.equals(ci.getContentType()) || ci.getContent() == null) {
			throw new PKCS7Exception("not a ContentInfo of " + type + ": " + ci.getContentType());
		}
		return ci.getContent().getEncoded();
	}

	/**
	 * Signs data (with content) with an NPKI key file's bytes and password; the KFTC form.
	 */
	public byte[] eb_sign(X509Certificate cert, byte[] encKey, String pwd, byte[] data, String hashAlg, String sigAlg)
			throws INICoreException {
		try {
			PrivateKey key = loadPrivateKey(encKey, pwd.toCharArray());
			SignedData sd = newSignedData(data);
			sd.sign(new SigningSigner[] { newSigner(cert, key, hashAlg, sigAlg) });
			return sd.getEncoded();
		} catch (INICoreException e) {
			throw e;
		} catch (Exception e) {
			throw error("KFTC SignedData signing failed", e);
		}
	}

	/**
	 * Verifies every signer of a ContentInfo(SignedData) against its certificate in it.
	 */
	public boolean verify(byte[] signedData) throws INICoreException {
		try {
			return verifySigners(decodeSignedData(signedData), false);
		} catch (Exception e) {
			throw error("SignedData verification failed", e);
		}
	}

	/**
	 * Seals data for the certificate with the given SEED-CBC IV and session key (random when
	 * null); the key is encrypted with RSA PKCS#1 v1.5, or RSA-OAEP on the hash when the
	 * padding names OAEP.
	 */
	public byte[] envelop_encrypt(byte[] data, X509Certificate cert, byte[] iv, byte[] sessionKey, String keyPadding,
			String hash) throws INICoreException {
		return envelop(data, cert, CONTENT_ALGORITHM, iv, sessionKey, keyPadding, hash);
	}

	/**
	 * Opens a ContentInfo(EnvelopedData) with the recipient's certificate and private key.
	 * Failures are unchecked (IllegalStateException).
	 */
	public byte[] envelop_decrypt(byte[] enveloped, X509Certificate cert, PrivateKey key, String hash) {
		try {
			ContentInfo ci = decode(enveloped);
			if (!(ci.getContent() instanceof EnvelopedData)) {
				throw new PKCS7Exception("not an EnvelopedData: " + ci.getContentType());
			}
			EnvelopedData env = (EnvelopedData)ci.getContent();
			env.open(new PKCS7RSAKey(new PrivateKey[] { key }, new X509Certificate[] { cert }), hash == null ? "SHA1" : hash);
			String alg = env.getContentEncAlg().getAlgName();
			for (int i = 0; i < env.getRecipientInfos().size(); i++) {
				RecipientInfo ri = (RecipientInfo)env.getRecipientInfos().elementAt(i);
				if (ri.getRawKey() != null) {
					envelopedDataSKdata = new SecretKeySpec(ri.getRawKey(), alg);
				}
			}
			envelopedDataIVdata = ASN1OctetString.getInstance(env.getContentEncAlg().getParameter()).getOctets();
			return ((Data)env.getContent()).getRawContent();
		} catch (Exception e) {
			throw new IllegalStateException("EnvelopedData decryption failed: " + e, e);
		}
	}

	public byte[] get_envelopedDataIVdata() {
		return envelopedDataIVdata;
	}

	public SecretKey get_envelopedDataSKdata() {
		return envelopedDataSKdata;
	}

	protected byte[] envelop(byte[] data, X509Certificate cert, String contentAlg, byte[] iv, byte[] sessionKey,
			String keyPadding, String hash) throws INICoreException {
		try {
			AlgorithmID alg = new AlgorithmID(contentAlg);
			if (iv == null) {
				iv = new byte[Cipher.getInstance(alg.getAlgName() + "/CBC/PKCS5Padding", PKCS7Factory.BC).getBlockSize()];
				new SecureRandom().nextBytes(iv);
			}
			SecretKey key = sessionKey == null ? null : new SecretKeySpec(sessionKey, alg.getAlgName());
			boolean oaep = keyPadding != null && keyPadding.toUpperCase().indexOf("OAEP") >= 0;
			Sealer sealer = new Sealer();
			sealer.setCertificate(cert);
			Data content = new Data();
			content.setContent(data);
			EnvelopedData env = new EnvelopedData();
			env.setContent(content);
			env.seal(alg, iv, key, new Sealer[] { sealer }, oaep ? (hash == null ? "SHA1" : hash) : null, null);
			envelopedDataIVdata = iv;
			envelopedDataSKdata = new SecretKeySpec(sealer.getRecipientInfo().getRawKey(), alg.getAlgName());
			ContentInfo ci = new ContentInfo();
			ci.setContent(env);
			return encode(ci);
		} catch (Exception e) {
			throw error("EnvelopedData encryption failed", e);
		}
	}

	/** true when there is a signer and every signer verifies (and, when asked, its certificate is in its validity period) */
	protected boolean verifySigners(SignedData sd, boolean checkValidity) throws PKCS7Exception {
		VerifyingSigner[] vs = sd.verify(new PKCS7RSAKey());
		if (vs.length == 0) {
			return false;
		}
		for (int i = 0; i < vs.length; i++) {
			if (!vs[i].getVerifyResult()) {
				return false;
			}
			if (checkValidity) {
				try {
					vs[i].getCertificate().checkValidity();
				} catch (CertificateException e) {
					return false;
				}
			}
		}
		return true;
	}

	protected SignedData newSignedData(byte[] content) {
		SignedData sd = new SignedData();
		sd.version = version;
		if (content != null) {
			Data data = new Data();
			data.setContent(content);
			sd.setContent(data);
		}
		return sd;
	}

	protected SigningSigner newSigner(X509Certificate cert, PrivateKey key, String hashAlg, String sigAlg) {
		SigningSigner signer = new SigningSigner();
		signer.setSigningKey(key, cert);
		signer.setAlgorithm(hashAlg, signatureAlgorithm(sigAlg));
		return signer;
	}

	/** sigAlg, unless digestEncryptionAlgorithm chooses: rsaEncryption = RSA15, RSASSA-PSS = PSS */
	protected String signatureAlgorithm(String sigAlg) {
		if (digestEncryptionAlgorithm == null) {
			return sigAlg;
		}
		String oid = digestEncryptionAlgorithm.getAlg();
		if (oid.equals("1.2.840.113549.1.1.1")) {
			return "RSA15";
		} else if (oid.equals("1.2.840.113549.1.1.10")) {
			return "PSS";
		}
		return digestEncryptionAlgorithm.getAlgName();
	}

	/** an NPKI private key (EncryptedPrivateKeyInfo) */
	protected PrivateKey loadPrivateKey(byte[] encKey, char[] password) throws Exception {
		return INIHandlerKeyPair.loadUserPrivateKey(encKey, password);
	}

	protected SignedData decodeSignedData(byte[] contentInfo) throws Exception {
		ContentInfo ci = decode(contentInfo);
		if (!(ci.getContent() instanceof SignedData)) {
			throw new PKCS7Exception("not a SignedData: " + ci.getContentType());
		}
		return (SignedData)ci.getContent();
	}

	protected ContentInfo decode(byte[] contentInfo) throws ASN1Exception {
		ContentInfo ci = new ContentInfo();
		ci.decode(new BERDecoder(new ByteArrayInputStream(contentInfo)));
		return ci;
	}

	protected byte[] encode(ContentInfo ci) throws ASN1Exception {
		DEREncoder encoder = new DEREncoder();
		ci.encode(encoder);
		return encoder.toByteArray();
	}

	protected byte[] encode(SignedData sd) throws ASN1Exception {
		ContentInfo ci = new ContentInfo();
		ci.setContent(sd);
		return encode(ci);
	}

	/** the exception this manager throws */
	protected INICoreException error(String message, Exception cause) {
		return new INICoreException(message + ": " + cause);
	}
}
