/*
 * Checks an X.509 certificate's policy OID against an allow list read from a properties file, and
 * maps OID prefixes to two-digit issuer codes. loadProperties must succeed first, because checkOID
 * looks up the extracted OID in the Properties object that loading fills. getCertOID hands
 * extraction to an x509CertificateInfo held by each instance. getCertIssuer needs only an OID
 * string and no loaded file. Failures while loading or checking are logged and raised as
 * OIDException.
 */
package com.lordara.inibase.util.oid;

import com.lordara.core.INISAFECore;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.util.LogUtil;
import com.lordara.core.x509.x509CertificateInfo;

import java.io.FileInputStream;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Properties;

public class CertOIDUtil {
	/**
	 * Path of the loaded file, set only after the properties have loaded without error.
	 */
	private String		config		= null;
	/**
	 * Stays null until the first loadProperties call, and once non-null it stops any later
	 * loading.
	 */
	private Properties	properties	= null;

	private x509CertificateInfo x509cert = new x509CertificateInfo();

	public static final String YESSIGN		= "01";	// YESSIGN
	public static final String NCA			= "02";	// NCA
	public static final String CROSSCERT	= "03";	// CROSSCERT
	public static final String SIGNKOREA	= "04";	// SIGNKOREA
	public static final String KICA			= "05";	// KICA
	public static final String TRADESIGN	= "06";	// TRADESIGN

	public void loadProperties(String filename) throws OIDException {
		// Loading happens once per instance, so a later call with another file name keeps the
		// first contents.
		if (properties == null) {
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(filename);
				properties = new Properties();
				properties.load(fis);

				int c = 0;
				Enumeration enumeration = properties.propertyNames();
				while (enumeration.hasMoreElements()) {
					String name = (String)enumeration.nextElement();
					if (name.startsWith("Valid_CertPolicyID.")) {
						c++;
					}
				}

				this.config = filename;
			} catch (Exception e) {
				INISAFECore.CoreLogger(1, "CertOIDUtil : jCERTOID.properties 파일 로딩 중 오류가 발생했습니다. [" + e.getMessage() + "]");
				LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);

				throw (new OIDException("CertOIDUtil loadProperties Exception"));
			} finally {
				try {
					if (fis != null) fis.close();
				} catch (Exception e) {
					LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
				}
			}
		}
	}

	public boolean checkOID(X509Certificate cert) throws INICoreException {
		boolean oidcheck = false;
		String userOID = null;

		try {
			userOID = getCertOID(cert);
			// Matches property values, not keys, by exact string equality: an OID is allowed when
			// it is the value of any entry. If loadProperties has not succeeded, properties is
			// null here, and the resulting exception is reported as OIDException below.
			oidcheck = properties.containsValue(userOID);

			if ( oidcheck ) {
				INISAFECore.CoreLogger(4, "Cert OID : [" + userOID + "]");
				INISAFECore.CoreLogger(4, "OID Verify Result : [TRUE]");
			} else {
				INISAFECore.CoreLogger(1, "Cert OID : [" + userOID + "]");
				INISAFECore.CoreLogger(1, "OID Verify Result : [FALSE]");
			}

			return oidcheck;
		} catch (Exception e) {
			INISAFECore.CoreLogger(1, "CertOIDUtil : OID 검증 중 오류가 발생했습니다. [" + e.getMessage() + "]");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);

			throw (new OIDException("Failed to check OID"));
		}
	}

	public String getCertOID(X509Certificate cert) {
		return x509cert.getCertOID(cert);
	}

	public String getCertIssuer(String oid) {
		String Issuer = null;

		// Prefix tests: for example "1.2.410.200004.5.2.1.2" starts with the first prefix and
		// yields KICA, "05". An OID that matches no prefix returns null.
		if ( oid.startsWith("1.2.410.200004.5.2.1") ) {
			// KICA
			Issuer = KICA;
		} else if ( oid.startsWith("1.2.410.200004.5.1.1") ) {
			// SignKorea
			Issuer = SIGNKOREA;
		} else if ( oid.startsWith("1.2.410.200005.1.1") ) {
			// Yessign
			Issuer = YESSIGN;
		} else if ( oid.startsWith("1.2.410.200004.5.3.1") ) {
			// NCA
			Issuer = NCA;
		} else if ( oid.startsWith("1.2.410.200004.5.4.1") ) {
			// CROSSCERT
			Issuer = CROSSCERT;
		} else if ( oid.startsWith("1.2.410.200012.1.1") ) {
			// TRADESIGN
			Issuer = TRADESIGN;
		}

		return Issuer;
	}
}
