/*
 * Loads X.509 certificates and CRLs from PEM or DER bytes, strings, files, streams and URLs, turns
 * certificates back into Base64 or PEM text, and reads single extensions such as policies,
 * extended key usage, key identifiers, CRL distribution points and authority information access.
 * Signature checks use the issuer's public key and a digest name taken from the signature
 * algorithm name. Path validation is handed to CPVWrapper, and revocation status to
 * CertStatusManager instances tried in the configured order. Static fields hold results of the
 * last key-usage scan and policy OID lookup and are shared by all callers, so each getter must
 * follow the call that fills it. Instance fields keep the decoded parts of the VID check so
 * getters can return them after checkVID.
 */
package com.lordara.core.x509;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.AnotherName;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.GeneralNames;
import com.lordara.asn1.useful.Name;
import com.lordara.asn1.useful.PublicKeyInfo;
import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.CryptoVerification;
import com.lordara.core.crypto.INIMessageDigest;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.util.LogUtil;
import com.lordara.cpv.CertPathValidateResult;
import com.lordara.cpv.crl.manager.CRLManager;
import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.manager.CertStatusManager;
import com.lordara.cpv.manager.impl.CRLCertStatusManagerParameters;
import com.lordara.cpv.manager.impl.OCSPGDCertStatusManagerParameters;
import com.lordara.cpv.manager.impl.OPPRACertStatusManagerParameters;
import com.lordara.cpv.manager.impl.VFSVRCertStatusManagerParameters;
import com.lordara.cpv.wrapper.CPVWrapper;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.pki.util.Base64Util;
import com.lordara.pki.util.Hex;
import com.lordara.x509.X509CRLImpl;
import com.lordara.x509.extensions.AccessDescription;
import com.lordara.x509.extensions.AuthorityInfoAccess;
import com.lordara.x509.extensions.AuthorityKeyIdentifier;
import com.lordara.x509.extensions.CRLDistPoints;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.DistPoint;
import com.lordara.x509.extensions.ExtKeyUsage;
import com.lordara.x509.extensions.PolicyInfo;
import com.lordara.x509.extensions.SubjectAltName;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchProviderException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * X509 인증서를 읽어 객체로 생성하거나, 인증서에 대한 여러가지 기능을 제공하는 클래스이다.
 * <P>
 * 예를 들면, 주민등록번호와 랜덤값으로 VID를 계산하여 인증서의 SubjectAltName 확장에 있는 값과 비교해 본인 여부를 확인한다. <BR>
 */
public class x509CertificateInfo extends CryptoVerification {

	/**
	 * Markers used to detect PEM input in loadCertificate and binraryCert, and to wrap the Base64
	 * body in X509CertificateToPem.
	 */
	public static final String	PEM_BEGIN_CERTIFICATE	= "-----BEGIN CERTIFICATE-----";	// PEM FORMAT인증서 시작
																						// 부분
	public static final String	PEM_END_CERTIFICATE		= "-----END CERTIFICATE-----";		// PEM FORMAT인증서 끝 부분
	/**
	 * Extension OID read by getCertificatePolicy; it is public and not final, so assigning it
	 * changes which extension that method parses.
	 */
	public static String		certPoliciesOid			= "2.5.29.32";						// special OID value for Certificate Policy
																						// to verify the OID of certificate
	public static String		certOid					= null;
	/**
	 * Comma-joined usage texts built by getX509ExtensionInfo and handed out by getKeyUsageText;
	 * being static, each call from any thread replaces what the previous one built.
	 */
	public static StringBuffer	sbufTxt					= new StringBuffer();
	/**
	 * Comma-joined matching OIDs, kept position for position with sbufTxt and handed out by
	 * getKeyUsageOID.
	 */
	public static StringBuffer	sbufOid					= new StringBuffer();
	/**
	 * getX509ExtensionInfo sets this to null when the certificate lacks extended key usage and to
	 * the empty string when it has it, so null is the only signal.
	 */
	public static String		x509Extnull				= "";

	// 실명인증
	public ASN1OID				policyOid				= null;
	/**
	 * Filled by checkVID from the first matching otherName entry in SubjectAltName; null until
	 * such an entry has been decoded.
	 */
	public VIDUserInfo			userInfo				= null;
	public VID					vid						= null;
	/**
	 * Digest algorithm read from the certificate's VID; getVIDHashAlgorithm dereferences it, so
	 * that method needs a prior successful checkVID.
	 */
	public AlgorithmID			hashAlgorithmId			= null;
	/**
	 * ID number as passed to checkVID; getIDNumber builds a String from it.
	 */
	public char[]				idNumber				= null;
	/**
	 * Base64-decoded challenge stored by checkVID and hashed into the recomputed VID.
	 */
	public byte[]				vidRandom				= null;
	/**
	 * Digest of the digest of the rebuilt, DER-encoded VID, kept for getTwiceHash.
	 */
	public byte[]				twiceHash				= null;
	/**
	 * Hash stored in the certificate, compared byte for byte with twiceHash.
	 */
	public byte[]				vidHashedData			= null;

	/**
	 * 지정된 인증서 문자열을 X509Certificate 객체로 변환하여 리턴한다. (static) <br>
	 * 
	 * @param certData
	 *            인증서 문자열
	 * @return X509Certificate
	 * @exception Exception
	 *                인증서를 해석할 수 없는 경우 발생
	 */
	public static X509Certificate loadCertificate(String certData) throws Exception {
		// Converts the text with the platform default charset and delegates, so PEM text is
		// unwrapped by the byte-array overload.
		X509Certificate x509cert = null;
		x509cert = loadCertificate(certData.getBytes());
		return x509cert;
	}

