/*
 * Builds and reads PKCS#7 SignedData and EnvelopedData for INISAFESign. Each signing entry point
 * loads the certificate and decrypts the private key, or takes an adapter, and then calls the
 * protected sign method. That method either starts a new SignedData or adds a signer to an
 * existing one, then encodes the result and stores it as the current signed data. The read methods
 * work on that current state: setSignedData replaces the bytes and drops the decoded object, and
 * getSignedDataObject decodes lazily and caches the result. The properties map is signed into
 * every later signature until it is changed.
 */
package com.lordara.inisafesign;

import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.exception.INICoreException;
import com.lordara.inisafesign.exception.SignPKCS7Exception;
import com.lordara.pkcs.pkcs7.EnvelopedData;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.pkcs.pkcs7.PKCS7SignAdapter;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SignerInfo;
import com.lordara.pkcs.pkcs7.SigningSigner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.IssuerAndSerialNumber;
import org.bouncycastle.asn1.cms.SignerIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.SignerId;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;

/**
 * INISAFESign의 PKCS#7 처리 담당: 서명(내용 포함, 내용 제거, 해쉬 서명, 다중 서명, 추가 서명,
 * 개인키 랜덤값 R을 담는 authSign), 검증과 서명 데이터 조회, 봉투(EnvelopedData).
 * 서명 시각은 signingTime 속성, setProperty 값은 추가 정보 속성(1.3.6.1.4.1.7150.3.2,
 * "k=v&k=v")으로 서명되고, R은 서명되지 않는 속성(1.3.6.1.4.1.7150.3.1, BIT STRING)에 들어간다.
 * extension 인자가 yyyyMMddHHmmss 형식이면 서명 시각으로 쓰인다.
 */
public class PKCS7Manager extends com.lordara.core.wrapper.pkcs.pkcs7.PKCS7Manager
{
	public static final String RANDOM_OID = "1.3.6.1.4.1.7150.3.1";
	public static final String ADDITIONAL_INFO_OID = "1.3.6.1.4.1.7150.3.2";
	public static final String TIME_FORMAT = "yyyyMMddHHmmss";

	/** 설정되었거나 마지막으로 생성한 ContentInfo(SignedData) */
	public byte[] signedData = null;
	public SignedData signedDataObject = null;
	/** 서명할 추가 정보 */
	public Properties properties = new Properties();

	public PKCS7Manager() {
	}

	public void setSignedData(byte[] signedData) {
		this.signedData = signedData;
		// Clearing the cached object makes the next read decode the new bytes, so the bytes and
		// the decoded object never disagree.
		this.signedDataObject = null;
	}

	public byte[] getSignedData() {
		return signedData;
	}

	public void setVersion(int version) {
		this.version = version;
	}

	public void setDigestEncryptionAlgorithm(AlgorithmID digestEncryptionAlgorithm) {
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
	}

	public void setProperty(String key, String value) {
		// Signing never clears properties, so each key set here is signed as additional
		// information into every later signature made by this manager.
		properties.setProperty(key, value);
	}

	/** 설정된 서명 데이터의 SignedData */
	public SignedData getSignedDataObject() throws SignPKCS7Exception {
		// A decode failure is not cached, so a later call decodes again and throws again.
		if (signedDataObject == null) {
			if (signedData == null) {
				throw new SignPKCS7Exception("no signed data");
			}
			try {
				signedDataObject = decodeSignedData(signedData);
			} catch (Exception e) {
				throw (SignPKCS7Exception)error("invalid PKCS#7 SignedData", e);
			}
		}
		return signedDataObject;
	}

	/*----------------------------------------------------------------
	 * 서명
	 ----------------------------------------------------------------*/

	public byte[] sign(String certPath, String privatePath, String password, byte[] data, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		// The path and byte overloads only read and convert their inputs. They reach the
		// char-password form and from there the common sign.
		return sign(readCertificate(certPath), privatePath, password, data, hashAlg, sigAlg, extension);
	}

