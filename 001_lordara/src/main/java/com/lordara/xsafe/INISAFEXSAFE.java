package com.lordara.xsafe;

import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.xsafe.cert.CertificateManager;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.CertUtil;

import java.io.InputStream;

/**
 * The plug-in's settings (where certificates are stored, whether key files are wrapped by the
 * device key store) and its licence gate. Storage types: 1 external, 2 internal (the default),
 * 3 both, 4 context, 5 external first.
 */
public class INISAFEXSAFE {
	public static final String VERSION = "1.0.0";

	public static volatile int useStorageType = CertUtil.STORAGE_INTERNAL;
	public static volatile boolean useInternalOtherStorage;
	public static volatile boolean useTwoFactorEncryption;
	/** Set only by a licence that LicenseManager verified. */
	private static volatile boolean license;

	public static String getVersion() {
		return VERSION;
	}

	public static boolean hasLicense() {
		return license;
	}

	/**
	 * Verifies the licence for this product and opens the gate only when the verification passes.
	 */
	public static void setLicense(InputStream licenseInput) throws INIXSAFEException {
		license = false;
		try {
			LicenseManager.getVerifier(licenseInput, CertificateManager.PRODUCT_NAME_SHORT).doVerify();
		} catch (LicenseException e) {
			throw new INIXSAFEException("라이선스 검증에 실패했습니다.", e, INIXSAFEException.FAIL_TO_VERIFY_LICENSE);
		}
		license = true;
	}

	public static int getUseStorageType() {
		return useStorageType;
	}

	public static void setUseStorageType(int storageType) {
		useStorageType = storageType;
	}

	public static boolean isUseInternalStorage() {
		return useStorageType != CertUtil.STORAGE_EXTERNAL && useStorageType != CertUtil.STORAGE_EXTERNAL_FIRST;
	}

	public static boolean isUseInternalOtherStorage() {
		return useInternalOtherStorage;
	}

	public static void setUseInternalOtherStorage(boolean use) {
		useInternalOtherStorage = use;
	}

	public static boolean isUseTwoFactorEncryption() {
		return useTwoFactorEncryption;
	}

	public static void setUseTwoFactorEncryption(boolean use) {
		useTwoFactorEncryption = use;
	}
}
