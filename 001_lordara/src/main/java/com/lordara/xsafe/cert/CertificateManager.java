/*
 * Keeps in-memory lists of CA certificates and of user certificates (signing, KM and GPKI
 * encryption) read through CertStorageManager, and offers lookup, filtering, password, VID,
 * import/export and save operations on them. Constructors set the Android context, load
 * certificate policy OIDs (from an asset or a config file) and then fill the lists. Most per-index
 * operations find a CertInfo by its index field, take its certPath or priPath and pass that path
 * to CertStorageManager or CertUtil. Passwords arriving as keypad input are decrypted with
 * KeyPadCipher according to a cipherMode, and the decrypted copies are zeroed in finally blocks.
 * The static fields certPolicies, issuerDnFilter and englishLocale are shared by all instances and
 * feed every list load.
 */
package com.lordara.xsafe.cert;

import android.content.Context;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.Attribute;
import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.x509.X509CertImpl;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SignerInfo;
import com.lordara.pki.util.Base64Util;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.storage.CertStorageManager;
import com.lordara.xsafe.util.ContextManager;
import com.lordara.xsafe.util.Converter;
import com.lordara.xsafe.util.StorageUtil;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Manages user and CA certificates kept in the configured storage.
 */
public class CertificateManager {
	
	/**
	 * Both filters are taken from CertUtil; this class only re-exposes them.
	 */
	public static final FileFilter CERT_FILTER = CertUtil.certFilter;
	public static final FileFilter KEY_FILTER = CertUtil.keyFilter;
	/**
	 * Built with a null extension list, unlike the certificate and key filters above.
	 */
	public static final FileFilter ANY_FILE_FILTER = new InnerExtensionFilter(null);
	/**
	 * Directory filter given the single name "USER".
	 */
	public static final FileFilter USER_DIRECTORY_FILTER = new InnerDirectoryFilter(
			new String[] { "USER" });	
	
	/**
	 * Used nowhere else in this class.
	 */
	public static final String PRODUCT_NAME_SHORT = "INISAFEXSafe";
	
	/** Filter applied to the issuer DN when loading certificates */
	public static volatile String issuerDnFilter = "O";
	/** Whether the English OID properties are used */
	public static volatile boolean englishLocale;
	/** Certificate policy OIDs read from the properties */
	public static volatile String[] certPolicies;

	/**
	 * Each load assigns new list objects to these fields rather than clearing them, so a list
	 * reference obtained earlier from a getter keeps its old contents after a reload.
	 */
	public ArrayList<CertInfo> caCertList = new ArrayList<CertInfo>();
	/**
	 * Holds the signing (user) certificates; every index-based lookup for signing, VID and
	 * deletion searches this list.
	 */
	public ArrayList<CertInfo> certList = new ArrayList<CertInfo>();
	/**
	 * Filled from element 1 of the array CertStorageManager.loadUserCertList returns.
	 */
	public ArrayList<CertInfo> kmCertList = new ArrayList<CertInfo>();
	/**
	 * Filled from element 2 of that array; searched by the GPKI path getters and by
	 * findCertInfosByIndex.
	 */
	public ArrayList<CertInfo> gpkiEncCertList = new ArrayList<CertInfo>();
	/**
	 * Stays null when a context-less constructor is used; init then reads the OID file from the
	 * classpath instead of the assets.
	 */
	public Context context;
	
	static {
		// Runs once when the class is first loaded, before any constructor or static method of
		// this class executes.
		LordaraProvider.changeMode();
	}
	
	/**
	 * Without a license the constructor returns at once: the context stays null, ContextManager is
	 * not updated, and all four lists stay empty.
	 */
	public CertificateManager(Context context) {
		if (!INISAFEXSAFE.hasLicense()) return;
		
		this.context = context;
		ContextManager.setContext(context);
		init();
		loadAllCertificates();
	}
	
	/**
	 * Unlike the other constructors this one does not check hasLicense; a non-null stream is
	 * installed first, and an INIXSAFEException from setLicense propagates before any field is
	 * set.
	 */
	public CertificateManager(Context context, InputStream licenseInput) 
			throws INIXSAFEException {
		
		// A null stream skips the license step and loading goes ahead with whatever license is
		// already installed.
		if (licenseInput != null) {
			INISAFEXSAFE.setLicense(licenseInput);
		}
		
		this.context = context;
		// The context is registered before init so that init can open the OID asset through it.
		ContextManager.setContext(context);
		init();
		loadAllCertificates();
	}
	
	
	/**
	 * Reads policies through loadConfig instead of init, so the OID asset is not read here and the
	 * config file's CertPolicy entries replace the shared certPolicies.
	 */
	public CertificateManager(Context context, String configPath) {
		if (!INISAFEXSAFE.hasLicense()) return;
		
		this.context = context;
		ContextManager.setContext(context);		
		loadConfig(configPath);
		loadAllCertificates();
	}
	
	/**
	 * Loads the lists from the given storage type, but later path-based reads in this class still
	 * pass INISAFEXSAFE.getUseStorageType(), not this value.
	 */
	public CertificateManager(Context context, int useStorageType) {
		if (!INISAFEXSAFE.hasLicense()) return;
		
		this.context = context;
		ContextManager.setContext(context);
		init();
		
		loadAllCertificatesFromStorage(useStorageType);
	}
	
	/**
	 * With no context, init falls back to the "/assets/" classpath resource and storage calls
	 * receive a null context.
	 */
	@Deprecated
	public CertificateManager() {
		if (!INISAFEXSAFE.hasLicense()) return;
		
		init();
		loadAllCertificates();
	}
	
	@Deprecated
	public CertificateManager(InputStream licenseInput) throws INIXSAFEException {
		if (licenseInput != null) {
			INISAFEXSAFE.setLicense(licenseInput);
		}
		
		init();
		loadAllCertificates();
	}
	
	@Deprecated
	public CertificateManager(String configPath) {
		if (!INISAFEXSAFE.hasLicense()) return;
		
		loadConfig(configPath);
		loadAllCertificates();
	}
	
	/**
	 * Empty body; calling it has no effect.
	 */
	@Deprecated
	public static void setBaseCertificatePath(String certPath) {
	}

	/**
	 * Static and unsynchronised beyond volatile; the new value affects every instance, but only on
	 * its next list load.
	 */
	public static void setIssuerDnFilter(String issuerFilter) {
		CertificateManager.issuerDnFilter = issuerFilter;
	}

	@Deprecated
	public static void reloadCertificates() {
	}
	