	/**
	 * 지정된 인증서 바이트열을 X509Certificate 객체로 변환하여 리턴한다. (static) <br>
	 * 
	 * @param certData
	 *            인증서의 바이트열
	 * @return X509Certificate
	 * @exception Exception
	 *                인증서를 해석할 수 없는 경우 발생
	 */
	public static X509Certificate loadCertificate(byte[] certData) throws Exception {
		X509Certificate x509cert = null;
		InputStream certs = null;

		// certData가 PEM 형식일 경우 binary 형식으로 변환
		String certDataStr = new String(certData);

		// Only input that starts exactly with the BEGIN marker is treated as PEM; leading
		// whitespace or any other prefix sends it down the DER path.
		if (certDataStr.startsWith(PEM_BEGIN_CERTIFICATE)) {
			// Keeps the text between the markers, line breaks included, for Base64 decoding; if
			// the END marker is absent, indexOf gives -1 and substring throws
			// StringIndexOutOfBoundsException, which this method does not catch.
			certDataStr = certDataStr.substring(PEM_BEGIN_CERTIFICATE.length(), certDataStr.indexOf(PEM_END_CERTIFICATE));

			try {
				certData = Base64Util.decode(certDataStr.getBytes());
				// The decoded DER is parsed by the InputStream overload; only IOException is
				// caught here, so CertificateException and NoSuchProviderException from that
				// overload reach the caller unchanged.
				x509cert = loadCertificate(new ByteArrayInputStream(certData));
			} catch (IOException ioe) {
				INISAFECore.CoreLogger(1, "바이너리 인증서 값을 Base64 인코딩 중 오류가 발생했습니다. certData=[" + Hex.dumpHex(certData) + "]");
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, ioe);
				throw new IOException("IOException : " + ioe);
			}
		} else {
			certs = new ByteArrayInputStream(certData);

			try {
				// Non-PEM input is parsed with the provider named by
				// INISAFECore.getProviderName(); any failure is logged with a hex dump of the
				// input and rethrown wrapped in a plain Exception.
				CertificateFactory cf = CertificateFactory.getInstance("X.509", INISAFECore.getProviderName());
				x509cert = (X509Certificate) cf.generateCertificate(certs);
			} catch (Exception e) {
				INISAFECore.CoreLogger(1, "X509형식의 인증서로 변환 중 오류가 발생했습니다. certData=[" + Hex.dumpHex(certData) + "]");
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
				throw new Exception(e);
			}
		}
		return x509cert;
	}

	/**
	 * 파일명으로 주어진 인증서 파일을 X509Certificate 객체로 변환하여 리턴한다. (static) <br>
	 * 
	 * @param certPath
	 *            인증서 파일명
	 * @return X509Certificate
	 */
	public static X509Certificate loadCertificateFromFile(String certPath) throws Exception {
		X509Certificate x509Cert = null;
		InputStream certStream = null;

		// A null path is rejected before any stream is opened.
		if (certPath == null)
			throw new Exception("certPath is null");

		try {
			// Parse failures, including the CertificateException from the stream overload, are
			// wrapped in a plain Exception; the stream is closed in finally and close errors are
			// ignored.
			certStream = new FileInputStream(certPath);
			x509Cert = loadCertificate(certStream);
		} catch (FileNotFoundException fe) {
			INISAFECore.CoreLogger(1, "인증서 파일이 존재하지 않습니다.certPath=[" + certPath + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, fe);
			throw new Exception(fe);
		} catch (Exception e) {
			INISAFECore.CoreLogger(1, "X509형식의 인증서로 변환 중 오류가 발생했습니다. ");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			throw new Exception(e);
		} finally {
			if (certStream != null)
				try {
					certStream.close();
				} catch (Exception e) {
				}

		}
		return x509Cert;
	}

	/**
	 * 지정된 InputStream 형태의 인증서를 X509Certificate 객체로 변환하여 리턴한다. (static)
	 * <br>
	 * 
	 * @param certStream
	 *            인증서 스트림
	 * @return X509Certificate
	 */
	public static X509Certificate loadCertificate(InputStream certStream) throws Exception {
		X509Certificate x509cert = null;

		try {
			// Parses one certificate from the stream's current position; on failure a new
			// exception of the same type is thrown carrying only the original's text, so the
			// original stack trace appears only in the log.
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Lordara");
			x509cert = (X509Certificate) cf.generateCertificate(certStream);
		} catch (CertificateException ce) {
			INISAFECore.CoreLogger(1, "X509형식의 인증서로 변환 중 오류가 발생했습니다");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, ce);
			throw new CertificateException("CertificateException : " + ce.toString());
		} catch (NoSuchProviderException npe) {
			INISAFECore.CoreLogger(1, "provider를 찾을 수 없습니다. (provider: Lordara)");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, npe);
			throw new NoSuchProviderException("NoSuchProviderException : " + npe.toString());
		}
		return x509cert;
	}

	/**
	 * 지정된 스트림에서 CRL을 읽어 X509CRL 객체로 변환하여 리턴한다.
	 * 
	 * @param stream
	 *            CRL 파일 스트림
	 * @return X509CRL
	 * @throws Exception
	 */
	public static X509CRL loadCertCRL(FileInputStream stream) throws Exception {
		X509CRL x509CRL = null;
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "Lordara");
			// The result is cast to X509CRLImpl, so the provider must return that class; a
			// different one raises ClassCastException, which none of the catches handle. The
			// caller owns the stream and must close it.
			x509CRL = (X509CRLImpl) cf.generateCRL(stream);
		} catch (CertificateException ce) {
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, ce);
			throw new CertificateException("CertificateException : " + ce);
		} catch (NoSuchProviderException npe) {
			INISAFECore.CoreLogger(1, "provider를 찾을 수 없습니다. (provider: Lordara)");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, npe);
			throw new NoSuchProviderException("NoSuchProviderException : " + npe);
		} catch (CRLException cre) {
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, cre);
			throw new CRLException("CRLException : " + cre);
		}
		return x509CRL;
	}

	/**
	 * 지정된 URL에서 다운로드한 인증서를 X509Certificate 객체로 변환하여 리턴한다. (static) <br>
	 * 
	 * @param urlStr
	 *            인증서가 있는 URL명
	 * @return X509Certificate
	 */
	public static X509Certificate loadCertFromURL(String urlStr) throws MalformedURLException, IOException {
		X509Certificate x509cert = null;
		InputStream in = null;
		try {

			// Reads the whole response body and parses it with loadCertificate(byte[]), so both
			// PEM and DER bodies are accepted.
			INISAFECore.CoreLogger(4, "urlStr: " + urlStr);

			URL urlPtr = null;
			urlPtr = new URL(urlStr);

			URLConnection conn;

			conn = urlPtr.openConnection();

			in = conn.getInputStream();
			byte encodedCert[] = null;
			try {
				// readAllBytes reads to end of stream; a read failure is logged and reported as an
				// IOException without a message.
				encodedCert = in.readAllBytes();
				in.close();
			} catch (Exception e) {
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
				throw new java.io.IOException();
			}
			try {
				// A parse failure is logged and turned into a null return rather than an
				// exception, so callers must check for null; URL and connection errors still
				// propagate.
				x509cert = loadCertificate(encodedCert);
			} catch (Exception e) {
				INISAFECore.CoreLogger(1, "URL을 통해 인증서를 읽는 중 오류가 발생했습니다. urlStr=[" + urlStr + "]");
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
				return null;
			}
		} finally {
			// The stream may already be closed after a successful read; by the Closeable contract
			// closing again has no effect, and any error is ignored.
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}

		}
		return x509cert;
	}

	/**
	 * 지정된 X509Certificate객체를 보통의 문자열형식("인증서의 데이터 나열체") 형태로 변환하여 리턴한다. - PEM 형식으로 변환하고자 할 경우,
	 * <code>X509CertificateToPem()</code>을 사용해야 한다.<br>
	 * 
	 * @param cert
	 *            인증서
	 * @return Base64 형식의 인증서 문자열
	 * @exception IOException
	 *                Base64 형식으로 변경 중 문제가 발생한 경우
	 * @exception CertificateEncodingException
	 *                인증서의 인코딩에 문제가 있는 경우
	 */
	public static String X509CertificateToStr(X509Certificate cert) throws IOException, java.security.cert.CertificateEncodingException {
		byte[] certData;

		// cert must not be null; its DER encoding is Base64-encoded without PEM markers.
		certData = cert.getEncoded();

		String hexStr = new String(Base64Util.encode(certData, false));
		return hexStr;
	}

	/**
	 * 지정된 인증서를 PEM 형태로 변환하여 리턴한다. <br>
	 * 
	 * @param cert
	 *            인증서
	 * @return PEM 형식의 인증서 문자열
	 * @exception IOException
	 *                PEM 형식으로 변경 중 문제가 발생한 경우
	 * @exception CertificateEncodingException
	 *                인증서의 인코딩에 문제가 있는 경우
	 */
	public static String X509CertificateToPem(X509Certificate cert) throws IOException, java.security.cert.CertificateEncodingException {
		String pemCert = null;

		pemCert = X509CertificateToStr(cert);

		// An empty encoding is reported as CertificateEncodingException; otherwise the Base64 body
		// is placed between the markers with newline separators.
		if (pemCert != null && !pemCert.equals(""))
			pemCert = PEM_BEGIN_CERTIFICATE + "\n" + pemCert + "\n" + PEM_END_CERTIFICATE;
		else
			throw new CertificateEncodingException("인증서 변환(PEM) 중에 오류가 발생했습니다.");

		return pemCert;
	}

	/**
	 * pem형식의 인증서를 바이너리로 변환한다.
	 * 
	 * @param pemCert
	 *            pem 인증서
	 * @return 변환된 binary 인증서
	 * @throws java.lang.Exception
	 */
	public static String binraryCert(String pemCert) throws Exception {
		try {
			INISAFECore.CoreLogger(4, "pemCert: " + pemCert);
			// Returns the Base64 text between the markers, not decoded bytes; input lacking either
			// marker comes back unchanged, and a null input fails inside the try and is reported
			// as the generic conversion Exception.
			if (pemCert.indexOf(PEM_BEGIN_CERTIFICATE) >= 0 && pemCert.indexOf(PEM_END_CERTIFICATE) >= 0)
				pemCert = pemCert.substring(PEM_BEGIN_CERTIFICATE.length(), pemCert.indexOf(PEM_END_CERTIFICATE));
		} catch (Exception ex) {
			INISAFECore.CoreLogger(1, "Pem type인증서를 바이너리로 바꾸는중 에러가 발생하였습니다.");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, ex);
			throw new Exception("an error occurred during converting the PEM certificate into binary format.");
		}
		return pemCert;
	}

	/**
	 * 지정된 ca 인증서를 이용해 해당 인증서의 유효성 검증.
	 * 
	 * @param fe_CertData
	 *            검사할 인증서 정보
	 * @param ca_CertData
	 *            ca 인증서 정보
	 * @return 검증 결과 (true or false)
	 * @throws java.lang.Exception
	 */
	public static boolean verifyCert(X509Certificate fe_CertData, X509Certificate ca_CertData) throws Exception {
		String sig_alg = null;
		boolean verify = false;
		INISignature verifier = null;
		String hashName = null;

		try {
			// 서명 알고리즘을 알아낸다.
			sig_alg = fe_CertData.getSigAlgName();

			// 서명 알고리즘이 with 이전의 값을 hashAlg 변수에 저장한다.
			// 예를 들어 SHA1withRSAEncryption 이면 SHA1
			int i = sig_alg.indexOf("with");
			// The hash name is the text before "with" in the signature algorithm name, e.g.
			// SHA256withRSA gives SHA256; a name without "with" falls back to SHA1.
			if (i >= 0)
				hashName = sig_alg.substring(0, i);
			else
				hashName = "SHA1";

			// The CA public key checks the signature over the subject certificate's TBS bytes;
			// validity dates and extensions are not examined.
			verifier = new INISignature();

			// 검증 수행
			verify = verifier.doVerify(ca_CertData.getPublicKey(), fe_CertData.getTBSCertificate(), fe_CertData.getSignature(), hashName);
			return verify;
		} catch (Exception e) {
			// Exceptions, including those from null arguments, are logged and rethrown wrapped
			// rather than turned into false.
			INISAFECore.CoreLogger(1, "CA인증서로 입력받은 인증서를 검증하는 중 오류가 발생했습니다.");
			INISAFECore.CoreLogger(1, "CA인증서 정보=[" + fe_CertData.getSubjectDN().toString() + "]");
			INISAFECore.CoreLogger(1, "검증받을 인증서 정보=[" + ca_CertData.getSubjectDN().toString() + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			throw new Exception(e);
		}
	}

	// 주어진 서버 인증서를 이용해 전자서명 검증
	public static boolean verifyServerCert(X509Certificate serverCert, String basePath) throws Exception {
		String hashHex = "";
		byte[] issuerName;

		String filePath = "";
		try {
			// The issuer DN is cast to the library's Name type to get its DER encoding; a
			// certificate whose getIssuerDN returns another type fails here, and the error is
			// rethrown wrapped.
			issuerName = ((Name) serverCert.getIssuerDN()).getEncoded();
			byte[] inHash = new INIMessageDigest().doDigest(issuerName, "MD5");

			// The file name comes from the first four MD5 bytes of the encoded issuer name taken
			// in reverse order, e.g. a digest starting 1A 2B 3C 4D gives 4d3c2b1a.0 when each byte
			// dumps as two hex digits.
			for (int i = 3; i >= 0; i--)
				hashHex = hashHex + Hex.dumpHex(inHash[i]);

			// Issuer certificates are looked up under basePath/CACert/; an unreadable file ends
			// the method with an exception before any date or signature check.
			filePath = basePath + File.separatorChar + "CACert" + File.separatorChar;
			filePath = filePath + hashHex.toLowerCase() + ".0";
			if (!(new java.io.File(filePath)).canRead()) {
				INISAFECore.CoreLogger(1, "filePath: " + filePath);
				INISAFECore.CoreLogger(1, "인증서 파일을 읽을 수 없습니다.");
				throw new Exception("[" + basePath + "]" + " the file does not exist or cannot read it. ");
			}
		} catch (Exception ex) {
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, ex);
			throw new Exception(ex);
		}

		X509Certificate issuerCert = null;

		Date today = new Date(System.currentTimeMillis());

		Date Bday = serverCert.getNotBefore();
		Date Aday = serverCert.getNotAfter();

		// The certificate must lie strictly inside its validity window; an expired or
		// not-yet-valid certificate returns false without loading the issuer.
		if (Bday.before(today) && Aday.after(today)) {
			INISAFECore.CoreLogger(4, "유효한 인증서 입니다.");
			issuerCert = loadCertificateFromFile(filePath);

			String sig_alg = serverCert.getSigAlgName();
			String hashAlg;

			// Same hash-name rule as verifyCert: text before "with", otherwise SHA1.
			int i = sig_alg.indexOf("with");
			if (i >= 0)
				hashAlg = sig_alg.substring(0, i);
			else
				hashAlg = "SHA1";

			INISignature verifier = new INISignature();
			// Only the issuer's signature is checked; the issuer certificate's own dates and chain
			// are not examined.
			boolean verifyStatus = verifier.doVerify(issuerCert.getPublicKey(), serverCert.getTBSCertificate(), serverCert.getSignature(), hashAlg);
			if (verifyStatus)
				return true;
			else
				return false;
		} else {
			INISAFECore.CoreLogger(4, "만료된 인증서 이거나 유효하지 않은 인증서 입니다.");
			return false;
		}
	}

	/**
	 * 지정된 인증서의 (CertificatePolicy) 정책등급을 알아내는 메소드를 제공한다. ==========Algorithm================= X509Certificate
	 * Interface에 정의되어 있지 않은 CertificatePolicies를 추출한다. 이를 위해 아래 과정을 거친다. 1. identifier가
	 * 2.5.29.32인 확장 값을 가져오고 2. CertificatePolicies 생성자에 넘겨 마지막 정책의 ID를 리턴한다. =============================<br>
	 * 
	 * @param certData
	 *            인증서
	 * @return policyId String
	 * @exception Exception
	 *                인증서로 정책을 읽지 못한 경우
	 */
	public static String getCertificatePolicy(X509Certificate certData) throws java.lang.Exception {
		PolicyInfo policy = null;

		// Identifier for Certificate Policy extension
		byte[] policyByteID = certData.getExtensionValue(certPoliciesOid);

		// make certificate policy
		CertificatePolicies policies = new CertificatePolicies(policyByteID);

		// Each policy is fetched in turn and only the last is kept, so with several policies the
		// last listed ID is returned, unlike getCertOID, which returns the first.
		ASN1OID[] oid = policies.getPolicyIDs();

		for (int i = 0, l = oid.length; i < l; i++) {
			policy = policies.getPolicy(oid[i]);
		}

		// An empty policy list leaves policy null and raises an exception.
		if (policy != null) {
			return policy.getPolicyID().get();
		} else {
			INISAFECore.CoreLogger(1, "인증서 정책(policy)을 가져오는 중 오류가 발생했습니다.");
			throw new Exception("an error occurred during loading a certificate policy.");
		}
	}

	/**
	 * 제출된 인증서의 인증 경로를 CPVWrapper로 검증하는 함수
	 * 
	 * @param targetCert
	 *            유저가 제출한 인증서를 나타내는 파라미터
	 * @param cpvConfName
	 *            CPVWrapper 설정 이름
	 * @param mgrName
	 *            CPVWrapper 관리자 이름
	 */
	public static boolean validate(X509Certificate targetCert, String cpvConfName, String mgrName) throws INICoreException {
		CPVWrapper cpv;
		try {
			// Only a failure to obtain the validator is logged and wrapped in INICoreException
			// here.
			cpv = CPVWrapper.getInstance(cpvConfName, mgrName);
		} catch (Exception e) {
			e.printStackTrace();
			INISAFECore.CoreLogger(1, " CertPathValidator Exception : cert path validation is fail.");
			INISAFECore.CoreLogger(1, "Cert: [" + targetCert + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			throw new INICoreException(e);
		}
		// Exceptions from cpv.validate are not caught in this overload and reach the caller; a
		// null result is the only path to false.
		CertPathValidateResult result = cpv.validate(targetCert);
		if (result != null)
			return true;
		else
			return false;
	}

	/**
	 * Passes an identity string to the validator; here every failure, including from validate, is
	 * logged and wrapped in INICoreException, and a null result gives false.
	 */
	public static boolean validate(X509Certificate targetCert, String cpvConfName, String mgrName, String identity) throws INICoreException {
		try {
			CPVWrapper cpv = CPVWrapper.getInstance(cpvConfName, mgrName);
			CertPathValidateResult result = cpv.validate(targetCert, identity);
			if (result != null)
				return true;
			else
				return false;
		} catch (Exception e) {
			INISAFECore.CoreLogger(1, " CertPathValidator Exception : cert path validation is fail. ");
			INISAFECore.CoreLogger(1, "Cert: [" + targetCert + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			throw new INICoreException(e);
		}
	}

	/**
	 * Builds a new CPVWrapper from the given properties on each call, logs the trust anchor,
	 * target public key and policy tree, and returns true; any exception yields false instead of
	 * being thrown, and a null result throws at the first getter and so also yields false.
	 */
	public static boolean validate(X509Certificate targetCert, Properties cpvProp, String mgrName) throws INICoreException {

		// Logged in place of any item the validation result does not carry.
		String trustAnchor = "Not Exists.";
		String publickey = "Not Exists.";
		String policyTree = "Not Exists.";
		try {
			CPVWrapper cpv = new CPVWrapper(cpvProp, mgrName);
			CertPathValidateResult result = cpv.validate(targetCert);
			if (result.getTrustAnchorCert() != null)
				trustAnchor = result.getTrustAnchorCert().toString();
			if (result.getPublicKey() != null)
				publickey = Hex.prettyDump(result.getPublicKey().getEncoded(), 6 * 8, ' ');
			if (result.getPolicyTree() != null)
				policyTree = result.getPolicyTree().toString();
			INISAFECore.CoreLogger(3, "Trust Anchor : " + trustAnchor);
			INISAFECore.CoreLogger(3, "Target Certificate's Public Key : " + publickey);
			INISAFECore.CoreLogger(3, "Valid Policy Tree : " + policyTree);
			return true;

		} catch (Exception e) {
			INISAFECore.CoreLogger(1, " CertPathValidator Exception : cert path validation is fail. ");
			INISAFECore.CoreLogger(1, "Cert: [" + targetCert + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			return false;
		}
	}

	/**
	 * Same as the Properties overload above, but passes identity to the validator.
	 */
	public static boolean validate(X509Certificate targetCert, Properties cpvProp, String mgrName, String identity) throws INICoreException {

		String trustAnchor = "Not Exists.";
		String publickey = "Not Exists.";
		String policyTree = "Not Exists.";
		try {
			CPVWrapper cpv = new CPVWrapper(cpvProp, mgrName);
			CertPathValidateResult result = cpv.validate(targetCert, identity);
			if (result.getTrustAnchorCert() != null)
				trustAnchor = result.getTrustAnchorCert().toString();
			if (result.getPublicKey() != null)
				publickey = Hex.prettyDump(result.getPublicKey().getEncoded(), 6 * 8, ' ');
			if (result.getPolicyTree() != null)
				policyTree = result.getPolicyTree().toString();
			INISAFECore.CoreLogger(3, "Trust Anchor : " + trustAnchor);
			INISAFECore.CoreLogger(3, "Target Certificate's Public Key : " + publickey);
			INISAFECore.CoreLogger(3, "Valid Policy Tree : " + policyTree);
			return true;

		} catch (Exception e) {
			INISAFECore.CoreLogger(1, " CertPathValidator Exception : cert path validation is fail. ");
			INISAFECore.CoreLogger(1, "Cert: [" + targetCert + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			return false;
		}
	}

	/**
	 * 입력된 사용자 인증서의 상태를 설정된 인증서 상태 검증 제공자(SCS) 순서대로 확인한다. 검증할 수 없는 경우 다음 제공자로 넘기며, OCSPGD 설정에
	 * 따라 타행/타기관 인증서 등록 페이지로의 REDIRECT 정보를 반환할 수 있다.
	 * 
	 * @param dbQuery
	 *            사용하지 않음
	 * @param scsTypes
	 *            인증서 상태 검증 제공자 종류 목록
	 * @param scsConfPaths
	 *            제공자별 설정 경로 목록
	 * @param vid_ca_type
	 *            OPPRA 에서 사용할 인증서 정책 코드
	 * @param validateUserCert
	 *            검증 대상 유저 인증서
	 * @param dbSerialNo
	 *            제공자에 전달할 클라이언트 정보
	 * @param dbConnKey
	 *            제공자에 전달할 클라이언트 정보
	 * @param redirectToken
	 *            인증서 등록 페이지 이동 방식 사용에 대한 작업 token.
	 * @return 처리 결과 Hashtable (RETURN_CODE, RETURN_MSG, SCS, INFO, REDIRECT_URL)
	 * @throws INICoreException
	 */
	public static Hashtable checkCertStatus(String dbQuery, String[] scsTypes, String[] scsConfPaths, String vid_ca_type, X509Certificate validateUserCert, String dbSerialNo, String dbConnKey, String redirectToken)
			throws INICoreException {
		Hashtable return_table = new Hashtable();

		CertStatusManager certStatusManager = null;

		// Providers are tried in array order; each either settles the result and returns, or on an
		// undetermined or unusable status hands over to the next. Leaving the loop returns an
		// empty table, e.g. when scsTypes is empty or the last provider reports invalid with an
		// error message.
		for (int i = 0; i < scsTypes.length; i++) {
			String scsType = scsTypes[i];

			String scsConfPath = null;
			// Paths pair with providers by index, and the last path is reused when paths run out,
			// e.g. types {CRL, OCSPGD, OPPRA} with paths {a, b} give OPPRA path b; an empty
			// scsConfPaths throws ArrayIndexOutOfBoundsException.
			if (i < scsConfPaths.length)
				scsConfPath = scsConfPaths[i];
			else
				scsConfPath = scsConfPaths[scsConfPaths.length - 1];

			try {
				if (scsType.equals("CRL")) {
					// The CRL store path is set through the static CRLManager setter before the
					// manager is created; the parameters object carries no path.
					CRLManager.setStoreManagerConfigPath(scsConfPath);
					CRLCertStatusManagerParameters params = new CRLCertStatusManagerParameters();
					certStatusManager = CertStatusManager.getInstance(scsType, params);
				} else if (scsType.equals("VFSVR")) {
					VFSVRCertStatusManagerParameters params = new VFSVRCertStatusManagerParameters(scsConfPath);
					certStatusManager = CertStatusManager.getInstance(scsType, params);
				} else if (scsType.equals("OCSPCD")) {
					// OCSPCD reuses the CRL parameter class and does not use scsConfPath.
					CRLCertStatusManagerParameters params = new CRLCertStatusManagerParameters();
					certStatusManager = CertStatusManager.getInstance(scsType, params);
				} else if (scsType.equals("OPPRA")) {
					if (vid_ca_type != null && !vid_ca_type.equals("")) {
						// Keeps the characters at index 1 and 2, e.g. "X12Y" becomes "12"; a code
						// shorter than three characters throws, and the catch below reports it as
						// an initialization failure with 940.
						vid_ca_type = vid_ca_type.substring(1, 3);
						if (vid_ca_type == null || vid_ca_type.equals("")) {
							INISAFECore.CoreLogger(1, "OPPRA CertPolicy, 9. OID.ini 파일에서 인증서 정책 코드(Policy Code)가 설정되어 있지 않습니다. 정책 코드를 추가 후에 다시 진행해주세요.");
							return_table.put("RETURN_CODE", "940");
							return_table.put("RETURN_MSG", "9. OID.ini 파일에서 인증서 정책 코드(Policy Code)가 설정되어 있지 않습니다. 정책 코드를 추가 후에 다시 진행해주세요.");
							return return_table;
						}

						INISAFECore.CoreLogger(4, "OPPRA CertPolicy, 9. 제출하신 인증서는 [" + vid_ca_type + "] 입니다.");
						OPPRACertStatusManagerParameters opparms = new OPPRACertStatusManagerParameters(scsConfPath);
						// The trimmed code is passed to the getInstance overload that takes a
						// policy code.
						certStatusManager = CertStatusManager.getInstance(scsType, vid_ca_type, opparms);
					} else {
						// Without a policy code the OPPRA manager is created without one; the logs
						// list the default OIDs and the certificate's first policy OID.
						INISAFECore.CoreLogger(3, "OPPRA CertPolicy, 9. 해당 정책 설정에서 CertOIDs 옵션이 빠져있거나, OID.ini 파일 내용에 문제가 있습니다.");
						INISAFECore.CoreLogger(3, "OPPRA CertPolicy, 9. OPPRA 기능을 사용하기 위해서는 반드시!!! CertOIDs 옵션을 추가해주시거나 OID.ini 파일 내용을 확인 후 올바르게 수정해주세요.");
						INISAFECore.CoreLogger(3, "OPPRA CertPolicy, 9. [_shttp_client_cert_policy_text_]값을 가져오지 못해서 디폴트 값으로 처리됩니다.");
						INISAFECore.CoreLogger(3, "OPPRA CertPolicy, 9. 디폴트로 처리되는 OID 대상은 아래와 같습니다.");
						INISAFECore.CoreLogger(3, "OPPRA CertPolicy, 9. [1.2.410.200005.1.1.5], [1.2.410.200004.5.1.1.7], [1.2.410.200004.5.4.1.2], [1.2.410.200005.1.1.2], [1.2.410.200005.1.1.1], [1.2.410.200004.5.1.1.5], [1.2.410.200004.5.4.1.1], [1.2.410.200005.1.1.6.8]");
						// getCertOID also overwrites the shared static certOid as a side effect.
						INISAFECore.CoreLogger(3, "OPPRA CertPolicy, 9. 제출하신 인증서의 oid값은 [" + getCertOID(validateUserCert) + "]입니다.");

						OPPRACertStatusManagerParameters opparms = new OPPRACertStatusManagerParameters(scsConfPath);
						certStatusManager = CertStatusManager.getInstance(scsType, opparms);
					}
				} else if (scsType.equals("OCSPGD")) {
					OCSPGDCertStatusManagerParameters params = new OCSPGDCertStatusManagerParameters(scsConfPath);
					certStatusManager = CertStatusManager.getInstance(scsType, params);
				} else {
					// An unknown provider name throws inside the try, so it ends in the same catch
					// and returns 940 instead of trying the next provider.
					INISAFECore.CoreLogger(1, "verifycert, 9. 인증서 상태 검증에 실패했습니다. [" + scsType + "] 는 지원하지 않는 인증서 상태 검증 제공자 입니다.");
					INICoreException iniex = new INICoreException();
					iniex.setErrorCode("940");
					throw iniex;
				}

			} catch (Exception e) {
				// Any initialization failure ends the whole check with 940, even if later
				// providers remain.
				INISAFECore.CoreLogger(1, "verifycert, 9. 인증서 상태 검증을 위한 CSC Provider 초기화에 실패했습니다. 상세 오류 : " + e.toString());
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);

				return_table.put("RETURN_CODE", "940");
				return_table.put("RETURN_MSG", "9. 인증서 상태 검증을 위한 CSC Provider 초기화에 실패했습니다. 상세 오류 : " + e.toString());

				return return_table;
			}

			// Client info and the certificate are set on the manager before isUsable and isValid
			// are asked.
			certStatusManager.setClientInfo(dbSerialNo, dbConnKey);
			certStatusManager.setCertificate(validateUserCert);

			if (certStatusManager.isUsable()) {
				try {
					// 인증서 유효 여부 확인
					boolean isValid = certStatusManager.isValid();

					// A valid status returns 000 with SCS naming the provider that decided it.
					if (isValid) {
						INISAFECore.CoreLogger(3, "verifycert, 9. " + scsType + " 로 인증서 상태(유효성) 검증에 성공했습니다. 유효한 인증서 입니다.");

						return_table.put("RETURN_CODE", "000");
						return_table.put("SCS", scsType);

						// 타행/타기관 인증서 등록 페이지 이동 처리
						if (scsType.equals("OCSPGD")) {
							// For OCSPGD, when its static settings enable the database query and a
							// registration URL is set, a caller with no redirectToken gets 500 and
							// REDIRECT_URL instead of the result info; any non-null token skips
							// the redirect.
							if (OCSPGDCertStatusManagerParameters.dbQuery && OCSPGDCertStatusManagerParameters.certRegURL != null) {
								if (redirectToken == null) {
									INISAFECore.CoreLogger(3, "verifycert, 9. " + scsType + " 에 의해 타행/타기관 인증서 등록 페이지로 이동합니다.(redirect)");
									return_table.put("RETURN_CODE", "500");
									return_table.put("RETURN_MSG", "9. " + scsType + " 에 의해 타행/타기관 인증서 등록 페이지로 이동합니다.(redirect)");

									// 인증서 등록을 요청할 서버url
									return_table.put("REDIRECT_URL", OCSPGDCertStatusManagerParameters.certRegURL);
									return return_table;
								}
							}
						}

						// 결과 정보
						HashMap resultInfo = certStatusManager.getResultInfo();

						return_table.put("RETURN_CODE", "000");
						// INFO carries the provider's result map alongside SCS.
						return_table.put("INFO", resultInfo);

						return return_table;

					} else {
						// 인증서가 유효하지 않은 경우
						// 에러 메시지가 있으면 다음 Provider 로 넘긴다.
						String errMsg = certStatusManager.getErrorMessage();
						// A non-empty error message is only logged and the loop moves on; on the
						// last provider this leaves the table empty.
						if (errMsg != null && !errMsg.equals("")) {
							INISAFECore.CoreLogger(1, "verifycert, 9. " + errMsg);
						}
						// 효력 정지된 인증서인 경우
						else if (certStatusManager.isInefficacy()) {
							// Without an error message, a suspended certificate returns 939, and
							// any other invalid status is treated as revoked and returns 938.
							INISAFECore.CoreLogger(3, "verifycert, 9. 인증서가 효력 정지되어 현재는 사용할 수 없습니다. 처리 Provider : " + scsType);

							return_table.put("RETURN_CODE", "939");
							return_table.put("RETURN_MSG", "verifycert, 9. 인증서가 효력 정지되어 현재는 사용할 수 없습니다. 처리 Provider : " + scsType);

							return return_table;
						} else {
							INISAFECore.CoreLogger(1, "verifycert, 9. 인증서가 폐기 되어 더이상 사용할 수 없습니다. 처리 Provider : " + scsType);

							return_table.put("RETURN_CODE", "938");
							return_table.put("RETURN_MSG", "verifycert, 9. 인증서가 폐기 되어 더이상 사용할 수 없습니다. 처리 Provider : " + scsType);

							return return_table;
						}
					}
				} catch (UndeterminedCertStatusException ucse) {
					// An undetermined status moves on to the next provider; on the last one it
					// returns 940 with no RETURN_MSG.
					if (i < scsTypes.length - 1) {
						INISAFECore.CoreLogger(1, "verifycert, 9. " + scsType + " 로 현재 인증서 상태 검증에 실패하여 다음 Provider 로 처리를 넘깁니다. 요약 정보 : " + ucse.getMessage());
						INISAFECore.CoreLogger(1, "verifycert, >> 상세 정보 : " + ucse.toString());
						// The underlying cause, when the exception carries one, is logged as well.
						Exception oriEx = ucse.getCauseException();
						if (oriEx != null)
							INISAFECore.CoreLogger(1, "verifycert, >> 원인 정보 : " + oriEx.toString());
					} else {
						INISAFECore.CoreLogger(1, "verifycert, 9. " + scsType + " 로 현재 인증서 상태 검증에 실패 했습니다.");
						INISAFECore.CoreLogger(1, "verifycert, >> 상세 정보 : " + ucse.toString());
						Exception oriEx = ucse.getCauseException();
						if (oriEx != null)
							INISAFECore.CoreLogger(1, "verifycert, >> 원인 정보 : " + oriEx.toString());

						return_table.put("RETURN_CODE", "940");
						return return_table;
					}
				} catch (Exception e) {
					// Any other error while checking stops the loop with 940 rather than trying
					// the next provider.
					INISAFECore.CoreLogger(1, "verifycert, 9. " + scsType + " 로 현재 인증서 상태를 검증하는 도중 오류가 발생했습니다.");
					INISAFECore.CoreLogger(1, "verifycert, >> 상세 정보 : " + e);

					return_table.put("RETURN_CODE", "940");
					return_table.put("RETURN_MSG", "verifycert, 9. " + scsType + " 로 현재 인증서 상태를 검증하는 도중 오류가 발생했습니다.");

					return return_table;
				}
			} else {
				// An unusable manager is skipped the same way: the next provider if one remains,
				// otherwise 940 with no message.
				if (i < scsTypes.length - 1) {
					INISAFECore.CoreLogger(3, "verifycert, 9. " + scsType + " 로는 현재 인증서 상태를 검증할 수 없어 다음 Provider 로 처리를 넘깁니다. 사유 : (" + certStatusManager.getErrorMessage() + ")");
				} else {
					INISAFECore.CoreLogger(1, "verifycert, 9. " + scsType + " 로는 현재 인증서 상태를 검증할 수 없습니다. 사유 : (" + certStatusManager.getErrorMessage() + ")");
					INISAFECore.CoreLogger(1, "verifycert, 9. 현재 설정된 모든 Provider 로 상태를 검증할 수 없는 인증서이므로 오류로 처리합니다. 사유 : (" + certStatusManager.getErrorMessage() + ")");

					return_table.put("RETURN_CODE", "940");
					return return_table;
				}
			}
		}

		return return_table;
	}

	/**
	 * 인증서의 확장 키 용도(2.5.29.37)에 HSM 용도 OID가 있는지 확인한다.
	 * 
	 * @param certData
	 *            대상 인증서
	 * @return HSM 용도가 있으면 true
	 */
	public static boolean isHSMCert(X509Certificate certData) throws com.lordara.core.exception.INICoreException {
		// A null certificate or one without extended key usage gives false; an extension that
		// fails to parse is logged and also gives false.
		if (certData == null)
			return false;

		byte[] extData = null;

		final String EXT_OID = "2.5.29.37";
		final String VID_TAG = "1.2.410.200004.10.1.2";

		extData = certData.getExtensionValue(EXT_OID);

		if (extData == null) {
			INISAFECore.CoreLogger(3, "Extended key usage(2.5.29.37)값이 존재하지 않습니다.");
			return false;
		}

		ExtKeyUsage extKeyUsage = null;
		try {
			extKeyUsage = new ExtKeyUsage(extData);
		} catch (Exception eex) {
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, eex);
		}

		// True only when the extension parsed and lists VID_TAG as a usage.
		if (extKeyUsage != null && extKeyUsage.isProperUsage(VID_TAG)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 인증서의 CertificatePolicies 확장에서 첫 번째 정책 OID를 읽어 반환한다.
	 * 
	 * @param certData
	 *            인증서
	 * @return 정책 OID, 없거나 오류가 나면 null
	 */
	public static String getCertOID(X509Certificate certData) {
		// Returns the trimmed OID name of the first policy and stores it in the static certOid
		// also written by checkOID; null for a null certificate, a missing or empty extension, no
		// policies, or any parse error.
		if (certData == null)
			return null;
		Enumeration en = null;
		byte[] extData = certData.getExtensionValue("2.5.29.32");

		try {
			if ((extData == null) || (extData.length == 0))
				return null;

			CertificatePolicies extKeyUsage = new CertificatePolicies(extData);
			en = extKeyUsage.elements();

			if (!en.hasMoreElements())
				return null;

			PolicyInfo policyInfo = (PolicyInfo) en.nextElement();
			certOid = (policyInfo.getPolicyID().getName()).trim();

			return certOid;
		} catch (Exception e) {
			INISAFECore.CoreLogger(1, "인증서에서 OID값을 읽는 중 오류가 발생했습니다.");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
			return null;
		}
	}

	/**
	 * 하나의 인증서에 두개 이상의 OID가 값이 들어있는 경우에 대한 처리
	 */
	public static String[] getCertOIDs(X509Certificate certData) {
		Vector<String> oids = new Vector<String>();

		if (certData == null) {
			return null;
		}

		byte[] extData = certData.getExtensionValue("2.5.29.32");

		try {
			// Null is returned only for a null certificate or a missing or empty extension;
			// otherwise every policy OID is collected in extension order.
			if ((extData == null) || (extData.length == 0)) {
				return null;
			}

			CertificatePolicies extKeyUsage = new CertificatePolicies(extData);
			Enumeration<?> policyEnum = extKeyUsage.elements();
			PolicyInfo policyInfo = null;

			while (policyEnum.hasMoreElements()) {
				policyInfo = (PolicyInfo) policyEnum.nextElement();
				oids.addElement((policyInfo.getPolicyID().getName()).trim());
			}

		} catch (Exception e) {
			// A parse error partway is logged, and the OIDs read so far are returned, possibly as
			// an empty array rather than null.
			INISAFECore.CoreLogger(1, "인증서에서 OID값을 읽는 중 오류가 발생했습니다.");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
		}

		return oids.toArray(new String[0]);
	}

	/**
	 * 인증서 값 내에 ExtKeyUsage 키값이 있는지 확인 하여 텍스트와 OID 값 스트링에 토큰 값을 붙여서 결과값을 설정한다.
	 * 
	 * @param certData
	 *            인증서
	 * @param usage_oid_data
	 *            OID와 용도 텍스트 매핑
	 */
	public static void getX509ExtensionInfo(X509Certificate certData, java.util.HashMap usage_oid_data) throws Exception {
		byte[] extData = null;

		final String EXT_OID = "2.5.29.37";

		// certData must not be null; getExtensionValue is called on it directly.
		extData = certData.getExtensionValue(EXT_OID);

		if (extData == null) {
			// With no extension the StringBuffers are not reset, so the getters still return what
			// the previous call built.
			x509Extnull = null;
		} else {
			x509Extnull = "";
			ExtKeyUsage extKeyUsage = null;

			try {
				extKeyUsage = new ExtKeyUsage(extData);

				// New buffers are created only when the extension is present, so callers holding
				// the old buffer objects keep the old contents.
				sbufTxt = new StringBuffer();
				sbufOid = new StringBuffer();

				// Keys are tested in the map's iteration order, and each matching key adds its
				// text to sbufTxt and itself to sbufOid, e.g. matches k1 and k2 give "t1,t2" and
				// "k1,k2". A non-String key makes the copy throw ArrayStoreException, which is
				// caught and rethrown below.
				String keyArray[] = (String[]) usage_oid_data.keySet().toArray(new String[0]);
				for (int i = 0; i < keyArray.length; i++) {
					String key = keyArray[i];
					if (extKeyUsage.isProperUsage(key)) {
						// A comma goes before every entry but the first, in both buffers together,
						// keeping them aligned.
						if (sbufTxt.length() > 0) {
							sbufTxt.append(',');
							sbufOid.append(',');
						}
						sbufTxt.append((String) usage_oid_data.get(key));
						sbufOid.append(key);
					}
				}
			} catch (Exception eex) {
				INISAFECore.CoreLogger(1, "제출된 인증서에서  확장 키 용도(extKeyUsage)을 추출하는 도중 오류가 발생했습니다.");
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, eex);
				throw new Exception("an error occurred during extracting extKeyUsage from the user certificate." + eex.toString());
			}
		}
	}

	/**
	 * Returns the shared buffer itself, not a copy, as built by the latest getX509ExtensionInfo
	 * call that found the extension.
	 */
	public static StringBuffer getKeyUsageText() {
		return sbufTxt;
	}

	/**
	 * Returns the shared OID buffer itself, in the same order as getKeyUsageText.
	 */
	public static StringBuffer getKeyUsageOID() {
		return sbufOid;
	}

	/**
	 * Null means the latest getX509ExtensionInfo call found no extended key usage extension; the
	 * empty string means it did.
	 */
	public static String getx509ExtensionObj() {
		return x509Extnull;
	}

	/**
	 * 대상 인증서에서 Subject Public Key만 뽑아내는 기능
	 * 
	 * @param cert
	 *            대상 인증서
	 */
	public static byte[] getSimplePublicKeyInfo(X509Certificate cert) {
		// A null cert throws before the try; parsing the encoded public key info to pull out the
		// key bytes is logged on failure and gives null.
		byte[] spki = cert.getPublicKey().getEncoded();
		byte[] pubKey = null;

		PublicKeyInfo publicKey = null;
		try {
			// 공개키정보 확인을 위한 작업
			publicKey = new PublicKeyInfo(spki);

			pubKey = publicKey.getPublicKeyAsByteArray();
		} catch (Exception e) {
			INISAFECore.CoreLogger(1, "인증서에서 공개키 정보를 읽는 중 오류가 발생했습니다.(코스콤 포맷의 공개키 정보)");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
		}

		return pubKey;
	}

	/**
	 * 대상 인증서에서 SubjectDN 의 CN 값만 뽑아내는 기능
	 * 
	 * @param cert
	 *            대상 인증서
	 */
	public static String getSubjectDN(X509Certificate cert) {
		String dn = null;
		try {
			// The subject DN is cast to the library's Name type and its first CN returned; any
			// failure, such as another DN class or no CN, is swallowed and gives null.
			dn = ((Name) cert.getSubjectDN()).get("CN")[0];
		} catch (Exception e) {
		}
		return dn;
	}

	/**
	 * AuthorityKeyIdentifier 값을 뽑아내는 메서드
	 * 
	 * @param cert
	 *            대상 인증서
	 * @return key identifier, 없거나 오류가 나면 null
	 */
	public static byte[] getAuthorityKeyIdentifierKeyID(X509Certificate cert) {
		byte[] kidByteArray = null;

		try {
			// Every exception is swallowed, so a null return does not tell a missing extension
			// from a malformed one.
			AuthorityKeyIdentifier authKid = new AuthorityKeyIdentifier(cert.getExtensionValue("2.5.29.35"));
			kidByteArray = authKid.getKID();
		} catch (Exception e) {
		}

		return kidByteArray;
	}

	/**
	 * SKI 값을 뽑아내는 메서드
	 * 
	 * @param cert
	 *            대상 인증서
	 * @return key identifier, 없거나 오류가 나면 null
	 */
	public static byte[] getSubjectKeyIdentifierKeyID(X509Certificate cert) {
		byte[] kidByteArray = null;

		try {
			// As with the authority key identifier, all exceptions are swallowed and null does not
			// say why.
			SubjectKeyIdentifier subKid = new SubjectKeyIdentifier(cert.getExtensionValue("2.5.29.14"));
			kidByteArray = subKid.getKID();
		} catch (Exception e) {
		}

		return kidByteArray;
	}

	/**
	 * 전달된 인증서의 CRL Distribution Point 정보를 확인하는 메서드
	 * 
	 * @param cert
	 *            대상 인증서
	 */
	public static String getCRLDistPoints(X509Certificate cert) {
		String crlUrl = "";
		try {
			// Any exception gives null, while distribution points that yield no name give the
			// empty string.
			CRLDistPoints problem = new CRLDistPoints(cert.getExtensionValue("2.5.29.31"));

			if (problem.equals(""))
				return null;

			Enumeration en = problem.elements();
			DistPoint o = null;
			GeneralNames names = null;
			// For each point, the first GeneralName of its full name replaces crlUrl, so the last
			// point's first name wins, e.g. points P1{u1,u2} and P2{u3} give u3.
			while (en.hasMoreElements()) {
				o = (DistPoint) en.nextElement();
				names = o.getFullName();

				// A point without a full name stops the walk, keeping what earlier points set; if
				// it is the first point the result stays empty.
				if (names == null)
					break;

				Enumeration subNames = names.elements();
				GeneralName subName = null;
				while (subNames.hasMoreElements()) {
					subName = (GeneralName) subNames.nextElement();
					crlUrl = subName.toString();
					break;
				}
			}
		} catch (Exception e) {
			return null;
		}

		return crlUrl;
	}

	/**
	 * 전달된 인증서의 AuthorityInfoAccess 정보를 확인하는 메서드
	 * 
	 * @param cert
	 *            대상 인증서
	 */
	public static String getAuthorityInfoAccess(X509Certificate cert) {
		String aiaUrl = null;
		String oid_aia = "1.3.6.1.5.5.7.1.1";
		String oid_ocsp = "1.3.6.1.5.5.7.48.1";

		com.lordara.x509.X509CertImpl initeCert = null;
		try {
			// The certificate is re-parsed from its DER encoding into the library's own
			// X509CertImpl before its extensions are read; encoding errors give null.
			initeCert = new com.lordara.x509.X509CertImpl(cert.getEncoded());
		} catch (CertificateEncodingException e) {
			e.printStackTrace();

			return null;
		} catch (CertificateException e) {
			e.printStackTrace();

			return null;
		}

		// AIA 확장이 없으면 null 반환
		if (initeCert.getExtensionValue(oid_aia) == null)
			return null;

		Enumeration element = null;

		try {
			// The extension is read again and parsed into access descriptions; a parse error gives
			// null.
			AuthorityInfoAccess aiaValue = new AuthorityInfoAccess(initeCert.getExtensionValue(oid_aia));
			element = aiaValue.elements();
		} catch (ASN1Exception e) {
			e.printStackTrace();

			return null;
		}

		AccessDescription ad;
		// Returns the name of the first access description whose method equals oid_ocsp; if none
		// matches the result stays null.
		while (element.hasMoreElements()) {
			ad = (AccessDescription) element.nextElement();

			if (ad.getMethod().equals(oid_ocsp)) {
				aiaUrl = ad.getName().toString();
				break;
			}
		}

		return aiaUrl;
	}

	/**
	 * 정책넘버를 가진 certificate와 정책 데이터를 가진 Properties 비교 검증
	 * 
	 * @param fe_CertData
	 *            대상 인증서
	 * @param prop
	 *            정책정보를 가진 properties
	 * @return 비교결과
	 * @throws INICoreException
	 *             , Exception
	 */
	public boolean checkOID(X509Certificate fe_CertData, Properties prop) throws com.lordara.core.exception.INICoreException, java.lang.Exception {

		// A null certificate, or a missing or empty policies extension, throws INICoreException
		// instead of returning false.
		if (fe_CertData == null) {
			INISAFECore.CoreLogger(1, "인증서 값이 존재하지 않습니다.");
			throw new com.lordara.core.exception.INICoreException("certificate does not exist.");
		}

		Enumeration en = null;
		byte[] extData = fe_CertData.getExtensionValue("2.5.29.32");

		if ((extData == null) || (extData.length <= 0)) {
			INISAFECore.CoreLogger(1, "Certificate Policies(2.5.29.32)값이 존재하지 않습니다.");
			throw new com.lordara.core.exception.INICoreException();
		}

		CertificatePolicies extKeyUsage = new com.lordara.x509.extensions.CertificatePolicies(extData);
		en = extKeyUsage.elements();

		// Policies are checked in order; the first whose OID appears in prop as a value or a key
		// returns true, e.g. prop {gold=1.2.3} matches OID 1.2.3 by value and OID gold by key.
		// policyOid and the static certOid are left at the matching policy, or at the last one
		// examined when none match.
		while (en.hasMoreElements()) {
			PolicyInfo policyInfo = (PolicyInfo) en.nextElement();

			policyOid = policyInfo.getPolicyID();

			certOid = (policyOid.getName()).trim();

			// 1.OID 테이블에서 OID 추출하여 인증서에 해당 OID가 있는가 Value를 비교한다.
			if (prop.containsValue(certOid)) {
				return true;
			}

			// 2.인증서의 OID와 OID 테이블에 대한 Key 를 비교 한다.
			if (prop.containsKey(certOid)) {
				return true;
			}

		}

		return false;
	}

	/**
	 * 해당 인증서에서 정책 OID값을 얻는다.
	 * 
	 * @return certOid을 리턴
	 */
	public String getCertOID() {
		// Returns the shared static value last written by checkOID or the static getCertOID on any
		// instance or thread, not necessarily by this object.
		return certOid;
	}

	public boolean checkVID(X509Certificate userCert, String IdNumber, byte[] randomChallenge64) throws INICoreException, Exception {
		// A null IdNumber throws NullPointerException here, before the char[] overload's own
		// check.
		return checkVID(userCert, IdNumber.toCharArray(), randomChallenge64);
	}

	public boolean checkVID(X509Certificate userCert, char[] IdNumber, byte[] randomChallenge64) throws INICoreException, Exception {

		if (userCert == null || userCert.equals("")) {
			INISAFECore.CoreLogger(1, "인증서 값이 존재하지 않습니다.");
			throw new INICoreException("certificate does not exist.");
		}

		// Missing ID or challenge input is rejected before any instance state changes.
		if (IdNumber == null || IdNumber.length == 0) {
			INISAFECore.CoreLogger(1, "주민등록 번호값이 존재하지 않습니다.");
			throw new com.lordara.core.exception.INICoreException("the identification value for checking id does not exist.");
		}

		if (randomChallenge64 == null || randomChallenge64.equals("")) {
			INISAFECore.CoreLogger(1, "본인확인용 랜덤값이 존재하지 않습니다.");
			throw new com.lordara.core.exception.INICoreException("a random value for checking id does not exist.");
		}

		// State is stored before the certificate is examined, so it stays set even when a later
		// step throws.
		this.idNumber = IdNumber;
		vidRandom = Base64Util.decode(randomChallenge64);

		// SubjectAltName 확장
		byte[] extData = userCert.getExtensionValue("2.5.29.17");
		boolean isAlternativeName = false;

		// Only otherName entries (type 0) carrying the OID tested below are decoded; the first
		// such entry is used and the loop stops.
		if (extData != null) {
			SubjectAltName subjectAltName = new SubjectAltName(extData);
			Enumeration altNameEnum = subjectAltName.elements();
			GeneralName generalName = null;
			AnotherName anotherName = null;
			byte[] vidByteValue = null;

			while (altNameEnum.hasMoreElements()) {
				generalName = (GeneralName) altNameEnum.nextElement();

				// otherName 타입만 처리
				if (generalName.getType() != 0) {
					continue;
				}

				anotherName = (AnotherName) generalName.getGeneralNameInterface();

				if (!anotherName.getOID().equals("1.2.410.200004.10.1.1")) {
					continue;
				}

				vidByteValue = anotherName.getBytes();
				IdentifyData identifyData = new IdentifyData();

				try {
					// The entry's bytes are decoded as IdentifyData; user info, VID, hash
					// algorithm and hashed data must each be present or INICoreException is
					// thrown.
					identifyData.decode(vidByteValue);
				} catch (ASN1Exception ae) {
					INISAFECore.CoreLogger(1, "ASN1 Decode exception occured");
					LogUtil.writeStackTrace(INISAFECore.CoreLogger, ae);
					throw new INICoreException("ASN1 Decode exception occured");
				}

				userInfo = identifyData.getUserInfo();

				if (userInfo == null)
					throw new INICoreException("ASN1 Decode exception occured");

				vid = userInfo.getVID();

				if (vid == null)
					throw new INICoreException("ASN1 Decode exception occured");

				hashAlgorithmId = vid.getHashAlgorithmID();

				if (hashAlgorithmId == null)
					throw new INICoreException("ASN1 Decode exception occured");

				vidHashedData = vid.getHashedData();

				if (vidHashedData == null)
					throw new INICoreException("ASN1 Decode exception occured");

				isAlternativeName = true;

				break;
			}

			// With no matching entry, userInfo and vid keep their earlier values; on a fresh
			// instance they are null and this throws, while on a reused one this passes and the
			// isAlternativeName test below throws instead.
			if (userInfo == null || vid == null) {
				throw new INICoreException("an error occurred during the VID validation.");
			}
		} else {
			INISAFECore.CoreLogger(1, "인증서 내에 SubjectAlternativeName(vid확인 용)값이 존재하지 않습니다.");
			throw new INICoreException("SubjectAlternativeName for checking VID does not exist in the certificate.");
		}

		if (isAlternativeName) {
			DEREncoder encoder = new DEREncoder();
			VID verifyVID = new VID();
			// A VID is rebuilt from the supplied ID number and decoded random value and
			// DER-encoded, to be hashed the same way as the stored one.
			verifyVID.setIDNAndRandom(idNumber, vidRandom);

			try {
				verifyVID.encode(encoder);
			} catch (Exception e) {
				INISAFECore.CoreLogger(1, "ASN1 Encode exception occured");
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
				throw new INICoreException("ASN1 Encode exception occured");
			}

			byte[] vidBytes = encoder.toByteArray();
			// Uses the digest algorithm named in the certificate's VID, from the provider named in
			// the call.
			MessageDigest md = MessageDigest.getInstance(getVIDHashAlgorithm(), "Lordara");
			md.update(vidBytes);

			// digest() resets the MessageDigest, so the second update hashes the first digest
			// alone, giving H(H(encoded VID)).
			vidBytes = md.digest();
			md.update(vidBytes);
			vidBytes = md.digest();
			twiceHash = vidBytes;

			// Identity is confirmed only when the certificate's stored hash equals the recomputed
			// double hash byte for byte.
			return (vidHashedData != null) && ArrayComparator.equals(vidHashedData, vidBytes);
		} else {
			INISAFECore.CoreLogger(1, "This Certificate is existed SubjectAlternativeName extension but not existed extension for verification of  your identication");
			throw new INICoreException("This Certificate is existed SubjectAlternativeName extension but not existed extension for verification of  your identication");
		}
	}

	public String getVIDHashAlgorithm() {
		// Throws NullPointerException until checkVID has read a hash algorithm.
		return hashAlgorithmId.getAlgName();
	}

	public String getIDNumber() {
		// Throws until checkVID has stored an ID number.
		return new String(idNumber);
	}

	/**
	 * Returns the stored array itself, so changes made by the caller affect this object; the same
	 * holds for getTwiceHash and getVID.
	 */
	public byte[] getVIDRandom() {
		return vidRandom;
	}

	public byte[] getTwiceHash() {
		return twiceHash;
	}

	public byte[] getVID() {
		return vidHashedData;
	}

}