	public byte[] sign(byte[] certDer, String privatePath, String password, byte[] data, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		return sign(toCertificate(certDer), privatePath, password, data, hashAlg, sigAlg, extension);
	}

	public byte[] sign(X509Certificate cert, String privatePath, String password, byte[] data, String hashAlg,
			String sigAlg) throws INICoreException {
		// An empty extension is not 14 digits, so toSigningTime gives null for it.
		return sign(cert, privatePath, password, data, hashAlg, sigAlg, "");
	}

	private byte[] sign(X509Certificate cert, String privatePath, String password, byte[] data, String hashAlg,
			String sigAlg, String extension) throws INICoreException {
		return sign(cert, readFile(privatePath), password.toCharArray(), data, hashAlg, sigAlg, extension);
	}

	public byte[] sign(byte[] certDer, byte[] privDer, String password, byte[] data, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		return sign(toCertificate(certDer), privDer, password.toCharArray(), data, hashAlg, sigAlg, extension);
	}

	public byte[] sign(X509Certificate cert, byte[] priv, char[] password, byte[] data, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		// Builds a new SignedData (prev is null) with attached content, the data taken as plain
		// text rather than a hash, and the signer certificate included.
		return sign(cert, key(priv, password), null, null, null, data, false, false, true, hashAlg, sigAlg, extension);
	}

	/** adapter가 서명값을 만든다 */
	public byte[] sign(X509Certificate cert, byte[] data, String hashAlg, String sigAlg, String extension,
			PKCS7SignAdapter adapter) throws INICoreException {
		// No private key is loaded; the adapter produces the signature value.
		return sign(cert, null, adapter, null, null, data, false, false, true, hashAlg, sigAlg, extension);
	}

	/** 데이터마다 하나의 서명 데이터 */
	public byte[][] multiSign(X509Certificate cert, byte[] priv, char[] password, byte[][] dataArray, String hashAlg,
			String sigAlg, String extension) throws INICoreException {
		// The key is decrypted once and reused for every element, giving one separate SignedData
		// per data item. Only the last one stays as the stored signedData.
		PrivateKey key = key(priv, password);
		byte[][] result = new byte[dataArray.length][];
		for (int i = 0; i < dataArray.length; i++) {
			result[i] = sign(cert, key, null, null, null, dataArray[i], false, false, true, hashAlg, sigAlg, extension);
		}
		return result;
	}