	@Deprecated
	public static PrivateKey loadPrivateKey(CertInfo info, String password,
			boolean isNFilterCipher) throws Exception {
		// Maps the boolean to cipher mode 1 (true) or 0 (false), and uses the context stored in
		// ContextManager rather than any instance's field.
		return CertStorageManager.loadPrivateKey(
				ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), 
				info.priPath, password.toCharArray(), isNFilterCipher ? 0x01 : 0x00);
	}

	@Deprecated
	public static PrivateKey loadPrivateKey(CertInfo info, String password,
			int cipherMode) throws Exception {
		// The String password is copied into a char array that is not cleared afterwards.
		return CertStorageManager.loadPrivateKey(
				ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), 
				info.priPath, password.toCharArray(), cipherMode);
	}

	public static PrivateKey loadPrivateKey(CertInfo info, char[] password,
			int cipherMode) throws Exception {
		// Reads the key from the storage type currently configured in INISAFEXSAFE, using
		// info.priPath as the path.
		return CertStorageManager.loadPrivateKey(
				ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), 
				info.priPath, password, cipherMode);
	}
	
	/**
	 * Selects the English OID properties when the locale is "en".
	 */
	public static void setLocale(String locale) {
		// Matches "en" in any case; every other value selects the default file. A null locale
		// throws NullPointerException. Takes effect for init only while certPolicies is still
		// null.
		englishLocale = locale.equalsIgnoreCase("en") ? true : false;
	}	
	
	/**
	 * Loads the certificate policy OIDs from the OID properties asset once.
	 */
	public void init() {

		// certPolicies is static, so once any instance or loadConfig sets it, later init calls
		// skip the file entirely. If CertPolicyNum is 0 or absent it stays null and the file is
		// read again on each construction.
		if (certPolicies != null) {
			return;
		}

		Properties p = new Properties();
		try {
			InputStream is = null;
			// The locale flag chooses between the two OID property files.
			String fileName = (englishLocale) ? "OID_en.properties" : "OID.properties";
			
			// The Android asset manager is used when a context exists; otherwise the same file is
			// looked up on the classpath under "/assets/".
			if (this.context != null) {
				is = this.context.getAssets().open(fileName);
			} else {
				is = this.getClass().getResourceAsStream("/assets/" + fileName);
			}
			// The inner finally closes the stream even when load fails, before the outer catch
			// logs the error.
			try {
				p.load(is);
			} finally {
				if (is != null) is.close();
			}
			// CertPolicyNum gives how many policy entries to read. Example: CertPolicyNum=3 reads
			// keys CertPolicy.1, CertPolicy.2 and CertPolicy.3 into certPolicies[0..2].
			int certPolicyNum = Integer.parseInt(p.getProperty("CertPolicyNum",
					"0"));
			if (certPolicyNum > 0) {
				certPolicies = new String[certPolicyNum];
				for (int i = 0; i < certPolicyNum; i++) {
					// Keys are numbered from 1 while the array is numbered from 0; a missing key
					// leaves a null entry.
					certPolicies[i] = p.getProperty("CertPolicy."
							+ (i + 1));
					IniSafeLog.debug("OID " + certPolicies[i]);
				}
			}
		} catch (IOException e) {
			// Read failures are only logged; certPolicies then remains as it was.
			IniSafeLog.error(e.toString(), e);
		}
	}
	
	public boolean isExternalStorageAvailable() {
		return StorageUtil.isExternalStorageAvailable(this.context);
	}
	
	public void loadUserCert() {
		try {
			// Returns three lists: [0] signing certificates, [1] KM certificates, [2] GPKI
			// encryption certificates. The CA list is not touched here.
			ArrayList<CertInfo>[] ret = CertStorageManager.loadUserCertList(this.context, 
					INISAFEXSAFE.getUseStorageType(), certPolicies, issuerDnFilter, englishLocale);
			this.certList = ret[0];
			this.kmCertList = ret[1];
			this.gpkiEncCertList = ret[2];
		} catch (INIXSAFEException e) {
			e.printStackTrace();
		}
	}

	@Deprecated
	public PrivateKey loadPrivateKey(byte[] priData, String password,
			int cipherMode) throws Exception {
		// Works on raw encrypted key bytes, so no storage lookup or index is involved.
		return CertUtil.loadPrivateKeyWithPassword(priData,
				password.toCharArray(), cipherMode);
	}

	public PrivateKey loadPrivateKey(byte[] priData, char[] password,
			int cipherMode) throws Exception {
		return CertUtil.loadPrivateKeyWithPassword(priData, password,
				cipherMode);
	}

	public String getCertType(X509Certificate cert) {
		// Classification uses the current shared policy OIDs and locale flag.
		return CertUtil.getCertType(cert, certPolicies, englishLocale);
	}

	public boolean CertValidateCheck(X509Certificate cert) {
		// Delegates to CertUtil; filterUserCerts and getCACertFilter use this to decide validity.
		return CertUtil.CertValidateCheck(cert);
	}

	public boolean getLocale() {
		return englishLocale;
	}
	
	@Deprecated
	public void ClearCACertStorage() {
		// Clears only the in-memory CA list; stored CA certificates are not removed.
		this.caCertList.clear();
	}

	@Deprecated
	public String getClassName() {
		return "CertificateManager";
	}
	
	public ArrayList<CertInfo> getCertList() {
		return certList;
	}
	
	public ArrayList<CertInfo> getKMCertList() {
		return kmCertList;
	}
	
	public ArrayList<CertInfo> getGPKIEncCertList() {
		return gpkiEncCertList;
	}
	
	public ArrayList<CertInfo> getAllCertList() {
		// Builds a new list in the order signing, KM, GPKI encryption; the CertInfo objects
		// themselves are the ones held by the fields.
		ArrayList<CertInfo> allList = new ArrayList<CertInfo>();
		allList.addAll(certList);
		allList.addAll(kmCertList);
		allList.addAll(gpkiEncCertList);
		
		return allList;
	}	

	public ArrayList<CertInfo> getCaCertList() {
		return caCertList;
	}

	/**
	 * Returns null, not an empty array, when there are no signing certificates.
	 */
	public String[] getUserCertLists() {
		IniSafeLog.debug("<-- [getUserCertLists()]");

		ArrayList<String> certList = new ArrayList<String>();

		int size = this.certList.size();
		IniSafeLog.debug("- Size of CertStorage : " + size);
		for (int i = 0; i < size; i++) {
			CertInfo info = this.certList.get(i);
			// Each entry is CertInfo.toString(), the same text form used by the filter and
			// certListToString methods.
			certList.add(info.toString());
		}
		if (certList.size() <= 0) {
			return null;
		} else {
			String[] userCertList = certList
					.toArray(new String[certList.size()]);

			IniSafeLog.debug("--> [getUserCertLists()]");
			return userCertList;
		}
	}
	
	public String getUserCertList() {
		// Example: two entries printing "A" and "B" give "A|B|"; an empty list gives "".
		return certListToString(certList);
	}
	
	public String getUserKMCertList() {
		return certListToString(kmCertList);
	}
	
	public String getUserGPKIEncCertList() {
		return certListToString(gpkiEncCertList);
	}

	public String getCACertList() {
		return certListToString(caCertList);
	}
	
	public void setChangeMode(boolean isChange) {
		INISAFECore.setChangeMode(isChange);
	}
	
	public String[] getCACertFilter(String caCertOption) {
		// Passes no OID filter, partial issuer matching and validity 0, so expired certificates
		// are included.
		String[] ret = getCACertFilter(caCertOption, null, false, 0);
		if (ret == null || ret.length <= 0) {
			IniSafeLog
					.error("There is NO certificate matched by filter, CA=[" + caCertOption + "].");
		}
		return ret;
	}

	public String[] getCACertFilter(String caCertOption, int validity) {
		// Same as the single-argument form, but validity 1 keeps only certificates that pass
		// CertValidateCheck.
		String[] ret = getCACertFilter(caCertOption, null, false, validity);
		if (ret == null || ret.length <= 0) {
			IniSafeLog
					.error("There is NO certificate matched by filter, CA=[" + caCertOption + "].");
		}
		return ret;
	}

	public String[] getCACertFilter(String caCertOption, String oidNumber) {
		// Unlike the two overloads above, an empty result here is not logged.
		return getCACertFilter(caCertOption, oidNumber, false, 0);
	}

	public String[] getCACertFilter(String caCertOption, String oidNumber,
			int validity) {
		return getCACertFilter(caCertOption, oidNumber, false, validity);
	}

	public String[] getCACertFilter(String caCertOption, String oidNumber,
			boolean full) {
		return getCACertFilter(caCertOption, oidNumber, full, 0);
	}

	/**
	 * Returns the user certificates matching the issuer and OID filters.
	 * 
	 * @param caCertOption
	 *            issuer filter
	 * @param oidNumber
	 *            OID filter
	 * @param full
	 *            whether the issuer is matched against the full DN
	 * @param validity
	 *            1 to skip certificates that are not valid
	 * @return matching certificate entries, or null if none
	 */
	public String[] getCACertFilter(String caCertOption, String oidNumber,
			boolean full, int validity) {
		// Result is null both when nothing matches and when any certificate fails to load.
		IniSafeLog.debug("<-- [" + this.getClass().getName()
				+ ".getCACertFilter()]");

		// Only the case where both filters are null is rejected here; a single null filter is
		// passed on to the alias matchers.
		if (caCertOption == null && oidNumber == null)
			return null;

		// Fresh matcher objects are created on every call.
		AliasCA aliasCA = new AliasCA();
		AliasOID aliasOID = new AliasOID();

		ArrayList<String> caCertList = new ArrayList<String>();
		// An empty list triggers one lazy reload of the user certificates; if it is still empty
		// the method returns null.
		if (this.certList.size() == 0) {
			loadUserCert();
		}
		int size = this.certList.size();
		
		for (int i = 0; i < size; i++) {
			CertInfo certInfo = this.certList.get(i);
			X509Certificate cert;
			try {
				// Each certificate is re-read from storage by its path instead of being taken from
				// CertInfo. A single failure ends the whole search with null, discarding matches
				// already collected.
				cert = CertStorageManager.loadCertificate(
					this.context, INISAFEXSAFE.getUseStorageType(), certInfo.certPath);
			} catch (Exception e) {
				IniSafeLog.error("Error occurred during loading certificate.", e);
				return null;
			}
			// validity 1 keeps only certificates that pass CertValidateCheck; any other value,
			// such as 0, keeps all of them.
			if (validity != 1 || CertValidateCheck(cert)) {
				// full selects the full-DN issuer matcher; otherwise isMatchedCertByFilter is
				// used. The OID check is the same in both branches.
				if (full) {
					if (aliasCA.isMatchedFullCertByFilter(cert, caCertOption)
							&& aliasOID.isMatchedCertByFilter(cert, oidNumber)) {
						IniSafeLog.debug("- Add : " + certInfo);
						// The result carries CertInfo.toString() text, not paths or certificate
						// objects.
						caCertList.add(certInfo.toString());
					}
				} else {
					if (aliasCA.isMatchedCertByFilter(cert, caCertOption)
							&& aliasOID.isMatchedCertByFilter(cert, oidNumber)) {
						IniSafeLog.debug("- Add : " + certInfo);
						caCertList.add(certInfo.toString());
					}
				}
			}
		}
		// An empty match list becomes null rather than an empty array.
		if (caCertList.size() <= 0) {
			return null;
		} else {
			String[] userCaCertList = caCertList.toArray(new String[caCertList
					.size()]);
			IniSafeLog.debug("--> [getCACertFilter method]");
			return userCaCertList;
		}
	}

	public String[] getOIDCertFilter(String oidNumber) {
		IniSafeLog.debug("<-- [" + this.getClass().getName()
				+ ".getOIDCertFilter()]");

		// Calls the two-argument form with no issuer filter, which uses validity 0 and partial
		// issuer matching.
		String[] ret = getCACertFilter(null, oidNumber);
		if (ret == null || ret.length <= 0) {
			IniSafeLog.error("There is NO certificate matched by filter, OID=[" + oidNumber + "].");
		}
		IniSafeLog.debug("--> [getOIDCertFilter method]");
		return ret;
	}

	/**
	 * Filters the user certificates by a "key=value|key=value" string and
	 * returns the matches joined with "|".
	 */
	public String getUserCertFilter(String filter) {
		// Uses decimal serial-number comparison.
		return getUserCertFilter(filter, false);

	}

	public String getUserCertFilter(String filter, boolean toHex) {
		StringBuilder sb = new StringBuilder();
		ArrayList<String> list = filterUserCerts(filter, toHex);
		// filterUserCerts returns null on errors and an empty list when nothing matches; both end
		// up as "" here.
		if (list == null)
			return "";

		for (int i = 0; i < list.size(); i++) {
			sb.append(list.get(i));
			// Every entry, including the last, is followed by "|".
			sb.append("|");
		}

		return sb.toString();
	}

	public String[] getUserCertListFilter(String filter) {

		return getUserCertListFilter(filter, false);
	}

	public String[] getUserCertListFilter(String filter, boolean toHex) {
		ArrayList<String> list = filterUserCerts(filter, toHex);
		// Both error (null) and no-match (empty) cases become null here.
		if (list == null || list.size() == 0)
			return null;

		return list.toArray(new String[list.size()]);
	}

	/**
	 * Applies each key/value pair of the filter string to the list in turn.
	 * 
	 * @param list
	 *            certificates to filter
	 * @param filter
	 *            filter string
	 * @return filtered certificates, or null if the filter cannot be parsed
	 */
	public ArrayList<CertInfo> getCertListFilter(ArrayList<CertInfo> list,
			String filter) {
		// Converter splits the filter into key/value pairs; null means it could not be parsed, and
		// null is then returned to the caller.
		String[][] filterInfo = Converter.toKeyValueList(filter);
		if (filterInfo == null)
			return null;

		// Each recognised pair narrows the list produced by the previous one, so all conditions
		// must hold. Example: a SUBJECT_DN pair followed by EXPIRED first keeps subject matches,
		// then drops expired ones among them.
		for (String[] filterTemp : filterInfo) {
			String key = filterTemp[0];
			String strFilter = filterTemp[1];

			// Keys are upper-cased before matching, so "subject_dn" and "SUBJECT_DN" behave alike.
			// Keys not listed below fall through and leave the list unchanged.
			switch (key.toUpperCase()) {
			case "SUBJECT_DN":
				list = getCertListSubjectDnFilter(list, strFilter);
				break;
			case "ISSUER_DN":
				list = getCertListIssuerDnFilter(list, strFilter);
				break;

			case "ISSUER_CN":
				list = getCertListIssuerCnFilter(list, strFilter);
				break;

			case "EXPIRED":
				// The value of an EXPIRED pair is ignored; its presence alone removes expired
				// entries.
				list = getCertListExpiredFilter(list);
				break;

			case "SERIAL_NUMBER":
				list = getCertListSerialNumberFilter(list, strFilter);

				break;

			case "SERIAL_NUMBER_HEX":
				list = getCertListSerialNumberHexFilter(list, strFilter);

				break;

			case "OID":
				list = getCertListOidFilter(list, strFilter);

				break;
				
			case "OID_ALIAS":
				// Matches against the alias name AliasOID gives for the certificate's OID, not
				// against the dotted OID itself.
				list = getCertListOidAliasFilter(list, strFilter);

				break;
			}

		}

		// If no pair has a recognised key, the caller's own list object is returned; otherwise a
		// new list is returned.
		return list;
	}

	/**
	 * Keeps only the certificates that are not expired.
	 */
	public ArrayList<CertInfo> getCertListExpiredFilter(
			ArrayList<CertInfo> certInfos) {
		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {
			// Uses the expired flag stored in CertInfo when the lists were loaded, not a fresh
			// validity check.
			if (!info.expired) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<CertInfo> getCertListIssuerCnFilter(
			ArrayList<CertInfo> certInfos, String filter) {

		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {

			// The issuer CN is pulled out of the stored issuer DN string by CertUtil before
			// matching.
			String issuerCn = CertUtil.getIssuerCn(info.issuerDn);
			// CertUtil.isInFilterList decides what counts as a match for the filter string.
			if (CertUtil.isInFilterList(issuerCn, filter)) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<CertInfo> getCertListIssuerDnFilter(
			ArrayList<CertInfo> certInfos, String filter) {

		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {

			// Compares the whole stored issuer DN string.
			if (CertUtil.isInFilterList(info.issuerDn, filter)) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<CertInfo> getCertListOidFilter(ArrayList<CertInfo> certInfos, String filter) {

		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {

			// Compares the dotted policy OID stored in CertInfo.
			if (CertUtil.isInFilterList(info.oid, filter)) {
				list.add(info);
			}
		}
		return list;
	}
	
	public ArrayList<CertInfo> getCertListOidAliasFilter(ArrayList<CertInfo> certInfos, String filter) {

		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {
			// A new AliasOID is created for each entry.
			AliasOID aliasOID = new AliasOID();
				
			if (CertUtil.isInFilterList(aliasOID.getAlias(info.oid), filter)) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<CertInfo> getCertListSerialNumberFilter(
			ArrayList<CertInfo> certInfos, String filter) {
		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {

			// Uses the decimal serial number text stored in CertInfo.
			if (CertUtil.isInFilterList(info.serialNumber, filter)) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<CertInfo> getCertListSerialNumberHexFilter(
			ArrayList<CertInfo> certInfos, String filter) {
		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {

			// Uses the stored hexadecimal serial text; the decimal form is handled by the method
			// above.
			if (CertUtil.isInFilterList(info.serialNumberHex, filter)) {
				list.add(info);
			}
		}
		return list;
	}

	public ArrayList<CertInfo> getCertListSubjectDnFilter(
			ArrayList<CertInfo> certInfos, String filter) {

		ArrayList<CertInfo> list = new ArrayList<CertInfo>();
		for (CertInfo info : certInfos) {

			// Compares the whole stored subject DN string.
			if (CertUtil.isInFilterList(info.subjectDn, filter)) {
				list.add(info);
			}
		}
		return list;
	}

	public String getUserCertificatePath(int index) {
		// index is the CertInfo.index field, not a list position; an unknown index gives null.
		return getCertPathByIndex(index, this.certList);
	}

	public String getUserKMCertificatePath(int index) {
		// KM and GPKI entries share the index number of their signing entry, so the same index
		// finds the matching KM certificate.
		return getCertPathByIndex(index, this.kmCertList);
	}

	public String getUserGPKIEncCertificatePath(int index) {
		return getCertPathByIndex(index, this.gpkiEncCertList);
	}

	public String getUserPrivateKeyPath(int index) {
		// Returns null when no signing entry carries the index.
		return getPriPathByIndex(index, this.certList);
	}

	public String getUserKMPrivateKeyPath(int index) {
		return getPriPathByIndex(index, this.kmCertList);
	}

	public String getUserGPKIEncPrivateKeyPath(int index) {
		return getPriPathByIndex(index, this.gpkiEncCertList);
	}

	public CertInfo getUserCertInfo(int index) {
		// Same lookup as getCertInfo below; both search only the signing list.
		return findCertInfoByIndex(index, this.certList);
	}

	public CertInfo getCertInfo(int index) {
		return findCertInfoByIndex(index, this.certList);
	}

	public X509Certificate viewCertificateInfo(int index) {
		X509Certificate cert = null;

		try {
			// An unknown index gives a null path, which is passed on to storage.
			String certPath = getUserCertificatePath(index);
			cert = CertStorageManager.loadCertificate(
					this.context, INISAFEXSAFE.getUseStorageType(), certPath);
		} catch (Exception e) {
			// Failures are logged and null is returned.
			IniSafeLog.error(e.toString(), e);
		}
		return cert;
	}

	/**
	 * Returns the certificate path and the private key path of the index.
	 */
	public String[] getSeletedUserKey(int index) {
		// Both paths are looked up independently and may be null; the array always has two slots,
		// certificate path first.
		String certPath = getUserCertificatePath(index);
		String privatePath = getUserPrivateKeyPath(index);

		String[] userCertPath = new String[2];
		userCertPath[0] = certPath;
		userCertPath[1] = privatePath;

		return userCertPath;
	}

	public byte[] getCertificate(int index, boolean isPEM)
			throws INIXSAFEException {
		IniSafeLog.debug("<-- [getCertificate()]");
		IniSafeLog.debug("- idx : " + index);

		byte[] certData = null;

		try {
			// Element 0 holds the certificate bytes and element 1 the private key bytes.
			byte[][] data = getCertificateData(index);

			// A null certificate slot leaves the result null.
			if (data[0] != null) {
				if (isPEM) {
					// Converted from DER to PEM; otherwise the stored DER bytes are returned as
					// they are.
					certData = Converter.derCertToPemCert(data[0]);
				} else {
					certData = data[0];
				}
			}
		} catch (NullPointerException e) {
			IniSafeLog.error(e.toString());
			throw new INIXSAFEException(e.toString(), "2006");
		} catch (Exception e) {
			IniSafeLog.error(e.toString(), e);
			// Any other failure becomes code 2002 with a fixed message.
			throw new INIXSAFEException("Failed to get certificate.", "2002");
		}

		IniSafeLog.debug("--> [getCertificate method]");
		return certData;
	}

	/**
	 * Returns the certificate (index 0) and private key (index 1) bytes.
	 */
	public byte[][] getCertificateData(int index) throws INIXSAFEException {
		// Searches the signing list; the KM variant below searches kmCertList.
		return getCertificateData(index, this.certList);
	}
	
	public byte[][] getKmCertificateData(int index) throws INIXSAFEException {
		return getCertificateData(index, this.kmCertList);
	}
	
	public byte[][] getCertificateData(int index, ArrayList<CertInfo> certList) throws INIXSAFEException {
		IniSafeLog.debug("<-- [getCertificateData()]");
		IniSafeLog.debug("- idx : " + index);

		byte[][] data = null;

		try {
			// Both paths come from the same entry of the given list.
			String certPath = getCertPathByIndex(index, certList);
			String priPath = getPriPathByIndex(index, certList);
	
			// Both paths are needed; if either is missing the result is null.
			if (certPath != null && priPath != null) {
				data = new byte[2][];
				// Reads with the storage type configured in INISAFEXSAFE.
				data[0] = CertStorageManager.loadCertificateBytes(this.context,
						INISAFEXSAFE.getUseStorageType(), certPath);
				data[1] = CertStorageManager.loadPrivateKeyBytes(this.context,
						INISAFEXSAFE.getUseStorageType(), priPath);
			}
		} catch (NullPointerException e) {
			IniSafeLog.error(e.toString());
			throw new INIXSAFEException(e.toString(), "2006");
		} catch (Exception e) {
			IniSafeLog.error(e.toString(), e);
			data = null;
		}

		IniSafeLog.debug("--> [getCertificateData method]");
		return data;
	}
	
	public boolean deleteUserCert(int index) 
			throws INIXSAFEException {		
		// Looks only in the signing list and deletes by CertInfo.path, a field separate from
		// certPath and priPath.
		CertInfo info = getCertInfo(index);
		// Unknown index returns false without touching storage.
		if (info == null) return false;
		return CertUtil.deleteUserCert(info.path);
	}
	
	@Deprecated
	public boolean changePassword(int index, String oldPassword, String newPassword) {
		try {
			return changePassword(index, oldPassword.toCharArray(), newPassword.toCharArray());
		} catch (INIXSAFEException e) {
			return false;
		}
	}
	
	@Deprecated
	public boolean changePasswordEX(int index, String oldPassword, String newPassword) 
			throws Exception{
		// Unlike changePassword above, exceptions propagate to the caller.
		return changePassword(index, oldPassword.toCharArray(), newPassword.toCharArray());
	}

	@Deprecated
	public boolean changePasswordEX(int index, char[] oldPassword, char[] newPassword) 
			throws Exception {
		return changePassword(index, oldPassword, newPassword);
	}
	
	public boolean changePassword(int index, char[] oldPassword, char[] newPassword, boolean isNFilterCipher) 
			throws Exception {
		// true maps to cipher mode 1, false to 0.
		return changePassword(index, oldPassword, newPassword, 
				 isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public boolean changePassword(int index, String oldPassword, String newPassword, boolean isNFilterCipher) 
			throws Exception {
		// String passwords are copied into char arrays that are not cleared.
		return changePassword(index, oldPassword.toCharArray(), newPassword.toCharArray(), 
				 isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public boolean changePassword(int index, String oldPassword, String newPassword, int cipherMode) 
			throws Exception {
		// Forwards to the char[] overload that decrypts keypad input.
		return changePassword(index, oldPassword.toCharArray(), newPassword.toCharArray(), cipherMode);
	}
	
	/**
	 * Decrypts the keypad input and changes the private key password; the
	 * decrypted passwords are cleared afterwards.
	 */
	public boolean changePassword(int index, char[] oldPassword, char[] newPassword, int cipherMode) 
			throws Exception {
		// Decrypted copies are kept apart from the caller's arrays so they can be zeroed in the
		// finally block.
		char[] OLD_PASSWORD = null;
		char[] NEW_PASSWORD = null;
		try {
			// KeyPadCipher turns keypad-encrypted input into plain characters according to
			// cipherMode; both passwords use the same mode.
			OLD_PASSWORD = KeyPadCipher.getDecryptedString(oldPassword, cipherMode);
			NEW_PASSWORD = KeyPadCipher.getDecryptedString(newPassword, cipherMode);
			
			// Passes plain passwords on to the overload that updates every key sharing the index.
			return changePassword(index, OLD_PASSWORD, NEW_PASSWORD);
		} finally {
			if (OLD_PASSWORD != null) Arrays.fill(OLD_PASSWORD, (char)0);
			if (NEW_PASSWORD != null) Arrays.fill(NEW_PASSWORD, (char)0);
		}
	}
	

	/**
	 * Changes the password of every private key sharing the index. When one
	 * fails, the keys changed before it are set back to the old password.
	 */
	public boolean changePassword(int index, char[] oldPassword, char[] newPassword) 
			throws INIXSAFEException {
		boolean ret = true;
		// Collects up to three entries (signing, KM, GPKI encryption) so all keys of one index
		// keep the same password.
		ArrayList<CertInfo> certInfoList = findCertInfosByIndex(index);
		int size = certInfoList.size();
		IniSafeLog.debug(size + " CertInfos are matched by Index " + index);
		// No entry for the index gives false without any exception.
		ret = size > 0;
		for (int i = 0; i < size; i++) {
			CertInfo info = certInfoList.get(i);
			String targetPath = info.priPath;
			// Keys are changed one by one in the order signing, KM, GPKI encryption.
			ret = CertUtil.changePassword(targetPath, oldPassword, newPassword);
			if (ret == false) {
				IniSafeLog.debug("Failed to change password of " 
						+ i  + "-PriKey.(" + targetPath + ")");
				// Keys already changed are switched back by swapping old and new passwords; the
				// results of these calls are not examined.
				for (int j = 0; j < i; j++) {
					CertInfo tempInfo = certInfoList.get(j);
					CertUtil.changePassword(tempInfo.priPath, newPassword, oldPassword);
				}
				// The error code depends on the failing key's path, matched case-insensitively in
				// this order: "signpri" gives 4007, "kmpri" 4008, "_env" 4009, anything else 6304.
				if (targetPath.toLowerCase().contains("signpri")) {
					throw new INIXSAFEException("\uac1c\uc778\ud0a4 \ube44\ubc00\ubc88\ud638 \ubcc0\uacbd \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.(SignCert)",
							"4007");
				} else if (targetPath.toLowerCase().contains("kmpri")) {
					throw new INIXSAFEException("\uac1c\uc778\ud0a4 \ube44\ubc00\ubc88\ud638 \ubcc0\uacbd \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.(KMCert)",
							"4008");
				} else if (targetPath.toLowerCase().contains("_env")) {
					throw new INIXSAFEException("\uac1c\uc778\ud0a4 \ube44\ubc00\ubc88\ud638 \ubcc0\uacbd \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.(GPKIEncCert)",
							"4009");
				} else {
					throw new INIXSAFEException("\uac1c\uc778\ud0a4 \ube44\ubc00\ubc88\ud638 \ubcc0\uacbd \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4.",
							"6304");
				}
			}
		}
		// Reaching here means every key was changed, or no key was found, in which case the result
		// is false.
		return ret;		
	}
	
	@Deprecated
	public byte[] changePassword(byte[] priData, String oldPassword, 
			String newPassword, int cipherMode) throws INIXSAFEException {
		return changePassword(priData, oldPassword.toCharArray(), newPassword.toCharArray(), cipherMode) ;
	}
	
	/**
	 * Works on key bytes and returns the re-encrypted bytes; nothing is stored.
	 */
	public byte[] changePassword(byte[] priData, char[] oldPassword, 
			char[] newPassword, int cipherMode) throws INIXSAFEException {
		char[] OLD_PASSWORD = null;
		char[] NEW_PASSWORD = null;
		try {
			// Both inputs are decrypted with the same cipher mode before the change.
			OLD_PASSWORD = KeyPadCipher.getDecryptedString(oldPassword, cipherMode);
			NEW_PASSWORD = KeyPadCipher.getDecryptedString(newPassword, cipherMode);
			return INIHandlerKeyPair.doPrivateKeyChangePassword(priData, OLD_PASSWORD, 
						NEW_PASSWORD) ;			
		} catch (INICoreException e) {
			throw new INIXSAFEException(e);
		} finally {
			if (OLD_PASSWORD != null) Arrays.fill(OLD_PASSWORD, (char)0);
			if (NEW_PASSWORD != null) Arrays.fill(NEW_PASSWORD, (char)0);
		}
	}
	
	@Deprecated
	public boolean checkPassword(int index, String password) 
			throws Exception {
		// Mode 0 is what every plain-password overload passes.
		return checkPassword(index, password.toCharArray(), 0);
	}

	public boolean checkPassword(int index, char[] password) 
			throws Exception {
		return checkPassword(index, password, 0);
	}
	
	@Deprecated
	public boolean checkPassword(int index, String password, boolean isNFilterCipher)
			throws Exception {
		return checkPassword(index, password.toCharArray(),
				isNFilterCipher ? 1 : 0);
	}

	public boolean checkPassword(int index, char[] password, boolean isNFilterCipher)
			throws Exception {
		// true maps to cipher mode 1, false to 0.
		return checkPassword(index, password,
				isNFilterCipher ? 1 : 0);
	}

	@Deprecated
	public boolean checkPassword(int index, String password, int cipherMode)
			throws Exception {
		return checkPassword(index, password.toCharArray(), cipherMode);
	}

	/**
	 * Checks the password against every private key sharing the index.
	 */
	public boolean checkPassword(int index, char[] password, int cipherMode)
			throws Exception {
		// Checks each key of the index and stops at the first wrong password.
		boolean ret = true;
		try {
			// An index with no entries gives false.
			ArrayList<CertInfo> certInfoList = findCertInfosByIndex(index);
			int size = certInfoList.size();
			IniSafeLog.debug(size + " CertInfos are matched by Index " + index);
			ret = size > 0;
			for (int i = 0; i < size; i++) {
				CertInfo info = certInfoList.get(i);
				// CertUtil handles keypad decryption here, since the password is passed together
				// with cipherMode.
				ret = CertUtil.checkPassword(this.context, info.priPath, 
						password, cipherMode);
				if (ret == false) {
					break;
				}
			}
		} catch (INIXSAFEException e) {
			IniSafeLog.error(e.toString());
			throw e;
		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	@Deprecated
	public boolean checkSignCertPassword(int idx,  String pwd)
		throws Exception {
		
		return checkPassword(idx, pwd.toCharArray(), 0); 
	}	
	
	public boolean checkSignCertPassword(int idx, char[] pwd) throws Exception {
		// Unlike checkPassword, this checks only the signing key.
		return checkPassword(idx, pwd, 0);
	}
	
	@Deprecated
	public boolean checkSignCertPassword(int idx, String pwd, int cipherMode)
            throws INIXSAFEException {
            
            return checkSignCertPassword(idx, pwd.toCharArray(), cipherMode);
	}
	
	/**
	 * Checks the password of the signing private key of the index.
	 */
	public boolean checkSignCertPassword(int idx, char[] pwd, int cipherMode)
	        throws INIXSAFEException 
	{
	    // This starts as "" so the error log below always has a value.
	    String priPathForReport = "";
	    // Holds the encrypted key bytes read from storage.
	    byte[] pri;
	    
	    // Looks only in the signing list, so KM and GPKI keys are not checked.
	    CertInfo info = getCertInfo(idx);
	    // A missing entry throws with code 6303.
	    if (info == null) {
	        throw new INIXSAFEException("\uc778\ub371\uc2a4(" + idx
	                + ")\uc5d0 \ud574\ub2f9\ud558\ub294 \uc778\uc99d\uc11c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.", 
	                "6303");
	    }
	    try {
	        // Set before the load so the error below can name the failing path.
	        priPathForReport = info.priPath;
	        pri = CertStorageManager.loadPrivateKeyBytes(this.context, 
	        		INISAFEXSAFE.getUseStorageType(), info.priPath);
	    } catch (Exception e) {
	        IniSafeLog.error("\uac1c\uc778\ud0a4 \ud30c\uc77c \uc624\ub958: " + priPathForReport, e);
	        throw new INIXSAFEException("\uac1c\uc778\ud0a4 \ud30c\uc77c \uc624\ub958: + " + priPathForReport, e,
	                "2006");
	    }
	    // The bytes overload decrypts the keypad input and checks the password.
	    return checkSignCertPassword(pri, pwd, cipherMode);
	}
	
	@Deprecated
	public boolean checkSignCertPassword(int idx, String pwd, boolean isNFilterCipher) throws Exception {
		return checkSignCertPassword(idx, pwd.toCharArray(), isNFilterCipher);
	}
	
	public boolean checkSignCertPassword(int idx, char[] pwd, boolean isNFilterCipher) throws Exception {
		return checkSignCertPassword(idx, pwd, isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public boolean checkSignCertPassword(byte[] priData, String pwd) {
		// Uses the password as given, with no keypad decryption.
		return CertUtil.checkPassword(priData, pwd.toCharArray());
	}

	public boolean checkSignCertPassword(byte[] priData, char[] pwd) {
		// Expects a plain password; the cipherMode overloads decrypt first and then call this one.
		return CertUtil.checkPassword(priData, pwd);
	}
	
	@Deprecated
	public boolean checkSignCertPassword(byte[] priData, String pwd, boolean isNFilterCipher) throws Exception {
		return checkSignCertPassword(priData, pwd.toCharArray(), isNFilterCipher);
	}
	
	public boolean checkSignCertPassword(byte[] priData, char[] pwd, boolean isNFilterCipher) throws Exception {
		// true maps to cipher mode 1, false to 0.
		return checkSignCertPassword(priData, pwd, isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public boolean checkSignCertPassword(byte[] priData, String pwd, int cipherMode)
			throws INIXSAFEException {
		return checkSignCertPassword(priData, pwd.toCharArray(), cipherMode);
	}
	
	public boolean checkSignCertPassword(byte[] priData, char[] pwd, int cipherMode)
			throws INIXSAFEException {
		boolean isOK = false;
		char[] password = null;
		try {
			// The decrypted copy is zeroed in finally whether or not the check succeeds.
			password = KeyPadCipher.getDecryptedString(pwd, cipherMode);
			isOK = checkSignCertPassword(priData, password);
		} finally {
			if (password != null) Arrays.fill(password, (char)0);
		}
		return isOK;
	}
	
	@Deprecated
	public boolean CheckVID(int index, String password, String ssn) 
			throws INIXSAFEException {
		// Uses cipher mode 0 with a plain SSN.
		return checkVID(index, password.toCharArray(), ssn.toCharArray());
	}

	@Deprecated
	public boolean CheckVID(int index, String password, String ssn, 
			boolean isNFilterCipher) throws Exception {
		// The boolean chooses the cipher mode for the password only; the SSN stays plain.
		return checkVID(index, password.toCharArray(), ssn.toCharArray(), isNFilterCipher);
	}

	@Deprecated
	public boolean CheckVID(int index, String password, String realSSN, String encSSN)
			throws INIXSAFEException {
		
		// Only the signing list is searched.
		CertInfo certInfo = getCertInfo(index);
		if (certInfo != null) {
			// Both SSN forms and the password go to CertUtil with mode 1.
			return CertUtil.checkVIDWithPassword(
					certInfo.certPath, certInfo.priPath, 
					realSSN.toCharArray(), encSSN.toCharArray(),
					password.toCharArray(), 1);
		} else {
			throw new INIXSAFEException("\uc778\ub371\uc2a4(" + index
					+ ")\uc5d0 \ud574\ub2f9\ud558\ub294 \uc778\uc99d\uc11c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.", 
					"6303");
		}
	}
	
	@Deprecated
	public boolean CheckVID(String certPath, String priPath,
			String password, String ssn1, String ssn2) 
			throws INIXSAFEException {
		// Works directly on the given paths, so no index lookup takes place.
		return CertUtil.checkVIDWithPassword(certPath, priPath, 
				ssn1.toCharArray(), ssn2.toCharArray(), password.toCharArray(), 1);
	}
	
	@Deprecated
	public boolean CheckVIDEx(int index, String password, 
			String ssn, int cipherMode) throws INIXSAFEException {
		// The SSN is treated as plain text; only the password is decrypted with cipherMode.
		return checkVID(index, password.toCharArray(), ssn.toCharArray(), 
				cipherMode, false);
	}
	
	@Deprecated
	public boolean CheckVIDEx(int index, String password, 
			String ssn, int cipherMode, boolean isEncSSN) throws INIXSAFEException {
		// isEncSSN true also decrypts the SSN with cipherMode.
		return checkVID(index, password.toCharArray(), ssn.toCharArray(), 
				cipherMode, isEncSSN);
	}
	
	public boolean checkVID(int index, char[] password, char[] ssn) 
			throws INIXSAFEException {
		// Mode 0 and a plain SSN.
		return checkVID(index, password, ssn, 0, false);
	}
	
	public boolean checkVID(int index, char[] password, char[] ssn, 
			boolean isNFilterCipher) throws Exception {
		// true maps to cipher mode 1 for the password; the SSN stays plain.
		return checkVID(index, password, ssn, isNFilterCipher ? 1 : 0, false);
	}
	
	public boolean checkVID(int index, char[] password, char[] ssn, 
			int cipherMode) throws INIXSAFEException {
		return checkVID(index, password, ssn, cipherMode, false); 
	}
	
	
	/**
	 * Checks the VID of the certificate against the given SSN.
	 * 
	 * @param index certificate index
	 * @param password private key password
	 * @param ssn SSN
	 * @param cipherMode keypad cipher mode
	 * @param isEncSSN whether the SSN is keypad-encrypted too
	 * @return whether the VID matches
	 * @throws INIXSAFEException
	 */
	public boolean checkVID(int index, char[] password, char[] ssn, 
			int cipherMode, boolean isEncSSN) throws INIXSAFEException {
		// Stays false when a non-NullPointerException failure is only logged below.
		boolean isMatch = false;
		char[] PASSWORD = null;
		char[] SSN = null;
		CertInfo certInfo = getCertInfo(index);
		if (certInfo != null) {
			try {
				// The password is always decrypted with the given cipherMode.
				PASSWORD = KeyPadCipher.getDecryptedString(password, cipherMode);
				// The parameter is reset so the SSN is decrypted with mode 0. Example: cipherMode
				// 1 with isEncSSN false decrypts the password with mode 1 and the SSN with mode 0.
				if (!isEncSSN) {
					cipherMode = 0;
				}
				SSN = KeyPadCipher.getDecryptedString(ssn, cipherMode);
				// CertUtil takes the SSN before the password, the reverse of this method's
				// parameter order.
				isMatch = CertUtil.checkVID(certInfo.certPath, certInfo.priPath, 
						SSN, PASSWORD); 
			} catch (NullPointerException e) {
				IniSafeLog.error(e.toString());
				throw new INIXSAFEException(e.toString(), "2006");
			} catch (Exception e) {
				IniSafeLog.error(e.toString(), e);
			} finally {
				// Decrypted values are zeroed whether or not the check succeeded.
				if (PASSWORD != null) Arrays.fill(PASSWORD, (char)0);
				if (SSN != null) Arrays.fill(SSN, (char)0);
			}
		} else {
			// Unknown index throws with code 6303.
			throw new INIXSAFEException("\uc778\ub371\uc2a4(" + index
					+ ")\uc5d0 \ud574\ub2f9\ud558\ub294 \uc778\uc99d\uc11c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.", 
					"6303");
		}
		return isMatch;
	}

	public byte[] getVIDRandom(int index, char[] password) throws INIXSAFEException {
		CertInfo info = getCertInfo(index);
		if (info != null) {
			// The password goes on as given, with no keypad decryption.
			return getVIDRandom(info.priPath, password);
		} else {
			throw new INIXSAFEException("\uc778\ub371\uc2a4(" + index
					+ ")\uc5d0 \ud574\ub2f9\ud558\ub294 \uc778\uc99d\uc11c \uc815\ubcf4\uac00 \uc5c6\uc2b5\ub2c8\ub2e4.", 
					"6303");
		}
	}
	
	@Deprecated
	public byte[] getVIDRandom(int index, String password)
			throws INIXSAFEException {
		// The String password is copied into a char array that is not cleared.
		return getVIDRandom(index, password.toCharArray());
	}	
	
	@Deprecated
	public byte[] getVIDRandom(String priPath, String password)
			throws INIXSAFEException {
		return getVIDRandom(priPath, password.toCharArray());
	}

	public byte[] getVIDRandom(String priPath, char[] password)
			throws INIXSAFEException {

		byte[] ret = null;

		try {
			// The key is read from the configured storage by path.
			byte[] pri = CertStorageManager.loadPrivateKeyBytes(
					this.context, INISAFEXSAFE.getUseStorageType(), priPath);
			ret = INIHandlerKeyPair.getVIDRandom(pri, password);
		} catch (INICoreException e) {
			IniSafeLog.error("Error occurred during reading Random value from private key.");
			throw new INIXSAFEException("\uac1c\uc778\ud0a4\uc5d0\uc11c Random \uac12 \uc77d\uc5b4\uc624\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.",
					"1004");
		}

		return ret;
	}
	
	@Deprecated
	public byte[] getVIDRandom(int index, String password, boolean base64Mode, int cipherMode)
			throws INIXSAFEException {
		return getVIDRandom(index, password.toCharArray(), base64Mode, cipherMode);
	}
	
	public byte[] getVIDRandom(int index, char[] password, boolean base64Mode,
			int cipherMode) throws INIXSAFEException {
		char[] PASSWORD = null; 
		try {
			// Decrypted first, so a wrong cipher mode fails before any storage access.
			PASSWORD = KeyPadCipher.getDecryptedString(password, cipherMode);
			// The key of the signing entry is used.
			String priPath = getUserPrivateKeyPath(index);
			byte[] pri = CertStorageManager.loadPrivateKeyBytes(
					this.context, INISAFEXSAFE.getUseStorageType(), priPath);
			// base64Mode decides whether the random value comes back Base64-encoded.
			return INIHandlerKeyPair.getVIDRandom(pri, PASSWORD,
					base64Mode);
		} catch (Exception e) {
			IniSafeLog.error(e.toString(), e);
			throw new INIXSAFEException("\uac1c\uc778\ud0a4\uc5d0\uc11c Random \uac12 \uc77d\uc5b4\uc624\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.",
					"1004");
		} finally {
			if (PASSWORD != null) Arrays.fill(PASSWORD, (char)0);
		}
	}

	/**
	 * Adds the VID random value of the private key to the unauthenticated
	 * attributes of the first signer of a PKCS#7 signed data.
	 * 
	 * @param priKeyPath private key path
	 * @param password private key password
	 * @param cipherMode keypad cipher mode
	 * @param oid attribute OID
	 * @param pkcs7SignData Base64 PKCS#7 signed data
	 * @param base64 whether the result is Base64 encoded
	 * @return the re-encoded signed data
	 * @throws INIXSAFEException
	 */
	public byte[] addVIDRandom(String priKeyPath, char[] password, int cipherMode, 
			String oid, byte[] pkcs7SignData,
			boolean base64) throws INIXSAFEException {
		
		byte[] ret = null;
		char[] pass = null;
		
		ContentInfo temp = null;
		SignedData signedData = null;
		try {
			// The input is first Base64-decoded and then parsed as a BER ContentInfo; its content
			// is cast to SignedData.
			InputStream in = new ByteArrayInputStream(Base64Util.decode(pkcs7SignData));
			BERDecoder dec = new BERDecoder(in);
			temp = new ContentInfo();
			temp.decode(dec);
			signedData = (SignedData)temp.getContent();
				
			byte[] randomAttributeValue = null;
			try {
				// The random value is requested raw (base64 false) because it is wrapped in a BIT
				// STRING below.
				pass = KeyPadCipher.getDecryptedString(password, cipherMode);
				byte[] pri = CertStorageManager.loadPrivateKeyBytes(
						this.context, INISAFEXSAFE.getUseStorageType(), priKeyPath);
				randomAttributeValue = INIHandlerKeyPair.getVIDRandom(pri, pass, false);
			} catch (Exception e) {
				IniSafeLog.error(e.toString(), e);
				throw new INIXSAFEException("\uac1c\uc778\ud0a4\uc5d0\uc11c Random \uac12 \uc77d\uc5b4\uc624\ub294 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.",
						"1005");
			} finally {
				// Zeroes the decrypted password before the signature is processed any further.
				if (pass != null) {
					Arrays.fill(pass, (char)0); 
				}
			}
			
			Enumeration<?> unauthenticatedAttrs_enum = signedData.getSignerInfos();
				
			// Signed data without any signer throws code 1005.
			if (unauthenticatedAttrs_enum.hasMoreElements() == false) {
				throw new INIXSAFEException("signerInfo \ud68d\ub4dd \uc2dc \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.", "1005");
			}
					
			// Only the first signer receives the attribute.
			SignerInfo signerInfo = (SignerInfo)unauthenticatedAttrs_enum.nextElement();
				
			// The random bytes become a DER-encoded BIT STRING, which is the single value of the
			// attribute named by oid.
			ASN1BitString bitString = new ASN1BitString();
			bitString.setByteArray(randomAttributeValue);
			
			DEREncoder biTenc = new DEREncoder();
			biTenc.encodeBitString(bitString);
			
			Attribute unauthenticatedAttribute = new Attribute();
			unauthenticatedAttribute.setAttrName(oid);
			unauthenticatedAttribute.add(biTenc.toByteArray());
		
			// The attribute is added as unauthenticated, so the existing signature over the
			// authenticated attributes is not recomputed.
			signerInfo.addUnauthenticatedAttribute(unauthenticatedAttribute);
			
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			BEREncoder enc = new BEREncoder(bout);
			
			// signedData is wrapped in a fresh ContentInfo and BER-encoded into memory.
			ContentInfo temp1 = new ContentInfo();
			temp1.setContent(signedData);
			temp1.encode(enc);
			
			// base64 decides whether the returned bytes are Base64 text or raw BER.
			if (base64) {
				ret = Base64Util.encode(bout.toByteArray());				
			} else {
				ret = bout.toByteArray();
			}
		} catch (Exception e) {
			IniSafeLog.error(e.toString(), e);
			throw new INIXSAFEException("unauthenticatedAttributes \uc601\uc5ed\uc5d0 Random\uac12 \ucd94\uac00 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.", 
					"1005");
		}
		
		return ret;
	}
	
	public byte[] addVIDRandom(int index, char[] password, int cipherMode, 
			String oid, byte[] pkcs7SignData,
			boolean base64) throws INIXSAFEException {
		
		// Uses the signing key of the index; an unknown index passes a null path on.
		return addVIDRandom(getUserPrivateKeyPath(index), password,
				cipherMode, oid, pkcs7SignData, base64);
	}
	
	/**
	 * Reads the VID stored in the certificate of the index.
	 */
	public byte[] getKISA_VID(int index, boolean base64) throws INIXSAFEException 
	{
		byte[] ret = null;		
		try {

			// Uses the signing certificate of the index.
			String certPath = this.getUserCertificatePath(index);
			X509Certificate cert = CertStorageManager.loadCertificate(
					this.context, INISAFEXSAFE.getUseStorageType(), certPath);
			// The certificate is re-parsed from its encoding so X509CertImpl can read the VID.
			X509CertImpl certimpl = new X509CertImpl(cert.getEncoded());
			ret = certimpl.getVid();
			// base64 decides whether the VID bytes come back Base64-encoded.
			if (base64) {
				ret = Base64Util.encode(ret);
			}			
		} catch (Exception e) {
			// Every failure is wrapped using only its message.
			throw new INIXSAFEException(e.getMessage());
		}		
		return ret;
	}
	
	@Deprecated
	public void saveCertificate(byte[] certData, byte[] priData, 
			String oldPass, String newPass, int cipherMode)
			throws INIXSAFEException {
		// String passwords are copied into char arrays that are not cleared.
		saveCertificate(certData, priData, 
				oldPass.toCharArray(), newPass.toCharArray(), cipherMode);
	}
	
	/**
	 * Re-encrypts the private key with the new password and stores it with
	 * the certificate.
	 */
	public void saveCertificate(byte[] certData, byte[] priData, 
			char[] oldPass, char[] newPass, int cipherMode)
			throws INIXSAFEException {
		// Decrypted copies are kept apart from the caller's arrays so they can be zeroed in the
		// finally block.
		char[] OLD_PASS = null;
		char[] NEW_PASS = null;
		
		try {
			OLD_PASS = KeyPadCipher.getDecryptedString(oldPass, cipherMode);
			NEW_PASS = KeyPadCipher.getDecryptedString(newPass, cipherMode);
			// The key bytes are re-encrypted under the new password before anything is stored.
			byte[] newEnc = INIHandlerKeyPair.doPrivateKeyChangePassword(priData, 
					OLD_PASS, NEW_PASS);
			// certData is parsed into an X509Certificate before it is stored.
			X509Certificate cert = x509CertificateInfo.loadCertificate(certData);

			// Stores with secFilter 0 and isNoOverWrite false.
			saveCertificateAndPrivateKey(cert, newEnc, 
					0, false);
		} catch (Exception e) {
			// Every failure, core or parsing, is wrapped in INIXSAFEException.
			throw new INIXSAFEException(e);
		} finally {
			if (OLD_PASS != null) Arrays.fill(OLD_PASS, (char)0);
			if (NEW_PASS != null) Arrays.fill(NEW_PASS, (char)0);
		}
	}
	
	public void saveCertificate(X509Certificate cert, byte[] priData) 
			throws INIXSAFEException {
		// priData is stored as given, with both storage flags false.
		CertStorageManager.saveCertificateAndPrivateKey(context, 
				INISAFEXSAFE.getUseStorageType(), cert, priData, false, false);
	}
	
	public boolean saveCertificate(X509Certificate cert, byte[] priData, boolean checkExists) 
			throws INIXSAFEException {
		// Reports success as a non-null path array from storage.
		return CertStorageManager.saveCertificateAndPrivateKey(context, 
				INISAFEXSAFE.getUseStorageType(), cert, priData, checkExists, false) != null;
	}
	
	@Deprecated
	public void saveCertificate(X509Certificate cert, byte[] priData, char[] secPwd ) 
			throws INIXSAFEException {
		CertStorageManager.saveCertificateAndPrivateKey(context, 
				INISAFEXSAFE.getUseStorageType(), cert, priData, false, false);
	}
	
	/**
	 * Stores the certificate and private key.
	 * 
	 * @param cert certificate
	 * @param priData private key data
	 * @param secFilter option value, 1 sets the last storage flag
	 * @return the stored paths
	 * @throws INIXSAFEException
	 */
	public String[] saveCertificateExt(X509Certificate cert, byte[] priData, int secFilter) 
			throws INIXSAFEException 
	{
		// secFilter 1 sets the last storage flag; any other value clears it.
		return CertStorageManager.saveCertificateAndPrivateKey(context, 
				INISAFEXSAFE.getUseStorageType(), cert, priData, false, secFilter == 1);
	}
	
	
	@Deprecated
	public boolean importCertificate(String authCode, String authorizeInfo) {
		try {
			// No SSN, no keyboard data and mode 0; a non-null path array means success, and
			// exceptions become false.
			return CertUtil.importCertificate2(null, authCode.toCharArray(), 
					authorizeInfo, null, 0) != null;
		} catch (INIXSAFEException e) {
			IniSafeLog.error(e.toString(), e);
			return false;
		}
	}
	
	public boolean importCertificate(char[] authCode, String authorizeInfo) {
		try {
			// Same as above with a char[] authorisation code.
			return CertUtil.importCertificate2(null, authCode, authorizeInfo, 
					null, 0) != null;
		} catch (INIXSAFEException e) {
			IniSafeLog.error(e.toString(), e);
			return false;
		}
	}
	
	@Deprecated
	public boolean importCertificate(String ssnStr, String authStr,
			String authorizeInfo) {
		try {
			// Supplies an SSN as well as the authorisation code.
			return CertUtil.importCertificate2(ssnStr.toCharArray(), 
					authStr.toCharArray(), authorizeInfo, null, 0) != null;
		} catch (INIXSAFEException e) {
			IniSafeLog.error(e.toString(), e);
			return false;
		}
	}
	
	public boolean importCertificate(char[] ssnStr, char[] authStr,
			String authorizeInfo) {
		try {
			return CertUtil.importCertificate2(ssnStr, authStr, authorizeInfo, 
					null, 0) != null;
		} catch (INIXSAFEException e) {
			IniSafeLog.error(e.toString(), e);
			return false;
		}
	}
	
	@Deprecated
	public boolean importCertificateEX(String authCode, String authorizeInfo)
			throws INIXSAFEException {
		// Unlike importCertificate, exceptions propagate.
		return CertUtil.importCertificate2(null, authCode.toCharArray(), 
				authorizeInfo, null, 0) != null;
	}

	public boolean importCertificateEX(char[] authCode, String authorizeInfo)
			throws INIXSAFEException {
		// Same call as importCertificate(char[], String), except that exceptions reach the caller.
		return CertUtil.importCertificate2(null, authCode, 
				authorizeInfo, null, 0) != null;
	}
	
	@Deprecated
	public boolean importCertificateEX(String ssnStr, String authStr,
			String authorizeInfo) throws INIXSAFEException {
		return CertUtil.importCertificate2(ssnStr.toCharArray(), 
				authStr.toCharArray(), authorizeInfo, null, 0) != null;
	}
	
	public boolean importCertificateEX(char[] ssnStr, char[] authStr,
			String authorizeInfo) throws INIXSAFEException {
		// Supplies an SSN as well as the authorisation code, and lets exceptions propagate.
		return CertUtil.importCertificate2(ssnStr, authStr, authorizeInfo, 
				null, 0) != null;
	}
	
	@Deprecated
	public String[] importCertificateReturnPath(String authCode,
			String authorizeInfo) throws INIXSAFEException {
		// Returns the stored paths instead of a boolean.
		return CertUtil.importCertificate2(null, authCode.toCharArray(), 
				authorizeInfo, null, 0);
	}

	public String[] importCertificateReturnPath(char[] authCode,
			String authorizeInfo) throws INIXSAFEException {
		return CertUtil.importCertificate2(null, authCode, 
				authorizeInfo, null, 0);
	}
	
	public String[] importCertificateReturnPath(char[] authCode,
			String authorizeInfo, char[] keyBoardData, int cipherMode) throws INIXSAFEException {
		// Also passes keypad data and its cipher mode to CertUtil.
		return CertUtil.importCertificate2(null, authCode, authorizeInfo, 
				keyBoardData, cipherMode);
	}
	
	@Deprecated
	public String[] importCertificateReturnPath(String authCode,
			String authorizeInfo, String keyBoardData, int cipherMode) throws INIXSAFEException {
		return importCertificateReturnPath(authCode.toCharArray(),
				authorizeInfo, keyBoardData.toCharArray(), cipherMode);
	}
	
	/**
	 * Reads the certificates and private keys of a PKCS#12 without storing them.
	 */
	public ArrayList<byte[][]> importCertificate_v12_ReturnData(String pkcs12, char[] password)
				throws INIXSAFEException
	{
		// Parses the PKCS#12 with mode 0; nothing is written to storage.
		return CertUtil.loadPkcs12Certificates(pkcs12, password, 0);
	}
	
	@Deprecated
	public ArrayList<byte[][]> importCertificate_v12_ReturnData(String pkcs12, String password, int cipherMode)
			throws INIXSAFEException
	{
		return CertUtil.loadPkcs12Certificates(pkcs12, password.toCharArray(), cipherMode);
	}
	
	public ArrayList<byte[][]> importCertificate_v12_ReturnData(String pkcs12, char[] password, int cipherMode)
				throws INIXSAFEException
	{
		// cipherMode tells CertUtil how to decrypt the password.
		return CertUtil.loadPkcs12Certificates(pkcs12, password, cipherMode);
	}
	
	@Deprecated
	public String exportCertificate_v10(int idx, String ssn, String authCode)
					throws Exception 
	{
		// Uses the signing certificate and key of the index, with no password change and mode 0.
		return CertUtil.exportCertificateV10Core(getUserCertificatePath(idx),
				getUserPrivateKeyPath(idx), ssn.toCharArray(), 
				authCode.toCharArray(), null, null, 0);
	}

	@Deprecated
	public String exportCertificate_v10(int idx, String ssn, String authCode,
			String oldPassword, String newPassword) throws Exception
	{
		// Exports with a password change from old to new, mode 0.
		return CertUtil.exportCertificateV10Core(getUserCertificatePath(idx),
				getUserPrivateKeyPath(idx), ssn.toCharArray(), 
				authCode.toCharArray(), oldPassword.toCharArray(), 
				newPassword.toCharArray(), 0);
	}
	
	@Deprecated
	public String exportCertificate_v10(int idx, String ssn, String authCode,
			String oldPassword, String newPassword, boolean isNFilterCipher) 
					throws Exception 
	{
		// true maps to cipher mode 1, false to 0.
		return CertUtil.exportCertificateV10Core(getUserCertificatePath(idx),
				getUserPrivateKeyPath(idx), ssn.toCharArray(), 
				authCode.toCharArray(), oldPassword.toCharArray(), newPassword.toCharArray(), 
				isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public String exportCertificate_v10(String certPath, String keyPath,
			String ssn, String authCode) throws Exception
	{
		// Path-based form: no index lookup, no password change, mode 0.
		return CertUtil.exportCertificateV10Core(certPath, keyPath, 
				ssn.toCharArray(), authCode.toCharArray(), null, null, 0);
	}
	
	@Deprecated
	public String exportCertificate_v10(String certPath, String priPath,
			String ssn, String authCode, String oldPassword, String newPassword) 
											throws Exception
	{
		return CertUtil.exportCertificateV10Core(certPath, priPath, 
				ssn.toCharArray(), authCode.toCharArray(), oldPassword.toCharArray(), 
				newPassword.toCharArray(), 0);
	}

	@Deprecated
	public String exportCertificate_v10(String certPath, String priPath,
			String ssn, String authCode, String oldPassword, 
			String newPassword, boolean isNFilterCipher) throws Exception
	{
		return CertUtil.exportCertificateV10Core(certPath, priPath, 
				ssn.toCharArray(), authCode.toCharArray(), oldPassword.toCharArray(), 
				newPassword.toCharArray(), isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public String exportCertificate_v11(int idx, String authCode)
			throws INIXSAFEException {
		try {
			// Uses the signing certificate and key of the index; any failure is wrapped in
			// INIXSAFEException.
			return CertUtil.exportCertificateV11Core(getUserCertificatePath(idx), 
					getUserPrivateKeyPath(idx), authCode.toCharArray(), null, null, 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}

	@Deprecated
	public String exportCertificate_v11(int index, String authCode,
			String oldPassword, String newPassword) throws INIXSAFEException {
		try {
			// Exports with a password change from old to new, mode 0.
			return CertUtil.exportCertificateV11Core(getUserCertificatePath(index), 
					getUserPrivateKeyPath(index), authCode.toCharArray(), oldPassword.toCharArray(),
					newPassword.toCharArray(), 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v11(int index, String authCode,
			String oldPassword, String newPassword, boolean isNFilterCipher)
			throws INIXSAFEException {
		// true maps to cipher mode 1, false to 0.
		int mode = isNFilterCipher ? 1 : 0;
		try {
			return CertUtil.exportCertificateV11Core(getUserCertificatePath(index), 
					getUserPrivateKeyPath(index), authCode.toCharArray(), oldPassword.toCharArray(),
					newPassword.toCharArray(), mode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v11(int index, String authCode,
			String oldPassword, String newPassword, int cipherMode)
			throws INIXSAFEException {
		try {
			// cipherMode is passed to CertUtil, which decrypts the keypad passwords.
			return CertUtil.exportCertificateV11Core(getUserCertificatePath(index), 
					getUserPrivateKeyPath(index), authCode.toCharArray(), oldPassword.toCharArray(),
					newPassword.toCharArray(), cipherMode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v11(String certPath, String priPath,
			String authCode) throws INIXSAFEException {
		try {
			// Path-based form with no password change and mode 0.
			return CertUtil.exportCertificateV11Core(certPath, priPath, authCode.toCharArray(),
					null, null, 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v11(String certPath, String priPath,
			String authCode, String oldPassword, String newPassword)
			throws INIXSAFEException {
		try {
			return CertUtil.exportCertificateV11Core(certPath, priPath, authCode.toCharArray(),
					oldPassword.toCharArray(), newPassword.toCharArray(), 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}

	@Deprecated
	public String exportCertificate_v11(String certPath, String keyPath,
			String authCode, String oldPassword, String newPassword,
			boolean isNFilterCipher) throws INIXSAFEException {
		int mode = isNFilterCipher ? 1 : 0;
		try {
			return CertUtil.exportCertificateV11Core(certPath, keyPath, authCode.toCharArray(),
					oldPassword.toCharArray(), newPassword.toCharArray(), mode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v11(String certPath, String keyPath,
			String authCode, String oldPassword, String newPassword,
			int cipherMode) throws INIXSAFEException {
		try {
			return CertUtil.exportCertificateV11Core(certPath, keyPath, authCode.toCharArray(),
					oldPassword.toCharArray(), newPassword.toCharArray(), cipherMode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public boolean importCertificate_v12(String pkcs12, String password)
			throws INIXSAFEException {
		// Imports the PKCS#12 into storage with mode 0.
		return CertUtil.importCertificatesV12(pkcs12, password.toCharArray(),
				0);
	}
	
	public boolean importCertificate_v12(String pkcs12, char[] password)
			throws INIXSAFEException {
		return CertUtil.importCertificatesV12(pkcs12, password, 0);
	}
	
	@Deprecated
	public boolean importCertificate_v12(String pkcs12, String password,
			boolean isNFilterCipher) throws INIXSAFEException {
		return CertUtil.importCertificatesV12(pkcs12, password.toCharArray(),
				isNFilterCipher ? 1 : 0);
	}
	
	public boolean importCertificate_v12(String pkcs12, char[] password,
			boolean isNFilterCipher) throws INIXSAFEException {
		// true maps to cipher mode 1, false to 0.
		return CertUtil.importCertificatesV12(pkcs12, password,
				isNFilterCipher ? 1 : 0);
	}
	
	@Deprecated
	public boolean importCertificate_v12(String pkcs12, String password, int cipherMode)
			throws INIXSAFEException {
		return CertUtil.importCertificatesV12(pkcs12, password.toCharArray(), cipherMode);
	}
	
	public boolean importCertificate_v12(String pkcs12, char[] password, int cipherMode)
			throws INIXSAFEException {
		// cipherMode tells CertUtil how to decrypt the password.
		return CertUtil.importCertificatesV12(pkcs12, password, cipherMode);
	}
	
	/**
	 * Imports a PKCS#12 and stores the private keys with a new password.
	 */
	public boolean importCertificate_v12(String pkcs12, char[] oldPwd, char[] newPwd,
			int cipherMode) throws INIXSAFEException {
		// The keys are stored under newPwd instead of the PKCS#12 password.
		return CertUtil.importCertificatesWithNewPassword(pkcs12, oldPwd, newPwd, cipherMode);			
	}
	
	@Deprecated
	public String exportCertificate_v12(int idx, String password) throws INIXSAFEException {
		// The same password is passed as old and new, so the exported keys keep their password.
		return exportCertificate_v12(idx, password.toCharArray(), password.toCharArray(), 0);
	}
	
	@Deprecated
	public String exportCertificate_v12(int idx, String password, boolean isNFilterCipher) throws INIXSAFEException {
		return exportCertificate_v12(idx, password.toCharArray(), password.toCharArray(), 
				isNFilterCipher ? 1 : 0);
	}
	
	public String exportCertificate_v12(int idx, char[] password, boolean isNFilterCipher) throws INIXSAFEException {
		// The same array is used as both old and new password.
		return exportCertificate_v12(idx, password, password, 
				isNFilterCipher ? 1 : 0);
	}	
	
	public String exportCertificate_v12(int idx, char[] password) throws INIXSAFEException {
		return exportCertificate_v12(idx, password, password, 0);
	}
	
	@Deprecated
	public String exportCertificate_v12(int idx, String password, int cipherMode) throws INIXSAFEException {
		return exportCertificate_v12(idx, password.toCharArray(), password.toCharArray(), cipherMode);
	}
	
	public String exportCertificate_v12(int idx, char[] password, int cipherMode) throws INIXSAFEException {
		return exportCertificate_v12(idx, password, password, cipherMode);
	}
	
	@Deprecated
	public String exportCertificate_v12(int idx, String oldPassword, String newPassword, 
			int cipherMode) throws INIXSAFEException {
		return exportCertificate_v12(idx, oldPassword.toCharArray(),
				 newPassword.toCharArray(), cipherMode);
	}

	/**
	 * Exports the signing certificate of the index, together with its KM and
	 * GPKI encryption certificates when present, as PKCS#12.
	 */
	public String exportCertificate_v12(int idx, char[] oldPassword,
			char[] newPassword, int cipherMode) throws INIXSAFEException {
		// The two lists stay parallel: position i of certPaths belongs with position i of
		// priPaths.
		ArrayList<String> certPaths = new ArrayList<String>();
		ArrayList<String> priPaths = new ArrayList<String>();
		
		// The signing entry is added without a check, even when the index is unknown and the paths
		// are null.
		certPaths.add(getUserCertificatePath(idx));
		priPaths.add(getUserPrivateKeyPath(idx));
				
		String kmCertPath = getUserKMCertificatePath(idx);
		// KM and GPKI entries are added only when a certificate with the same index exists.
		// Example: signing plus KM gives two paths in each array.
		if (kmCertPath != null) {
			certPaths.add(kmCertPath);
			priPaths.add(getUserKMPrivateKeyPath(idx));
		}
		
		String encCertPath = getUserGPKIEncCertificatePath(idx);
		if (encCertPath != null) {
			certPaths.add(encCertPath);
			priPaths.add(getUserGPKIEncPrivateKeyPath(idx));
		}
		
		String[] newCertPaths = new String[certPaths.size()];
		// Both arrays are sized from certPaths, which the parallel adds keep equal in length to
		// priPaths.
		String[] newPriPaths = new String[certPaths.size()];
		certPaths.toArray(newCertPaths);
		priPaths.toArray(newPriPaths);		
		// Goes to the path-array overload, which wraps any failure.
		return exportCertificate_v12(newCertPaths, newPriPaths, 
						oldPassword, newPassword, cipherMode);
	}	
	
	@Deprecated
	public String exportCertificate_v12(String[] szCertPaths,
		String[] szPriKeyPaths, String password) throws INIXSAFEException {
	
		try {
			// The same password is passed as old and new, with mode 0.
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					password.toCharArray(), password.toCharArray(), 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	public String exportCertificate_v12(String[] szCertPaths,
		String[] szPriKeyPaths, char[] password) throws INIXSAFEException {
	
		try {
			// The same array is used as both old and new password, mode 0.
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					password, password, 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v12(String[] szCertPaths,
		String[] szPriKeyPaths, String oldPassword, String newPassword) throws INIXSAFEException {
	
		try {
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					oldPassword.toCharArray(), newPassword.toCharArray(), 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, String password, boolean isNFilterCipher) throws INIXSAFEException 
	{
		try {
			// true maps to cipher mode 1, false to 0.
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					password.toCharArray(), password.toCharArray(), isNFilterCipher ? 1 : 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, char[] password, boolean isNFilterCipher) throws INIXSAFEException 
	{
		try {
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					password, password, isNFilterCipher ? 1 : 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, String oldPassword, String newPassword, 
			boolean isNFilterCipher) throws INIXSAFEException {
		try {
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					oldPassword.toCharArray(), newPassword.toCharArray(), 
					isNFilterCipher ? 1 : 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, char[] oldPassword, char[] newPassword, 
			boolean isNFilterCipher) throws INIXSAFEException {
		try {
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					oldPassword, newPassword, isNFilterCipher ? 1 : 0);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, String password, int cipherMode) throws INIXSAFEException {
		try {
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					password.toCharArray(), password.toCharArray(), cipherMode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, char[] password, int cipherMode) throws INIXSAFEException {
		try {
			// The same array is used as both old and new password.
			return CertUtil.exportCertificatesV12(szCertPaths, szPriKeyPaths, 
					password, password, cipherMode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	@Deprecated
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, String oldPassword, 
			String newPassword, int cipherMode) throws INIXSAFEException {
		try {
			return CertUtil.exportCertificatesV12(
					szCertPaths, szPriKeyPaths, 
					oldPassword.toCharArray(), 
					newPassword.toCharArray(), cipherMode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	public String exportCertificate_v12(String[] szCertPaths,
			String[] szPriKeyPaths, char[] oldPassword, 
			char[] newPassword, int cipherMode) throws INIXSAFEException {
		try {
			// The overload every array-based export funnels into; any exception is wrapped.
			return CertUtil.exportCertificatesV12(
					szCertPaths, szPriKeyPaths, oldPassword, 
					newPassword, cipherMode);
		} catch (Exception e) {
			throw new INIXSAFEException(e);
		}
	}
	
	
	/**
	 * Applies the settings of a configuration file.
	 * 
	 * @param configPath
	 *            configuration file path
	 */
	public final void loadConfig(String configPath) {
		
		// A file that cannot be read yields empty properties, so the defaults below apply.
		Properties props = loadProperties(configPath);
		
		// The logger is configured from the same file.
		PropertyConfigurator.configure(configPath);
		
		
		String cryptoChangeMode = "";

		// Defaults to "true" when the key is absent.
		cryptoChangeMode = props.getProperty("CryptoChangeMode", "true");
		
		// Only "false" in any case turns change mode off. Example: "FALSE" gives false, "no" gives
		// true.
		INISAFECore.setChangeMode(!cryptoChangeMode.equalsIgnoreCase("false"));
		IniSafeLog.debug(
				"Crypto \uc554\ud638\uac80\uc99d \uc0ac\uc6a9 \uc5ec\ubd80 \uc635\uc158(false: \uac80\uc99d\ubaa8\ub4dc, true: \ube44\uac80\uc99d\ubaa8\ub4dc) : CryptoChangeMode [ " + cryptoChangeMode +" ]");

		
		int CertPolicyIndex = 0;

		// When CertPolicyNum is 0 or missing, the shared certPolicies is left as it was.
		CertPolicyIndex = Integer.parseInt(props.getProperty("CertPolicyNum",
				"0"));

		if (CertPolicyIndex > 0) {
			certPolicies = new String[CertPolicyIndex];
			for (int i = 0; i < CertPolicyIndex; i++) {
				// Keys are numbered from 1 while the array is numbered from 0; a missing key
				// leaves a null entry.
				certPolicies[i] = props.getProperty("CertPolicy."
						+ (i + 1));
			}
		}

	}

	public final void loadAllCertificates() {
		// Uses the storage type currently configured in INISAFEXSAFE.
		this.loadAllCertificatesFromStorage(INISAFEXSAFE.getUseStorageType());
	}
	
	/**
	 * Loads the CA and user certificate lists from the given storage.
	 */
	public final void loadAllCertificatesFromStorage(int useStorageType) {
		try {
			// The CA list is replaced first; if loading the user lists then fails, the new CA list
			// remains next to the previous user lists.
			this.caCertList = CertStorageManager.loadCaCertList(this.context, 
					useStorageType, certPolicies, issuerDnFilter, englishLocale);
			ArrayList<CertInfo>[] ret = CertStorageManager.loadUserCertList(this.context, 
							useStorageType, certPolicies, issuerDnFilter, englishLocale);
			// Element 0 holds signing certificates, element 1 KM certificates and element 2 GPKI
			// encryption certificates.
			this.certList = ret[0];
			this.kmCertList = ret[1];
			this.gpkiEncCertList = ret[2];
		} catch (INIXSAFEException e) {
			// Failures only print a stack trace; callers are not told.
			e.printStackTrace();
		}
	}	
	
	/**
	 * Reads a properties file; returns empty properties if it cannot be read.
	 * 
	 * @param configPath
	 *            configuration file path
	 * @return the loaded properties
	 */
	public final Properties loadProperties(String configPath) {
		IniSafeLog.debug("\uc124\uc815\ud30c\uc77c \uacbd\ub85c: " + configPath);
		Properties props = new Properties();
		FileInputStream fis = null;
		try {
			// A missing or unreadable file is logged and leaves the properties empty.
			fis = new FileInputStream(configPath);
			props.load(fis);
		} catch (Exception e1) {
			IniSafeLog.error(e1.toString(), e1);
		} finally {
			// The stream is closed in finally; a failure while closing is only printed.
			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}
		return props;
	}

	/**
	 * Joins the certificate entries with "|".
	 */
	public final String certListToString(ArrayList<CertInfo> certList) {
		IniSafeLog.debug("<-- [getCertList()]");
		StringBuilder sb = new StringBuilder();		
		int size = certList.size();
		IniSafeLog.debug("- Size of CertList : " + size);
		// Every entry, including the last, is followed by "|".
		for (int i = 0; i < size; i++) {
			CertInfo info = certList.get(i);
			sb.append(info.toString());
			sb.append("|");
		}
		IniSafeLog.debug("--> [getCertList method]");
		return sb.toString();
	}
	
	/**
	 * Returns the user certificates matching every "key=value" token of the
	 * filter (subjectDN, issuerDN, serialNumber, expire).
	 * 
	 * @param filter
	 *            filter string
	 * @param toHex
	 *            whether the serial number is compared in hexadecimal
	 * @return matching certificate entries, or null on error
	 */
	public final ArrayList<String> filterUserCerts(String filter, boolean toHex) {
		IniSafeLog.debug("<-- [" + this.getClass().getName() + ".getUserCertList()]");
		IniSafeLog.debug("- filter : " + filter);

		// A null filter gives null, as a load failure or unsupported key does.
		if (filter == null)
			return null;

		ArrayList<String> userCertList = new ArrayList<String>();

		// An empty list triggers one lazy reload of the user certificates.
		if (this.certList.size() == 0) {
			loadUserCert();
		}

		int size = this.certList.size();

		for (int i = 0; i < size; i++) {
			CertInfo certInfo = this.certList.get(i);

			X509Certificate cert;
			try {
				// Each certificate is re-read from storage; a single failure ends the call with
				// null, discarding matches already collected.
				cert = CertStorageManager.loadCertificate(this.context, 
						INISAFEXSAFE.getUseStorageType(), certInfo.certPath);
			} catch (Exception e) {
				IniSafeLog.error("Error occurred during loading certificate.", e);
				e.printStackTrace();
				return null;
			}

			// The tokenizer is rebuilt for each certificate because a previous pass consumed it.
			StringTokenizer token = new StringTokenizer(filter, "|");
			String filter_key = null;
			String filter_str = null;
			String tokenStr = null;

			int filterCnt = 0;
			int matchCnt = 0;

			// A certificate is added only when matchCnt reaches the token count, so every token
			// must match. Example: "subjectDN=X|expire=0" needs both tokens to match.
			filterCnt = token.countTokens();
			while (token.hasMoreTokens()) {
				tokenStr = token.nextToken();
				int equalLoc = tokenStr.indexOf("=");
				// A token without "=" gets an empty key, which reaches the unsupported branch and
				// ends the call with null.
				if (equalLoc != -1) {
					filter_key = tokenStr.substring(0, equalLoc);
					filter_str = tokenStr.substring(equalLoc + 1);
					IniSafeLog.debug("- filter_str : " + filter_key + " , filter : "
							+ filter_str);
				} else {
					filter_key = "";
				}

				String user_filter = null;
				if (filter_key.equalsIgnoreCase("subjectDN")) {
					// The whole DN string is compared, not a part of it.
					user_filter = cert.getSubjectDN().toString();
				} else if (filter_key.equalsIgnoreCase("issuerDN")) {
					user_filter = cert.getIssuerDN().toString();
				} else if (filter_key.equalsIgnoreCase("serialNumber")) {
					// Hex output from BigInteger has no leading zeros and is lowercase; the
					// comparison below ignores case. Example: serial 255 compares as "ff", so
					// "serialNumber=FF" matches.
					if (toHex)
						user_filter = cert.getSerialNumber().toString(16);
					else
						user_filter = cert.getSerialNumber().toString();
				} else if (filter_key.equalsIgnoreCase("expire")) {
					// "0" means the certificate passes CertValidateCheck now, "1" that it does
					// not.
					String expired = "1";
					if (CertValidateCheck(cert))
						expired = "0";
					user_filter = expired;
				} else {
					IniSafeLog.error("Filter value is NOT in a supported formats(SubjectDN, IssuerDN, SerialNumber)."
							);
					IniSafeLog.error("[Ex] SerialNumber=1234");
					IniSafeLog.error("Your filter value is [ " + tokenStr + " ].");
					// One unsupported key aborts the whole call with null, even when other
					// certificates already matched.
					return null;
				}

				IniSafeLog.debug("- user_filter : " + user_filter);
				// Equality ignoring case; the first mismatching token stops checking this
				// certificate.
				if (user_filter.equalsIgnoreCase(filter_str)) {
					matchCnt++;
					if (filterCnt == matchCnt) {
						IniSafeLog.debug("- Add : " + certInfo);
						userCertList.add(certInfo.toString());
					}
				} else {
					break;
				}
			}
		}
		// No match is only logged; an empty list, not null, is returned.
		if (userCertList.size() <= 0) {
			IniSafeLog.error("There is NO certificate matched by filter, dn=[" + filter + "].");
		}
		IniSafeLog.debug("--> [getUserCertList method]");
		return userCertList;
	}

	public final String getCertPathByIndex(int index, ArrayList<CertInfo> certList) {
		// Returns null when no entry of the given list carries the index.
		CertInfo info = findCertInfoByIndex(index, certList);
		if (info != null) {
			return info.certPath;
		}
		return null;
	}

	public final String getPriPathByIndex(int index, ArrayList<CertInfo> certList) {
		// Returns null when no entry of the given list carries the index.
		CertInfo info = findCertInfoByIndex(index, certList);
		if (info != null) {
			return info.priPath;
		}
		return null;
	}

	/**
	 * Returns the entry of the list with the given index, or null.
	 */
	public final CertInfo findCertInfoByIndex(int index, ArrayList<CertInfo> certList) {
		// Linear scan on the CertInfo.index field; the first entry carrying the index wins.
		CertInfo ret = null;
		int size = certList.size();
		for (int k = 0; k < size; k++) {
			CertInfo info = certList.get(k);
			if (info.index == index) {
				ret = info;
				break;
			}				
		}
		return ret;
	}
	
	/**
	 * Returns the user, KM and GPKI encryption entries with the given index.
	 */
	public final ArrayList<CertInfo> findCertInfosByIndex(int index) {
		// The order signing, KM, GPKI encryption fixes the order in which changePassword and
		// checkPassword process the keys.
		ArrayList<CertInfo> ret = new ArrayList<CertInfo>();
		CertInfo info = findCertInfoByIndex(index, certList);
		if (info != null) {
			ret.add(info);
		}
		info = findCertInfoByIndex(index, kmCertList);
		if (info != null) {
			ret.add(info);
		}
		info = findCertInfoByIndex(index, gpkiEncCertList);
		if (info != null) {
			ret.add(info);
		}
		return ret;
	}
	
	/**
	 * Stores the certificate and private key in the configured storage.
	 * 
	 * @param cert
	 *            certificate
	 * @param priData
	 *            private key data
	 * @return the stored paths
	 */
	public final String[] saveCertificateAndPrivateKey(X509Certificate cert,
			byte[] priData, int secFilter, boolean isNoOverWrite)
					throws INIXSAFEException {
		// isNoOverWrite goes in the position other overloads fill with checkExists, and secFilter
		// 1 sets the last flag.
		return CertStorageManager.saveCertificateAndPrivateKey(this.context, 
				INISAFEXSAFE.getUseStorageType(), cert, priData, isNoOverWrite, secFilter == 1);
	}
}
