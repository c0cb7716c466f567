package com.lordara.xsafe.storage;

import android.content.Context;

import androidx.documentfile.provider.DocumentFile;

import com.lordara.core.exception.INICoreException;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.INIXSAFEException;

import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

public class CertUtil extends com.lordara.xsafe.util.CertUtil {

	public static final FileFilter certFilter = CERT_FILTER;
	
	public static final String[] caList = CA_LIST;
	
	public static String getValueFromDN(String key, String dn){
		return com.lordara.xsafe.util.CertUtil.getValueFromDN(key, dn);
	}
	
	public static int getGPKIClass(X509Certificate cert){
		return com.lordara.xsafe.util.CertUtil.getGPKIClass(cert);
	}
	

	public static boolean isSignCert(X509Certificate cert){
		return com.lordara.xsafe.util.CertUtil.isSignCert(cert);
		
	}
	
	public static void addCertInfo(int idx,
	                        String certPath,
	                        ArrayList<CertInfo> array,
	                        String[] allowOIDList,
	                        String issuerFilter,
	                        boolean english) throws INIXSAFEException{
		
		com.lordara.xsafe.util.CertUtil.addCertInfo(idx, certPath, array, allowOIDList, issuerFilter, english);
	}
	
	public static void addCertInfo(int idx, 
			String path,
			String certPath, 
			String keyPath,
			X509Certificate cert, 
			int storage, 
			ArrayList<CertInfo> array, 
			String[] policyOIDList, 
			String issuerFilter, 
			boolean english) throws INIXSAFEException {

		com.lordara.xsafe.util.CertUtil.addCertInfo(idx, path, certPath, keyPath, cert, storage, array, policyOIDList, issuerFilter, english);
	}
	
	public static String getCNfromSubjectDN(X509Certificate cert)
	{
		return com.lordara.xsafe.util.CertUtil.getCNfromSubjectDN(cert);
	}
	
	public static boolean isKROID(X509Certificate cert){
        return com.lordara.xsafe.util.CertUtil.isKROID(cert);
    }
	
	public static boolean isGPKICert(X509Certificate cert){
		return com.lordara.xsafe.util.CertUtil.isGPKICert(cert);
	}
	
	public static String getCertStoragePath(X509Certificate cert){
		return com.lordara.xsafe.util.CertUtil.getCertStoragePath(cert);
	}

    public static byte[] getEncryptedPrivateKey(
            Context context,
            String path,
            byte[] privateKey,
            boolean isUseTwoFactorEncryption) throws Exception{
        return com.lordara.xsafe.util.CertUtil.getEncryptedPrivateKey(context, path, privateKey, isUseTwoFactorEncryption);
    }
	
	public static byte[] getDecryptedPrivateKey(
			Context context, 
			byte[] encryptedPrivateKey) throws Exception{
		return com.lordara.xsafe.util.CertUtil.getDecryptedPrivateKey(context, encryptedPrivateKey);
	}
	
	public static byte[] filePathToByteArray(String filepath)
			throws INICoreException, FileNotFoundException {
		
		return com.lordara.xsafe.util.CertUtil.filePathToByteArray(filepath);
	}
	
	/**
	 * root DocumentFile에서 특정 경로를 검색하고, 디렉토리가 존재한다면 해당 경로를 반환함.
	 * 만약 디렉토리가 없다면 생성하고, 해당 경로를 반환함.
	 * 
	 * @param root 최상위 DocumentFile
	 * @param path root에서 검색할 상대 경로
	 */
	public static DocumentFile getCreatedDirectory(DocumentFile root, String path){
		return com.lordara.xsafe.util.CertUtil.getCreatedDirectory(root, path);
	}
	
	/**
	 * root DocumentFile에서 특정 경로를 검색하고, 파일이 존재한다면 해당 경로를 반환함.
	 * 만약 파일이 없다면 생성하고, 해당 경로를 반환함.
	 * 
	 * @param root 최상위 DocumentFile
	 * @param path root의 상대 경로
	 */
	public static DocumentFile getCreatedFile(DocumentFile root, String path){
		return com.lordara.xsafe.util.CertUtil.getCreatedFile(root, path);
	}

    /**
     * <code>root</code>에서 인자로 넘겨된 파일 이름이 디렉토리에 존재하는지 확인합니다.
     *
     * @param root 최상위 DocumentFile
     * @param path root의 상대 경로
     *
     * @return 디렉토리가 존재하면 true, 없다면 false
     */
    public static boolean hasDirectory(DocumentFile root, String path){
        return com.lordara.xsafe.util.CertUtil.hasDirectory(root, path);
    }

    /**
     * <code>root</code>에서 인자로 넘겨된 파일 이름이 파일로 존재하는지 확인합니다.
     *
     * @param root 최상위 DocumentFile
     * @param path root의 상대 경로
     *
     * @return 파일이 존재하면 true, 없다면 false
     */
    public static boolean hasFile(DocumentFile root, String path){
        return com.lordara.xsafe.util.CertUtil.hasFile(root, path);
    }

    /**
     * <code>root</code>에서 인자로 넘겨된 파일 이름을 가진 문서(디렉토리)를 반환합니다.
     * @return 파일이 존재하지 않으면 null을 반환합니다.
     */
	public static DocumentFile getDirectory(DocumentFile root, String path){
        return com.lordara.xsafe.util.CertUtil.getDirectory(root, path);
    }

    /**
     * <code>root</code>에서 인자로 넘겨된 파일 이름을 가진 문서(파일)를 반환합니다.
     * @return 파일이 존재하지 않으면 null을 반환합니다.
     */
    public static DocumentFile getFile(DocumentFile root, String path){
        return com.lordara.xsafe.util.CertUtil.getFile(root, path);
    }
}