	/** 원문이 빠진(detached) 서명 데이터; isHash면 data는 원문의 해쉬값 */
	public byte[] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[] data, String hashAlg,
			String sigAlg, String extension, boolean isHash) throws INICoreException {
		// With detached set, the content is removed after signing. With isHash set, the data is
		// the precomputed digest and the new SignedData gets no content at all.
		return sign(cert, key(priv, password), null, null, null, data, isHash, true, true, hashAlg, sigAlg, extension);
	}

	public byte[][] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[][] dataArray,
			String hashAlg, String sigAlg, String extension, boolean isHash) throws INICoreException {
		return signAndRemovePlainData(cert, priv, password, dataArray, hashAlg, sigAlg, extension, isHash, true);
	}

	/** includeCert가 false면 서명자 인증서를 넣지 않는다 */
	public byte[][] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[][] dataArray,
			String hashAlg, String sigAlg, String extension, boolean isHash, boolean includeCert) throws INICoreException {
		PrivateKey key = key(priv, password);
		byte[][] result = new byte[dataArray.length][];
		for (int i = 0; i < dataArray.length; i++) {
			result[i] = sign(cert, key, null, null, null, dataArray[i], isHash, true, includeCert, hashAlg, sigAlg, extension);
		}
		return result;
	}

	/*----------------------------------------------------------------
	 * 추가 서명: 기존 서명 데이터(prev)에 서명자를 더한다
	 ----------------------------------------------------------------*/

	public byte[] addSign(String certPath, String privatePath, String password, byte[] prev) throws INICoreException {
		return addSign(certPath, privatePath, password.toCharArray(), prev);
	}

	public byte[] addSign(String certPath, String privatePath, char[] password, byte[] prev) throws INICoreException {
		return addSign(readCertificate(certPath), readFile(privatePath), password, prev);
	}

	public byte[] addSign(String certPath, String privatePath, char[] password, String prev) throws INICoreException {
		// A text prev, in Base64 or PEM, becomes bytes here and is decoded by toDER inside sign.
		return addSign(certPath, privatePath, password, prev.getBytes());
	}

	public byte[] addSign(X509Certificate cert, String privatePath, String password, byte[] prev) throws INICoreException {
		return addSign(cert, readFile(privatePath), password.toCharArray(), prev);
	}

	public byte[] addSign(byte[] certDer, byte[] privDer, String password, byte[] prev) throws INICoreException {
		return addSign(toCertificate(certDer), privDer, password.toCharArray(), prev);
	}

	private byte[] addSign(X509Certificate cert, byte[] priv, char[] password, byte[] prev) throws INICoreException {
		// hashAlg null makes sign take the first existing signer's digest algorithm. The signature
		// algorithm is fixed to RSA15, and the empty extension sets no signing time.
		return sign(cert, key(priv, password), null, null, prev, null, false, false, true, null, "RSA15", "");
	}

	public byte[] addSign(byte[] prev, X509Certificate cert, byte[] priv, char[] password, String hashAlg,
			String sigAlg, String extension) throws INICoreException {
		return sign(cert, key(priv, password), null, null, prev, null, false, false, true, hashAlg, sigAlg, extension);
	}

	/** 추가 서명 후 원문을 뺀다; isHash면 prev의 원문은 해쉬값 */
	public byte[] addSignAndRemovePlainData(byte[] prev, X509Certificate cert, byte[] priv, char[] password,
			String hashAlg, String sigAlg, String extension, boolean isHash) throws INICoreException {
		// With isHash set, the existing content, if any, is treated as the digest to sign; the
		// content is removed afterwards.
		return sign(cert, key(priv, password), null, null, prev, null, isHash, true, true, hashAlg, sigAlg, extension);
	}

	/*----------------------------------------------------------------
	 * 인증 서명: 개인키의 랜덤값 R을 서명 데이터에 담는다
	 ----------------------------------------------------------------*/

	public byte[] authSign(String certPath, String privatePath, String password, byte[] data, String hashAlg,
			String sigAlg) throws INICoreException {
		return authSign(certPath, privatePath, password, data, hashAlg, sigAlg, "");
	}

	public byte[] authSign(String certPath, String privatePath, String password, byte[] data, String hashAlg,
			String sigAlg, String extension) throws INICoreException {
		return authSign(readCertificate(certPath), readFile(privatePath), password.toCharArray(), data, hashAlg, sigAlg, extension);
	}

	public byte[] authSign(byte[] certDer, byte[] privDer, String password, byte[] data, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		return authSign(certDer, privDer, password.toCharArray(), data, hashAlg, sigAlg, extension);
	}

	public byte[] authSign(byte[] certDer, byte[] privDer, char[] password, byte[] data, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		return authSign(toCertificate(certDer), privDer, password, data, hashAlg, sigAlg, extension);
	}

	public byte[] authSign(X509Certificate cert, byte[] data, String hashAlg, String sigAlg, String extension,
			PKCS7SignAdapter adapter) throws INICoreException {
		// R must come from the adapter because no private key is at hand; without it no signature
		// is produced.
		byte[] random = adapter.getRandom();
		if (random == null) {
			throw new SignPKCS7Exception("authSign: the adapter gives no random value R");
		}
		return sign(cert, null, adapter, random, null, data, false, false, true, hashAlg, sigAlg, extension);
	}

	private byte[] authSign(X509Certificate cert, byte[] priv, char[] password, byte[] data, String hashAlg,
			String sigAlg, String extension) throws INICoreException {
		PrivateKey key = key(priv, password);
		byte[] random;
		try {
			// R is read from the encrypted private key with the same password. The key is loaded
			// first, so a wrong password fails there before this lookup runs.
			random = INIHandlerKeyPair.getVIDRandom(priv, password, false);
		} catch (Exception e) {
			throw (SignPKCS7Exception)error("authSign: no random value R in the private key", e);
		}
		if (random == null) {
			throw new SignPKCS7Exception("authSign: no random value R in the private key");
		}
		return sign(cert, key, null, random, null, data, false, false, true, hashAlg, sigAlg, extension);
	}

	/**
	 * prev가 있으면 그 SignedData에 서명자를 더하고(원문은 prev에서), 없으면 data로 새 SignedData를 만든다.
	 */
	protected byte[] sign(X509Certificate cert, PrivateKey key, PKCS7SignAdapter adapter, byte[] random, byte[] prev,
			byte[] data, boolean isHash, boolean detached, boolean includeCert, String hashAlg, String sigAlg,
			String extension) throws INICoreException {
		try {
			SigningSigner signer = new SigningSigner();
			SignedData sd;
			if (prev != null) {
				// prev may be DER, Base64 or PEM; sd.sign below adds the new signer to this
				// decoded SignedData.
				sd = decodeSignedData(toDER(prev));
				byte[] content = sd.getRawContent();
				// With isHash set, the existing content is taken as the digest to sign instead of
				// being hashed again.
				if (isHash && content != null) {
					signer.setHash(content);
				}
				// A null hashAlg always takes the first signer's algorithm. If prev has no
				// signers, elementAt(0) throws, and the catch below reports it as PKCS#7 signing
				// failed.
				if (hashAlg == null || (content == null && !sd.signerInfos.isEmpty())) {
					// over a detached message the new signer signs the first signer's digest
					SignerInfo first = (SignerInfo)sd.signerInfos.elementAt(0);
					hashAlg = new DefaultAlgorithmNameFinder().getAlgorithmName(first.info.getDigestAlgorithm());
				}
			} else {
				// With isHash set, the new SignedData carries no content and the data is handed
				// over as the digest; otherwise the data becomes the content.
				sd = newSignedData(isHash ? null : data);
				if (isHash) {
					signer.setHash(data);
				}
			}
			if (adapter != null) {
				signer.setSigningAdapter(adapter, cert);
			} else {
				signer.setSigningKey(key, cert);
			}
			signer.setAlgorithm(hashAlg, signatureAlgorithm(sigAlg));
			signer.includeCertificate = includeCert;
			// An extension that is not exactly 14 digits gives a null time, which is passed on as
			// it is.
			signer.setSigningTime(toSigningTime(extension));
			// The additional information is signed as a UTF8String of URL-encoded pairs joined by
			// '&'; for example, a=1 and b="x y" become "a=1&b=x+y" in Properties enumeration
			// order.
			if (!properties.isEmpty()) {
				signer.addAuthenticatedAttribute(ADDITIONAL_INFO_OID, new DERUTF8String(toQuery(properties)));
			}
			if (random != null) {
				// R goes into an unsigned attribute, so getPrivatekeyR can read it back even
				// though the signature does not cover it.
				signer.addUnauthenticatedAttribute(RANDOM_OID, new DERBitString(random));
			}
			sd.sign(new SigningSigner[] { signer });
			// The content is removed only after sd.sign, so the signature is computed while it is
			// still present.
			if (detached) {
				sd.removeContent();
			}
			byte[] result = encode(sd);
			// The new ContentInfo becomes the current signed data and the decoded cache is
			// dropped, so later reads such as getSigningTime see this result.
			setSignedData(result);
			return result;
		} catch (INICoreException e) {
			throw e;
		} catch (Exception e) {
			throw error("PKCS#7 signing failed", e);
		}
	}

	/*----------------------------------------------------------------
	 * 검증과 조회
	 ----------------------------------------------------------------*/

	public boolean verify(byte[] signedData) throws INICoreException {
		return verify(signedData, false);
	}

	/** isCheckCutend면 서명자 인증서의 유효기간도 확인한다 */
	public boolean verify(byte[] signedData, boolean isCheckCutend) throws INICoreException {
		// Verification replaces the current signed data with the input, so afterwards the getters
		// describe what was verified.
		setSignedData(signedData);
		try {
			return verifySigners(getSignedDataObject(), isCheckCutend);
		} catch (INICoreException e) {
			throw e;
		} catch (Exception e) {
			throw error("SignedData verification failed", e);
		}
	}

	public byte[] getbyteData() {
		try {
			// Any failure, including having no signed data set, yields null instead of an
			// exception.
			return getSignedDataObject().getRawContent();
		} catch (Exception e) {
			return null;
		}
	}

	public String getData() {
		byte[] data = getbyteData();
		// Bytes are turned into text with the platform default charset.
		return data == null ? null : new String(data);
	}

	/** 서명 데이터(ContentInfo) 전체 */
	public byte[] getPKCS7SignedData() {
		try {
			return encode(getSignedDataObject());
		} catch (Exception e) {
			return null;
		}
	}

	/** 첫 서명자의 서명 시각 (yyyyMMddHHmmss) */
	public String getSigningTime() {
		List times = getSigningTimes();
		// Signers without a signingTime attribute are skipped, so this is the time of the first
		// signer that has one, which is not always the first signer.
		return times.isEmpty() ? null : (String)times.get(0);
	}

	public List getSigningTimes() {
		List times = new ArrayList();
		for (Enumeration e = signers(); e.hasMoreElements();) {
			Date time = ((SignerInfo)e.nextElement()).getSigningTime();
			if (time != null) {
				// The formatter uses the default time zone, so the same instant can print
				// differently on another host.
				times.add(new SimpleDateFormat(TIME_FORMAT).format(time));
			}
		}
		return times;
	}

	public int getSignedDataObjectVersion() throws INICoreException {
		return getSignedDataObject().version;
	}

	/**
	 * 서명자마다 String[4]: 인증서(Base64), 원문, 서명값(Base64), 서명 알고리즘
	 * (INISAFESign.CERTIFICATE_IDX, PLANTEXT_IDX, SIGNATURE_IDX, ALGORISM_IDX).
	 */
	public ArrayList getSignatureObject() throws INICoreException {
		SignedData sd = getSignedDataObject();
		ArrayList list = new ArrayList();
		DefaultAlgorithmNameFinder names = new DefaultAlgorithmNameFinder();
		try {
			for (Enumeration e = sd.getSignerInfos(); e.hasMoreElements();) {
				SignerInfo si = (SignerInfo)e.nextElement();
				X509Certificate cert = findCertificate(sd, si);
				String[] object = new String[4];
				// A signer whose certificate is not embedded gets a null certificate entry; the
				// plain text is the same content for every signer.
				object[INISAFESign.CERTIFICATE_IDX] = cert == null ? null : Base64.getEncoder().encodeToString(cert.getEncoded());
				object[INISAFESign.PLANTEXT_IDX] = getData();
				object[INISAFESign.SIGNATURE_IDX] = Base64.getEncoder().encodeToString(si.info.getEncryptedDigest().getOctets());
				// The digest name, "with" and the encryption algorithm name are joined, for
				// example SHA256withRSA.
				object[INISAFESign.ALGORISM_IDX] = names.getAlgorithmName(si.info.getDigestAlgorithm()) + "with"
						+ names.getAlgorithmName(si.info.getDigestEncryptionAlgorithm());
				list.add(object);
			}
		} catch (Exception e) {
			throw error("reading the signers failed", e);
		}
		return list;
	}

	/** 서명자의 인증서 (SignedData 안에서 찾은 것), 없으면 null */
	public X509Certificate findCertificate(SignedData sd, SignerInfo si) throws Exception {
		SignerIdentifier sid = si.info.getSID();
		SignerId id;
		// A tagged identifier carries a subject key identifier; an untagged one identifies the
		// certificate by issuer name and serial number.
		if (sid.isTagged()) {
			id = new SignerId(ASN1OctetString.getInstance(sid.getId()).getOctets());
		} else {
			IssuerAndSerialNumber isn = IssuerAndSerialNumber.getInstance(sid.getId());
			id = new SignerId(isn.getName(), isn.getSerialNumber().getValue());
		}
		// The certificate list is fetched again on each round, and the first certificate that
		// matches the signer id is returned.
		for (int i = 0; i < sd.getCertificatesAsVector().size(); i++) {
			X509Certificate cert = (X509Certificate)sd.getCertificatesAsVector().elementAt(i);
			if (id.match(new X509CertificateHolder(cert.getEncoded()))) {
				return cert;
			}
		}
		return null;
	}

	/** 첫 서명자의 서명값 */
	public byte[] getSimpleSignatureData() {
		SignerInfo si = firstSigner();
		return si == null ? null : si.info.getEncryptedDigest().getOctets();
	}

	/** 첫 서명자의 개인키 랜덤값 R (authSign), 없으면 null */
	public byte[] getPrivatekeyR() {
		SignerInfo si = firstSigner();
		// The attribute value is a BIT STRING whose bytes are returned; no signer or no such
		// attribute gives null.
		ASN1Encodable r = si == null ? null : si.getUnauthenticatedAttribute(RANDOM_OID);
		return r == null ? null : DERBitString.getInstance(r).getBytes();
	}

	/** 첫 서명자의 서명되지 않는 속성들(SET OF Attribute)의 DER, 없으면 null */
	public byte[] getUnauthenticateAttributes() {
		SignerInfo si = firstSigner();
		try {
			// Returns the whole attribute set DER-encoded; an encoding failure gives null, the
			// same as having no attributes.
			return si == null || si.info.getUnauthenticatedAttributes() == null ? null
					: si.info.getUnauthenticatedAttributes().getEncoded(ASN1Encoding.DER);
		} catch (IOException e) {
			return null;
		}
	}

	/**
	 * 첫 서명자의 서명되지 않는 속성: 추가 정보 속성의 "k=v&k=v" 항목(값은 인코딩된 그대로, 예: "DEVICE_INFO"),
	 * 그 밖의 속성은 OID를 키로 문자열 값 또는 DER.
	 */
	public HashMap getUnauthenticateAttributeValue() {
		SignerInfo si = firstSigner();
		if (si == null || si.info.getUnauthenticatedAttributes() == null) {
			return null;
		}
		HashMap map = new HashMap();
		ASN1Set attributes = si.info.getUnauthenticatedAttributes();
		for (int i = 0; i < attributes.size(); i++) {
			Attribute a = Attribute.getInstance(attributes.getObjectAt(i));
			// Attributes with an empty value set are skipped, and only the first value of each
			// attribute is used.
			if (a.getAttrValues().size() == 0) {
				continue;
			}
			ASN1Encodable value = a.getAttrValues().getObjectAt(0);
			// Here the parts are not URL-decoded, unlike in getDataProperties, so "a=b+c" keeps
			// "b+c" as the value.
			if (a.getAttrType().getId().equals(ADDITIONAL_INFO_OID) && value instanceof ASN1String) {
				String[] pairs = ((ASN1String)value).getString().split("&");
				for (int j = 0; j < pairs.length; j++) {
					int eq = pairs[j].indexOf('=');
					// eq > 0 drops entries without '=' and entries with an empty key such as "=x".
					if (eq > 0) {
						map.put(pairs[j].substring(0, eq), pairs[j].substring(eq + 1));
					}
				}
			} else if (value instanceof ASN1String) {
				// A later attribute with the same key overwrites an earlier one.
				map.put(a.getAttrType().getId(), ((ASN1String)value).getString());
			} else {
				try {
					// Non-string values are stored as DER bytes, so the map holds both String and
					// byte[] values.
					map.put(a.getAttrType().getId(), value.toASN1Primitive().getEncoded(ASN1Encoding.DER));
				} catch (IOException e) {
					// not encodable: left out
				}
			}
		}
		return map;
	}

	/** 첫 서명자가 서명한 추가 정보 (setProperty로 넣은 값) */
	public Properties getDataProperties() throws INICoreException {
		// Called first so that missing or undecodable signed data throws instead of giving an
		// empty result.
		getSignedDataObject();
		Properties props = new Properties();
		SignerInfo si = firstSigner();
		ASN1Encodable value = si == null ? null : si.getAuthenticatedAttribute(ADDITIONAL_INFO_OID);
		if (value instanceof ASN1String) {
			String[] pairs = ((ASN1String)value).getString().split("&");
			try {
				for (int i = 0; i < pairs.length; i++) {
					int eq = pairs[i].indexOf('=');
					// Keys and values are URL-decoded as UTF-8, which reverses toQuery; for
					// example, "b=x+y" gives b = "x y".
					if (eq > 0) {
						props.setProperty(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
								URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
					}
				}
			} catch (IOException e) {
				throw error("bad additional information", e);
			}
		}
		return props;
	}

	/**
	 * R 속성 값의 암호화: SEED/CBC/PKCS5Padding, 키와 IV는 비밀번호를 iteration번 SHA-1한 값에서
	 * (seedCBCWithSHA1과 같이, salt 없이). 실패하면 null.
	 */
	public byte[] doCipherAttribute(byte[] ciphedPrivatekeyR, String privKeyPw, int iteration) {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			byte[] dk = privKeyPw.getBytes("UTF-8");
			// At least one SHA-1 round runs even when iteration is 0 or negative, and the 20-byte
			// result feeds both the key and the IV.
			for (int i = 0; i < Math.max(iteration, 1); i++) {
				dk = sha1.digest(dk);
			}
			byte[] key = new byte[16];
			// The first 16 bytes of the final digest become the SEED key.
			System.arraycopy(dk, 0, key, 0, 16);
			// The IV is the SHA-1 of the remaining 4 bytes, 16 to 19, cut to 16 bytes.
			sha1.update(dk, 16, 4);
			byte[] iv = new byte[16];
			System.arraycopy(sha1.digest(), 0, iv, 0, 16);
			Cipher cipher = Cipher.getInstance("SEED/CBC/PKCS5Padding", PKCS7Factory.BC);
			cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "SEED"), new IvParameterSpec(iv));
			// Only the encrypt direction is set up, and any failure returns null.
			return cipher.doFinal(ciphedPrivatekeyR);
		} catch (Exception e) {
			return null;
		}
	}

	/** 시각(yyyyMMddHHmmss)을 비밀번호로 쓰는 doCipherAttribute */
	public byte[] doCipherAttribute(byte[] ciphedPrivatekeyR, Date now, int iteration) {
		// The time, formatted as 14 digits, is the password text.
		return doCipherAttribute(ciphedPrivatekeyR, new SimpleDateFormat(TIME_FORMAT).format(now), iteration);
	}

	/*----------------------------------------------------------------
	 * 봉투 (EnvelopedData)
	 ----------------------------------------------------------------*/

	/** 임의의 세션키와 IV로 봉한다 */
	public byte[] envelop_encrypt(byte[] data, X509Certificate cert, String keyPadding, String hash) throws INICoreException {
		return envelop(data, cert, CONTENT_ALGORITHM, null, null, keyPadding, hash);
	}

	/** 주어진 내용 암호 알고리즘(예: "SEED"), IV, 세션키로 봉한다 */
	public byte[] envelop_encrypt(byte[] data, X509Certificate cert, String encAlg, byte[] iv, byte[] sessionKey)
			throws INICoreException {
		// Key transport uses DEFAULT_KEY_PADDING with SHA1 as the hash.
		return envelop(data, cert, encAlg, iv, sessionKey, DEFAULT_KEY_PADDING, "SHA1");
	}

	public byte[] envelop_decrypt(byte[] enveloped, String certPath, String privatePath, String password, String hash)
			throws INICoreException {
		X509Certificate cert = readCertificate(certPath);
		// The private key is decrypted before the envelope is opened, so a wrong password fails
		// here with the key error.
		PrivateKey key = key(readFile(privatePath), password.toCharArray());
		return envelop_decrypt(enveloped, cert, key, hash);
	}

	/** ContentInfo가 없는 EnvelopedData에 ContentInfo를 붙인다 */
	public byte[] envelop_addContentType(byte[] envelopedData) throws Exception {
		return addContentType(new EnvelopedData(), envelopedData);
	}

	public byte[] envelop_removeContentType(byte[] contentInfo) throws Exception {
		return removeContentType(contentInfo, PKCS7Factory.envelopedData);
	}

	/*----------------------------------------------------------------
	 * 내부
	 ----------------------------------------------------------------*/

	private SignerInfo firstSigner() {
		Enumeration e = signers();
		return e.hasMoreElements() ? (SignerInfo)e.nextElement() : null;
	}

	private Enumeration signers() {
		try {
			return getSignedDataObject().getSignerInfos();
		} catch (Exception e) {
			// A decode failure yields an empty enumeration, so the readers built on it return null
			// or empty results instead of throwing.
			return new java.util.Vector().elements();
		}
	}

	private PrivateKey key(byte[] priv, char[] password) throws INICoreException {
		try {
			return loadPrivateKey(priv, password);
		} catch (Exception e) {
			// Every key-loading failure, whatever its cause, is reported with this one message and
			// code SE_1214.
			throw error("the private key can not be read (wrong password?)", e);
		}
	}

	private byte[] readFile(String path) throws INICoreException {
		try {
			return Files.readAllBytes(new File(path).toPath());
		} catch (IOException e) {
			SignPKCS7Exception ex = new SignPKCS7Exception(e);
			// File read failures carry their own code, SE_1113, distinct from the SE_1214 that
			// error sets.
			ex.setErrorCode("SE_1113");
			throw ex;
		}
	}

	private X509Certificate readCertificate(String path) throws INICoreException {
		return toCertificate(readFile(path));
	}

	/** DER 또는 PEM 인증서 */
	private X509Certificate toCertificate(byte[] cert) throws INICoreException {
		try {
			return (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(cert));
		} catch (Exception e) {
			throw error("bad certificate", e);
		}
	}

	/** DER, Base64 또는 PEM 서명 데이터의 DER */
	private static byte[] toDER(byte[] signed) {
		// A leading 0x30, the DER SEQUENCE tag, means binary DER; anything else is treated as
		// text.
		if (signed.length > 0 && signed[0] == 0x30) {
			return signed;
		}
		// PEM armor lines are removed, and the MIME decoder skips the line breaks left in the
		// Base64 body.
		String text = new String(signed).replaceAll("-----[A-Z0-9 ]+-----", "");
		return Base64.getMimeDecoder().decode(text.trim());
	}

	private static Date toSigningTime(String extension) throws Exception {
		// Only exactly 14 digits count; a 12-digit value, for example, gives no signing time. The
		// parse uses the default time zone.
		if (extension != null && extension.matches("\\d{14}")) {
			return new SimpleDateFormat(TIME_FORMAT).parse(extension);
		}
		return null;
	}

	private static String toQuery(Properties props) throws IOException {
		StringBuffer buf = new StringBuffer();
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
			String key = (String)e.nextElement();
			if (buf.length() > 0) {
				buf.append('&');
			}
			// Each key and value is URL-encoded as UTF-8, so an '&' or '=' inside them cannot
			// break the pairs.
			buf.append(URLEncoder.encode(key, "UTF-8")).append('=').append(URLEncoder.encode(props.getProperty(key), "UTF-8"));
		}
		return buf.toString();
	}

	protected INICoreException error(String message, Exception cause) {
		// The cause appears only in the message text, through its toString.
		SignPKCS7Exception e = new SignPKCS7Exception(message + ": " + cause);
		e.setErrorCode("SE_1214");
		return e;
	}
}
