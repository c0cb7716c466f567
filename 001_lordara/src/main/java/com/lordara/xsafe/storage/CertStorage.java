package com.lordara.xsafe.storage;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.INIXSAFEException;

import java.security.cert.X509Certificate;
import java.util.ArrayList;

/**
 * A place where user certificates and their private keys are kept.
 */
public interface CertStorage {

	ArrayList<CertInfo> getCACerts(String[] oidList, String issuerFilter, boolean english) throws INIXSAFEException;

	/** The sign, KM and GPKI encryption certificate lists, in that order. */
	ArrayList<CertInfo>[] getCertLists(String[] oidList, String issuerFilter, boolean english) throws INIXSAFEException;

	/** The certificate and key paths, or null when doNotSaveIfExist found them saved. */
	String[] saveCertificate(X509Certificate cert, byte[] encryptedPriKey, boolean doNotSaveIfExist,
			boolean deleteBeforeSaving) throws INIXSAFEException;

	Uri[] saveCertificateToDocument(X509Certificate cert, byte[] encryptedPriKey, DocumentFile rootDir,
			boolean doNotSaveIfExist) throws INIXSAFEException;

	void savePrivateKey(String keyPath, byte[] encryptedPriKey) throws INIXSAFEException;

	byte[] loadCertificate(String certPath) throws INIXSAFEException;

	byte[] loadPrivateKey(String keyPath) throws INIXSAFEException;

	/** Removes the certificate's folder. */
	void deleteCertificate(String directoryPath) throws INIXSAFEException;
}
