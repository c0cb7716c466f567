/*
 * Routes certificate and private-key operations to a storage backend chosen on each call.
 * getStorage maps type 4 to a context-based store and every other value to a file store configured
 * from the global INISAFEXSAFE flags. Each public method builds a fresh backend and forwards one
 * call, so nothing is cached and a flag change applies from the next call. loadCertificate and
 * loadPrivateKey add decoding on top of the raw byte loaders, and loadPrivateKey decrypts the
 * keypad-entered password first.
 */
package com.lordara.xsafe.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class CertStorageManager {

	/**
	 * Any value other than 4 is passed to FileCertStore unchecked, so FileCertStore decides
	 * whether it is valid.
	 */
	public static CertStorage getStorage(Context context, int storage){
		// 4: context storage
		if(storage == 4){
			return new ContextCertStorage(context);
		}else{
			return new FileCertStore(context, storage,
					INISAFEXSAFE.isUseInternalOtherStorage(),
					INISAFEXSAFE.isUseTwoFactorEncryption());
		}
	}

    /**
     * Uses the same type mapping as the two-argument form, but both flags come from the caller
     * instead of INISAFEXSAFE.
     */
    public static CertStorage getStorage(Context context, int storage, boolean isUseInternalOtherStorage, boolean isUseTwoFactorEncrytpion){
        if(storage == 4){
            return new ContextCertStorage(context);
        }else{
            return new FileCertStore(context, storage, isUseInternalOtherStorage, isUseTwoFactorEncrytpion);
        }
    }


	public static ArrayList<CertInfo>loadCaCertList(
			Context context,
			int useStorageType, 
			String[] oidList, 
			String issueDnStartFilter , 
			boolean english) throws INIXSAFEException {
		
		CertStorage storage = getStorage(context, useStorageType);
		
		return storage.getCACerts(oidList, issueDnStartFilter, english);
	}
	
	public static ArrayList<CertInfo>[]loadUserCertList(
			Context context,
			int useStorageType, 
			String[] oidList, 
			String issueDnStartFilter , 
			boolean english) throws INIXSAFEException {
		
		CertStorage storage = getStorage(context, useStorageType);

		return storage.getCertLists(oidList, issueDnStartFilter, english);
	}
	
	public static String[] saveCertificateAndPrivateKey(
			Context context,
			int useStorageType, 
			java.security.cert.X509Certificate cert, 
			byte[] privateKey, 
			boolean doNotSaveIfExist, 
			boolean deleteBeforeSaving) throws INIXSAFEException{
		
		CertStorage storage = getStorage(context, useStorageType);
		
		return storage.saveCertificate(cert, privateKey, doNotSaveIfExist, deleteBeforeSaving);
	}

	public static Uri[] saveCertificateAndPrivateKey(
	        Context context,
            DocumentFile documentDir,
            X509Certificate cert,
            byte[] privateKey,
            boolean doNotSaveIfExist) throws INIXSAFEException {

        // Document saves always build the file store with type 1, whatever type the caller uses
        // elsewhere; documentDir supplies the target location.
        CertStorage storage = new FileCertStore(context, 1,
                INISAFEXSAFE.isUseInternalOtherStorage(),
                INISAFEXSAFE.isUseTwoFactorEncryption());

	    return storage.saveCertificateToDocument(cert, privateKey, documentDir, doNotSaveIfExist);
    }
	
	public static void savePrivateKey(Context context, int useStorageType, 
			String privatePath, 
			byte[] encryptedPrivateKey) throws INIXSAFEException {
		
		CertStorage storage = getStorage(context, useStorageType);
		
		storage.savePrivateKey(privatePath, encryptedPrivateKey);
		
	}

    /**
     * 이중키 암호화 적용 여부를 지정할 수 있는 확장 savePrivateKey 함수
     */
    public static void savePrivateKey(Context context,
                                      int useStorageType,
                                      boolean isUseTwoFactorEncryption,
                                      String privatePath,
                                      byte[] encryptedPrivateKey) throws INIXSAFEException {
        // Only the two-factor flag comes from the caller; the internal-other-storage flag is still
        // read globally.
        CertStorage storage = getStorage(context, useStorageType, INISAFEXSAFE.isUseInternalOtherStorage(), isUseTwoFactorEncryption);
        storage.savePrivateKey(privatePath, encryptedPrivateKey);
    }
	
	public static X509Certificate loadCertificate(Context context, int useStorageType, String path) throws INIXSAFEException {
		X509Certificate cert = null;

		// Any failure, including an INIXSAFEException from the storage layer, is logged and
		// rethrown wrapped in a new INIXSAFEException, so callers see one exception type.
		try {
			byte[] encodedCert = loadCertificateBytes(context, useStorageType, path);
			
			cert = x509CertificateInfo.loadCertificate(encodedCert);
			
		} catch (Exception e) {
			IniSafeLog.error("인증서 로드 중 오류가 발생하였습니다.", e);
			
			throw new INIXSAFEException("인증서 로드 중 오류가 발생하였습니다.", e);
		}
		
		return cert;
	}
	
	/**
	 * @param path 개인키 경로
	 */
	public static PrivateKey loadPrivateKey(Context context, int useStorageType, String path, char[] password,  int cipherMode) throws Exception{
		
		char decryptPin[] = null;
		try {
			// The pin is decrypted before any storage access; if this throws, decryptPin stays
			// null and the finally block skips the wipe.
			decryptPin = KeyPadCipher.getDecryptedString(password, cipherMode);       
			
			byte[] encodedPK = loadPrivateKeyBytes(context, useStorageType, path);
			PrivateKey privateKey = INIHandlerKeyPair.loadPrivateKey(encodedPK, decryptPin);
		
			return privateKey;
		}finally {
			// Runs after success and after any exception, overwriting the plain-text pin with NUL
			// characters once the key has been decoded or loading failed.
			if (decryptPin != null) Arrays.fill(decryptPin, '\0');
		}      
	}
	
	public static byte[] loadCertificateBytes(Context context, int useStorageType, String path) 
			throws INIXSAFEException{

		CertStorage storage = getStorage(context, useStorageType);
		
		// Backend errors propagate here unwrapped, unlike in loadCertificate.
		return storage.loadCertificate(path);
	}
	
	public static byte[] loadPrivateKeyBytes(Context context, int useStorageType, String path) 
			throws INIXSAFEException{
		CertStorage storage = getStorage(context, useStorageType);
		
		return storage.loadPrivateKey(path);
	}
	
	public static void removeCertificateAndPrivateKey(Context context, int useStorageType, String path) throws INIXSAFEException{			
		CertStorage storage = getStorage(context, useStorageType);
		
		storage.deleteCertificate(path);
	}

}
