/*
 * Finds, saves, loads and deletes certificate and private key files on the device file system.
 * Reading starts at getUserCertPaths, which picks base paths from storageType and keeps only the
 * NPKI, GPKI and PPKI roots that exist; collectCerts and loadCACerts walk those roots and append
 * CertInfo entries through CertUtil.addCertInfo, passing one running counter from root to root.
 * saveCertificate resolves a target directory under a base path, makes it match existing
 * directories that differ by letter case or Unicode normalization, and writes the DER certificate
 * and the private key. saveCertificateToDocument does a simpler write through a DocumentFile tree.
 * The four fields are set once in the constructor and read by every method.
 */
package com.lordara.xsafe.storage;

import android.content.Context;
import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.lordara.cryptox.util.Hex;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.Converter;
import com.lordara.xsafe.util.StorageUtil;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

public class FileCertStore implements CertStorage {
	public final Context context;
	/**
	 * Passed to CertUtil.getEncryptedPrivateKey whenever a key is written to a file path; the
	 * isUseKeyStore method parameters are separate and drive duplicate checks and addCertInfo
	 * instead.
	 */
	public final boolean useKeyStore;
	/**
	 * Selects base paths: 1 is external only; 2 is internal only; 3 reads internal and external
	 * but saves internal; 5 reads both but saves external when StorageUtil reports it available,
	 * otherwise internal. Any other value makes saveCertificate throw code 6305 and
	 * getUserCertPaths return an empty list.
	 */
	public final int storageType;
	/**
	 * When true, getUserCertPaths also reads StorageUtil.getInternalOtherBasePathList for internal
	 * storage types; saving never uses those paths.
	 */
	public final boolean includeOtherPaths;

	public FileCertStore(Context context, int storageType, boolean includeOtherPaths, boolean useKeyStore) {
		this.context = context;
		this.storageType = storageType;
		this.includeOtherPaths = includeOtherPaths;
		this.useKeyStore = useKeyStore;
	}

	/**
	 * Collects CA certificates from the cert files directly inside each subdirectory of every NPKI
	 * and PPKI root; files that fail to load are skipped, so the list can be empty.
	 */
	@Override
	public ArrayList<CertInfo> getCACerts(String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		ArrayList<CertInfo> caCertList = new ArrayList<>();

		ArrayList<String> userCertPath = getUserCertPaths();

		loadCACerts(userCertPath, caCertList, chkPolicyArray, inputpwd, isUseKeyStore);

		return caCertList;
	}

	/**
	 * The array has a fixed order that callers index by position: [0] signing certificates, [1]
	 * NPKI/PPKI key-management certificates, [2] GPKI encryption certificates.
	 */
	@Override
	public ArrayList<CertInfo>[] getCertLists(String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		ArrayList<CertInfo> signCertList = new ArrayList<>();
		ArrayList<CertInfo> kmCertList = new ArrayList<>();
		ArrayList<CertInfo> gpkiEncCertList = new ArrayList<>();

		ArrayList<String> userCertPath = getUserCertPaths();

		collectCerts(userCertPath, signCertList, kmCertList, gpkiEncCertList, chkPolicyArray, inputpwd, isUseKeyStore);

		return new ArrayList[] {signCertList, kmCertList, gpkiEncCertList};
	}

	/**
	 * Returns {certPath, keyPath}, or null when isUseKeyStore is set and both target files already
	 * exist. Error codes: 6305 for an unsupported storageType, 2006 when the directory is still
	 * missing after creation and repair, 1002 when the certificate cannot be encoded, and 2001 for
	 * any other write failure.
	 */
	@Override
	public String[] saveCertificate(X509Certificate cert, byte[] encryptedPriKey, boolean isUseKeyStore, boolean overwrite) throws INIXSAFEException {
		String[] savedPath = new String[2];

		String basePath = null;
		if (this.storageType == 2 || this.storageType == 3) {
			// 내부 저장소를 사용하는 경우 : 내부 저장소 기본 경로 반환
			basePath = StorageUtil.getInternalBasePath(context);
			IniSafeLog.debug("내부 저장소 기반 경로: " + basePath);
		} else if (this.storageType == 1) {
			// 외부 저장소를 사용하는 경우 : 외부 저장소 기본 경로 반환
			basePath = StorageUtil.getExternalBasePath();
			IniSafeLog.debug("외부 저장소 기반 경로: " + basePath);
		} else if (this.storageType == 5) {
			if (StorageUtil.isExternalStorageAvailable(context)) {
				basePath = StorageUtil.getExternalBasePath();
				IniSafeLog.debug("외부 저장소 기반 경로: " + basePath);
			} else {
				// 외부 저장소를 사용할 수 없는 경우 : 내부 저장소 기본 경로 반환
				basePath = StorageUtil.getInternalBasePath(context);
				IniSafeLog.debug("내부 저장소 기반 경로: " + basePath);
			}
		} else {
			throw new INIXSAFEException("외부 또는 내부 저장소에 인증서를 저장할 수 없습니다. 외부 또는 내부 저장소 사용 옵션을 설정해 주세요.", "6305");
		}

		// 1. 경로를 얻어온다.
		String certStoragePath = CertUtil.getCertStoragePath(cert);
		IniSafeLog.debug("저장소 기반 경로: " + basePath);
		IniSafeLog.debug("인증서 저장 경로: " + certStoragePath);

		// 2. 인증서 저장 경로 확인
		// 경로의 각 단계에 대소문자만 다른 기존 디렉토리가 있으면 그 이름을 사용한다.
		String[] splitedPath = certStoragePath.split("/");
		// basePath and the first segment are joined with no separator, so basePath must end with
		// one. Example: a storage path "NPKI/X/USER/cn=a" gives base+"NPKI", and the loop below
		// appends "/X", "/USER" and "/cn=a".
		String mFullPath = basePath + splitedPath[0];
		String aliasFullPath = null;
		IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: " +  mFullPath);
		// At each level the directory built so far is listed. An entry that equals the next
		// segment except for letter case replaces that segment, so the existing directory is
		// reused and no near-duplicate is created. An exact match stops the scan. Example: segment
		// "user" with an existing "USER" becomes "USER".
		for (int i = 1; i <= splitedPath.length - 1; i++) {
			IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: " + mFullPath);
			IniSafeLog.debug("인증서 저장 경로 확인: 저장 경로[" + i + "]: " + splitedPath[i]);
			File dir = new File(mFullPath);
			if (dir.isDirectory()) {
				File[] files = dir.listFiles();
				if (files != null) {
					for (File file : files) {
						IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: 파일 리스트: " + file.getName());
						if (file.getName().equalsIgnoreCase(splitedPath[i])) {
							if (file.getName().equals(splitedPath[i])) {
								IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: 파일 리스트: 이름이 존재: " + file.getName());
								break;
							} else {
								IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: 파일 리스트에 대소문자가 다른 이름이 존재: " + file.getName());
								IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: 파일 리스트: 경로 업데이트 전: " + splitedPath[i]);
								splitedPath[i] = file.getName();
								IniSafeLog.debug("인증서 저장 경로 확인: 확인 경로: 파일 리스트: 경로 업데이트 후: " + splitedPath[i]);
							}
						}
					}
				}
			}
			// The segment is appended even when the parent does not exist yet; mkdirs creates the
			// whole chain later.
			mFullPath  += "/" + splitedPath[i];
		}
		
		// 두 번째 경로 단계가 대소문자만 다르게 존재하는지 확인
		File baseFile = new File(basePath + splitedPath[0]);
		// list() returns null when the directory is missing, and no alias is set in that case.
		String[] list = baseFile.list();
		if (list != null) {
			for (String aliasPath : list) {
				if (aliasPath.equalsIgnoreCase(splitedPath[1])) {
					if (!aliasPath.equals(splitedPath[1])) {
						aliasFullPath = mFullPath.replaceFirst("/" + splitedPath[1], "/" + aliasPath);
						IniSafeLog.debug("인증서 저장 경로: 대소문자가 다른 경로가 존재: " + aliasFullPath);
						break;
					}
				}
			}
		}
		IniSafeLog.debug("인증서 저장 경로: " + mFullPath);
		if (aliasFullPath != null) {
			IniSafeLog.debug("인증서 저장 경로: 대소문자가 다른 경로: " + aliasFullPath);
		}

		// NFC 정규화된 경로 사용
		mFullPath = java.text.Normalizer.normalize(mFullPath, java.text.Normalizer.Form.NFC);
		File basePathFile = new File(mFullPath);
		IniSafeLog.debug("인증서 저장 경로 (NFC): " + mFullPath);
		// mkdirs also returns false when the directory already exists, so the branch below runs
		// for existing directories as well as for real failures.
		boolean result = basePathFile.mkdirs();

		if(!result) {
			// 디렉터리 이름 확인 (NFC 정규화를 통해)
			IniSafeLog.debug("인증서 저장 경로 생성 실패: " + mFullPath);
			// Looks among the siblings of the leaf directory for one whose name equals the leaf
			// only after NFC normalization, which means it is stored in a non-NFC form. Its .der
			// and .key files are moved to NFC paths, or deleted when the move fails.
			File[] files = basePathFile.getParentFile().listFiles();
			// The leaf segment is compared without being normalized again, so a match needs this
			// segment to be in NFC already.
			String userNameToFind = splitedPath[splitedPath.length-1]; // 비교 대상 디렉터리 이름 (NFC 정규화된 형태)
			IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 이름: " + userNameToFind);

			if (files != null) {
				for (File file : files) {
					// 디렉터리가 이미 존재하면서 이름이 정규화되지 않은 경우 파일 이름을 변경
					IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 디렉토리: " + file.getName());
					if (java.text.Normalizer.normalize(file.getName(), java.text.Normalizer.Form.NFC).equals(userNameToFind)
							&& !java.text.Normalizer.isNormalized(file.getName(), java.text.Normalizer.Form.NFC)) {
						IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 디렉토리: " + file.getName() + ": NFC 정규화 되지 않은 경우");
						File[] files2 = file.listFiles();
						if (files2 != null) {
							for (File file2 : files2) {
								IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 파일: " + file2.getName());
								// Uses contains, not endsWith, so any name with ".der" or ".key"
								// anywhere in it is moved.
								if (file2.getName().toLowerCase().contains(".der") || file2.getName().toLowerCase().contains(".key")) {
									IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 파일이 인증서 또는 개인키인 경우");
									// Every component of the path is normalized, including the
									// parent directory name, so the file moves under the NFC
									// spelling of its directory.
									String path = java.text.Normalizer.normalize(file2.getPath(), java.text.Normalizer.Form.NFC);
									boolean temp = file2.renameTo(new File(path));
									IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 파일을 NFC 방식으로 이름 변경 전: " + file2.getPath());
									IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 파일을 NFC 방식으로 이름 변경 후: " + path);
									IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 파일을 NFC 방식으로 이름 변경 결과: " + (temp ? "성공" : "실패"));
									if (!temp) {
										// 이름 변경 실패시 정규화되지 않은 파일 삭제
										boolean del = file2.delete();
										IniSafeLog.debug("- delete : " + del);
										IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 파일 삭제: " + (del ? "성공" : "실패"));

									}
								}
							}
						}
						// Once the non-NFC directory is empty it is removed and recreated under
						// its NFC name, which lets the exists() check below succeed.
						if (file.list().length == 0) { // 디렉터리 내부가 비어있는 경우, 디렉터리 삭제
							IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 디렉토리에 파일이 없는 경우");
							boolean del = file.delete();
							IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 디렉토리 삭제: " + (del ? "성공" : "실패"));
							file = new File(java.text.Normalizer.normalize(file.getPath(), java.text.Normalizer.Form.NFC));
							IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 디렉토리 생성: " + file.getPath());
							boolean mkdir = file.mkdir();
							if (!mkdir) {
								IniSafeLog.debug("인증서 저장 경로 생성 실패: 사용자 디렉토리 생성 실패");
							}
						}
					}
				}
			}
		}
		// These two strings are used only in the diagnostic message when the directory is missing.
		String certInfo = context != null ? "Context is not Null" : "Context is Null";
		String licenseInfo = INISAFEXSAFE.hasLicense() ? "Success to verify license" : "Fail to verify license";
		// Success depends only on whether the NFC directory exists now, whether mkdirs or the
		// repair branch created it.
		if (basePathFile.exists()) {
			IniSafeLog.debug("인증서 및 개인키 저장 경로: " + basePathFile.getPath());
			StringBuilder certFilePath = new StringBuilder(mFullPath).append(File.separator);
			StringBuilder keyFilePath = new StringBuilder(mFullPath).append(File.separator);
			StringBuilder aliasCertFilePath = new StringBuilder(certFilePath);
			StringBuilder aliasKeyFilePath = new StringBuilder(keyFilePath);
			// 3. 인증서 파일명 만들기
			String[] fileNames = getCertFileNames(cert);
			String certName = fileNames[0];
			String keyName = fileNames[1];

			certFilePath.append(certName);
			keyFilePath.append(keyName);
			if (aliasFullPath != null) {
				aliasCertFilePath.append(certName);
				aliasKeyFilePath.append(keyName);
			}

			// 인증서 중복체크
			if(isUseKeyStore){
				if (new File(certFilePath.toString()).exists()
						&& new File(keyFilePath.toString()).exists()) {
					return null;
				}
			}

			IniSafeLog.debug("인증서 저장 경로: " + certFilePath);
			IniSafeLog.debug("개인키 저장 경로: " + keyFilePath);

			try {
				String certFilePathStr = certFilePath.toString();
				String keyFilePathStr = keyFilePath.toString();
				String aliasCertFilePathStr = aliasCertFilePath.toString();
				String aliasKeyFilePathStr = aliasKeyFilePath.toString();

				// deleteFile ignores missing files and only logs failed deletes, so overwrite
				// never fails at this step.
				if(overwrite) {
					// 4. 기존 인증서 삭제
					deleteFile(certFilePathStr);
					deleteFile(keyFilePathStr);

					if (aliasFullPath != null) {
						deleteFile(aliasCertFilePathStr);
						deleteFile(aliasKeyFilePathStr);
					}
				}

				// KeyStore 암호화에 실패하면 전달받은 개인키를 그대로 저장한다.
				byte[] encryptedPriKeyData = null;
				try{
					encryptedPriKeyData = CertUtil.getEncryptedPrivateKey(context, keyFilePathStr, encryptedPriKey, useKeyStore);
				} catch(Exception e){
					IniSafeLog.error("개인키를 KeyStore 로 암호화 중 오류가 발생하였습니다. 개인키를 KeyStore 로 암호화하지 않고 저장합니다.", e);
					encryptedPriKeyData = encryptedPriKey;
				}
				// The certificate is written before the key, so a failed key write leaves the new
				// certificate file in place.
				writeFile(certFilePathStr, cert.getEncoded());
				writeFile(keyFilePathStr, encryptedPriKeyData);

				// The second copy is written only when the case-variant directory exists and
				// storageType is 1.
				if(aliasFullPath != null) {
					File file = new File(aliasFullPath);
					if (file.exists()) {
						if(this.storageType == 1)
						{
							writeFile(aliasCertFilePathStr, cert.getEncoded());
							writeFile(aliasKeyFilePathStr, encryptedPriKeyData);
						}
					}

				}

				savedPath[0] = certFilePathStr;
				savedPath[1] = keyFilePathStr;

			} catch (CertificateEncodingException cee) {
				IniSafeLog.error("인증서 인코딩 중 오류가 발생하였습니다.", cee);
				throw new INIXSAFEException("인증서 인코딩 중 오류가 발생하였습니다.", cee, "1002");
			} catch (Exception e) {
				// INIXSAFEExceptions from writeFile, with their codes 2003 and 2001, are also
				// caught here and rewrapped with code 2001.
				e.printStackTrace();
				IniSafeLog.error("인증서 저장 중 오류가 발생하였습니다.", e);
				throw new INIXSAFEException("인증서 저장 중 오류가 발생하였습니다.", e, "2001");
			}

			return savedPath;
		} else {

			// The message records the storage type, the paths, the subject DN as text and as hex,
			// and the context and license state, to help find why the directory could not be
			// created.
			String errorMsg = "인증서 및 개인키를 저장하기 위한 경로가 생성되지 않았습니다.\n" +
					"Storage Type: " + storageType + "\n" +
					"Base Path: " + basePath + "\n" +
					"Save Path: " + basePathFile.getPath() + "\n" +
					"Subject DN: " + cert.getSubjectDN().getName() + "\n" +
					"Subject DN (HEX): " + Hex.dumpHex(cert.getSubjectX500Principal().getEncoded()) + "\n" +
					"Context : " + certInfo + "\n" +
					"License Check : " + licenseInfo;

			IniSafeLog.error(errorMsg);

			throw new INIXSAFEException(errorMsg, "2006");
		}

	}

	/**
	 * Storage Access Framework counterpart of saveCertificate. rootDir stands for the first path
	 * segment, and the remaining segments are created under it. The key is written exactly as
	 * passed, with no keystore encryption, no overwrite deletion and no case or NFC handling. It
	 * returns {certUri, keyUri}, or null on a duplicate when isUseKeyStore is set. It throws 2001
	 * when rootDir is null or missing.
	 */
	public Uri[] saveCertificateToDocument(X509Certificate cert, byte[] encryptedPriKey, DocumentFile rootDir, boolean isUseKeyStore) throws INIXSAFEException {
		Uri[] savedUri = new Uri[2];

		if (rootDir != null && rootDir.exists()) {
			try {
				String certStorageDirName = CertUtil.getCertStoragePath(cert);

				DocumentFile certStorageDir = rootDir;
				// Skips segment 0 because rootDir already is that directory. Example:
				// "NPKI/X/USER/cn=a" creates or opens X, then USER, then cn=a.
				for (String dirName : Arrays.copyOfRange(certStorageDirName.split("/"), 1, certStorageDirName.split("/").length)) {
					certStorageDir = CertUtil.getCreatedDirectory(certStorageDir, dirName);
				}
				assert certStorageDir != null;
				if(!certStorageDir.exists()) {
					throw new INIXSAFEException("인증서 및 개인키를 저장하기 위한 경로를 찾을 수 없습니다.", "2006");
				}

				// 3. 인증서 파일명 만들기
				String[] fileNames = getCertFileNames(cert);
				String certFileName = fileNames[0];
				String keyFileName = fileNames[1];

				// 인증서 중복체크
				if(isUseKeyStore){
					if (CertUtil.hasFile(certStorageDir, certFileName) && CertUtil.hasFile(certStorageDir, keyFileName)) {
						return null;
					}
				}

				// getCreatedFile is called only after the duplicate check, so a half-present pair
				// is completed rather than skipped.
				DocumentFile certFile = CertUtil.getCreatedFile(certStorageDir, certFileName);
				DocumentFile keyFile = CertUtil.getCreatedFile(certStorageDir, keyFileName);

				Uri certFileUri = certFile.getUri();
				Uri keyFileUri = keyFile.getUri();

				writeUri(certFileUri, cert.getEncoded());
				writeUri(keyFileUri, encryptedPriKey);

				savedUri[0] = certFileUri;
				savedUri[1] = keyFileUri;

				return savedUri;
			} catch (CertificateEncodingException cee) {
				IniSafeLog.error("인증서 인코딩 중 오류가 발생하였습니다.", cee);
				throw new INIXSAFEException("인증서 인코딩 중 오류가 발생하였습니다.", cee, "1002");
			} catch (INIXSAFEException ie) {
				throw ie;
			} catch (Exception e) {
				IniSafeLog.error("인증서 저장 중 오류가 발생하였습니다.", e);
				throw new INIXSAFEException("인증서 저장 중 오류가 발생하였습니다.", e, "2001");
			}
		} else {

			throw new INIXSAFEException("NPKI 디렉토리가 존재하지 않습니다. NPKI 디렉토리 생성 후 다시 시도해 주시기 바랍니다.", "2001");
		}
	}

	/**
	 * Unlike saveCertificate there is no fallback here: if keystore encryption fails, the
	 * exception is thrown with no error code and nothing is written.
	 */
	@Override
	public void savePrivateKey(String keyFilePath, byte[] encryptedPriKey) throws INIXSAFEException {
		byte[] encryptedPriKeyData = null;

		try{
			encryptedPriKeyData = CertUtil.getEncryptedPrivateKey(context, keyFilePath, encryptedPriKey, useKeyStore);
		} catch(Exception e){
			IniSafeLog.error("개인키 저장 중 오류가 발생하였습니다.", e);
			throw new INIXSAFEException("개인키 저장 중 오류가 발생하였습니다.", e);
		}

		writeFile(keyFilePath, encryptedPriKeyData);
	}

	/**
	 * Returns the raw file bytes without parsing them; any read failure becomes code 2002.
	 */
	@Override
	public byte[] loadCertificate(String certFilePath) throws INIXSAFEException {
		try {
			return Converter.filePathToByteArray(certFilePath);
		} catch (Exception e) {
			IniSafeLog.error("인증서 로드 중 오류가 발생하였습니다.", e);
			throw new INIXSAFEException("인증서 로드 중 오류가 발생하였습니다.", e, "2002");
		}
	}

	/**
	 * Reads the stored key bytes and decrypts them through CertUtil.getDecryptedPrivateKey;
	 * failure at either step becomes code 2002.
	 */
	@Override
	public byte[] loadPrivateKey(String keyFilePath) throws INIXSAFEException {
		try {
			byte[] encryptedPriKey = CertUtil.filePathToByteArray(keyFilePath);
			byte[] decryptedPriKey = CertUtil.getDecryptedPrivateKey(context, encryptedPriKey);

			return decryptedPriKey;
		} catch (Exception e) {
			IniSafeLog.error("개인키 로드 중 오류가 발생하였습니다.", e);
			throw new INIXSAFEException("개인키 로드 중 오류가 발생하였습니다.", e, "2002");
		}
	}

	/**
	 * Deletes only the direct children and then the directory, with no recursion. A non-empty
	 * subdirectory fails to delete and throws, leaving the remaining files in place. A missing
	 * directory also throws, because delete() returns false.
	 */
	@Override
	public void deleteCertificate(String directoryPath) throws INIXSAFEException {
		IniSafeLog.debug("인증서 삭제 : " + directoryPath);

		File file = new File(directoryPath);
		File[] files = file.listFiles();

		if (files != null && files.length > 0) {
			for (File f : files) {
				boolean delResult = f.delete();
				if (!delResult) {
					throw new INIXSAFEException("인증서 및 인증서 삭제 중 오류가 발생하였습니다. 파일을 삭제할 수 없습니다.");
				}
			}
		}

		boolean delResult = file.delete();
		if (!delResult) {
			throw new INIXSAFEException("인증서 및 인증서 삭제 중 오류가 발생하였습니다. 폴더를 삭제할 수 없습니다.");
		}
	}

	/**
	 * GPKI class 0 means an NPKI layout with fixed names. Any other class builds names from the
	 * subject CN plus a suffix; for example, signing CN "abc" gives {"abc_sig.cer", "abc_sig.key"}
	 * and encryption gives "_env" names. Index 0 is the certificate and index 1 is the key.
	 */
	public String[] getCertFileNames(X509Certificate cert) {
		String certFileName;
		String keyFileName;

		String[] certKeyFileNames = new String[2];

		// 해당 인증서가 GPKI 인증서인지 확인한다.
		int gpkiClassInt = CertUtil.getGPKIClass(cert);

		if (gpkiClassInt == 0) {
			// 해당 인증서가 전자서명용 인증서인지 확인한다.
			// NPKI 저장형식을 반환한다. (signCert.der, signPri.key) (kmCert.der, kmPri.key)
			boolean isSignCert = CertUtil.isSignCert(cert);
			certFileName = isSignCert ? "signCert.der" : "kmCert.der";
			keyFileName = isSignCert ? "signPri.key" : "kmPri.key";
		} else {
			// 해당 인증서가 전자서명용 인증서인지 확인한다.
			// GPKI 저장형식을 반환한다. (xxx_sig.cer, xxx_sig.key) (xxx_env.cer,
			// xxx_env.key)
			boolean isSignCert = CertUtil.isSignCert(cert);

			String certExt = "_sig.cer";
			String keyExt = "_sig.key";

			if (!isSignCert) {
				certExt = "_env.cer";
				keyExt = "_env.key";
			}

			// 파일명에는 subject DN 의 CN 값을 사용한다.
			String commonName = CertUtil.getCNfromSubjectDN(cert);

			certFileName = commonName + certExt;
			keyFileName = commonName + keyExt;
		}

		certKeyFileNames[0] = certFileName;
		certKeyFileNames[1] = keyFileName;

		return certKeyFileNames;
	}

	// 사용자 인증서 경로 정보 가져오기
	public final ArrayList<String> getUserCertPaths() {
		IniSafeLog.debug("<-- [" + FileCertStore.class.getName() + ".getUserCertPath()]");

		// Order of the result: internal base, then other internal bases, then external base;
		// within each base, NPKI, GPKI class1, GPKI class2, then the PPKI subdirectory. Only
		// existing directories are added, as absolute paths, and an unknown storageType gives an
		// empty list.
		ArrayList<String> certPathList = new ArrayList<>();
		ArrayList<String> basePathList = new ArrayList<>();

		// 내부 경로
		if(this.storageType == 2
				|| this.storageType == 3
				|| this.storageType == 5) {
			String internalBasePath = StorageUtil.getInternalBasePath(context);
			IniSafeLog.debug("- Internal base path : " + internalBasePath);
			if(internalBasePath != null) {
				basePathList.add(internalBasePath);
			}

			if(this.includeOtherPaths) {
				for(String path : StorageUtil.getInternalOtherBasePathList(context)) {
					IniSafeLog.debug("- Internal other base path : " + path);
					basePathList.add(path);
				}
			}
		}

		// 외부 경로
		if (this.storageType == 1
				|| this.storageType == 3
				|| this.storageType == 5) {

			String externalBasePath = StorageUtil.getExternalBasePath();
			IniSafeLog.debug("External base path : " + externalBasePath);
			basePathList.add(externalBasePath);
		}

		for (String basePath : basePathList) {
			// Sub-paths are appended directly, so every base path must end with a separator.
			File NPKI = new File(basePath + "NPKI");
			if (NPKI.isDirectory()) {
				certPathList.add(NPKI.getAbsolutePath());
			}
			File class1 = new File(basePath + "GPKI/Certificate/class1");
			if (class1.isDirectory()) {
				certPathList.add(class1.getAbsolutePath());
			}
			File class2 = new File(basePath + "GPKI/Certificate/class2");
			if (class2.isDirectory()) {
				certPathList.add(class2.getAbsolutePath());
			}
			File PPKI = new File(basePath + "PPKI/Lordara");
			if (PPKI.isDirectory()) {
				certPathList.add(PPKI.getAbsolutePath());
			}
		}
		IniSafeLog.debug("--> [" + FileCertStore.class.getName() + ".getUserCertPath()]");

		return certPathList;
	}

	/**
	 * Each root is handled by substring matching on its upper-cased path, with NPKI tested first,
	 * then PPKI, then GPKI; a root that contains no label is listed and ignored. Only GPKI roots
	 * are filtered by CertUtil.certFilter at this level. cnt is passed through every handler so
	 * that indexes keep rising across all roots.
	 */
	public final void collectCerts(ArrayList<String> certPathArray, ArrayList<CertInfo> signCertList, ArrayList<CertInfo> kmCertList, ArrayList<CertInfo> gpkiEncCertList, String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		int cnt = 0;

		for (int i = 0; i < certPathArray.size(); i++) {
			String path = certPathArray.get(i);
			IniSafeLog.debug("- " + path);

			// GPKI 경로는 인증서 파일 필터를 적용
			FileFilter fileFilter = null;
			if (path.toUpperCase().contains("GPKI")) {
				fileFilter = CertUtil.certFilter;
			}
			// 인증서 불러오기 시작
			File folder = new File(path);
			// listFiles returns null for an unreadable or vanished directory, and that root is
			// skipped.
			File[] listOfFiles = folder.listFiles(fileFilter);

			// 목록을 얻을 수 없으면 건너뜀
			if (listOfFiles == null) {
				continue;
			}
			// NPKI인 경우
			if (path.toUpperCase().contains("NPKI")) {
				cnt = collectNpkiCerts(cnt, listOfFiles, signCertList, kmCertList, chkPolicyArray, inputpwd, isUseKeyStore);
			}
			// PPKI인 경우
			else if (path.toUpperCase().contains("PPKI")) {
				cnt = collectPpkiCerts(cnt, listOfFiles, signCertList, kmCertList, chkPolicyArray, inputpwd, isUseKeyStore);
			}
			// GPKI인 경우
			else if (path.toUpperCase().contains("GPKI")) {
				cnt = collectGpkiCerts(cnt, listOfFiles, signCertList, gpkiEncCertList, chkPolicyArray, inputpwd, isUseKeyStore);
			}
		}
	}

	/**
	 * Here matching is case-sensitive, unlike collectCerts, and GPKI roots are not scanned. Each
	 * certificate file that addCertInfo accepts advances cnt; a rejected file leaves cnt
	 * unchanged.
	 */
	public final void loadCACerts(ArrayList<String> certPathArray, ArrayList<CertInfo> caCertList, String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		IniSafeLog.debug("<-- [" + FileCertStore.class.getName() + ".loadCACert()]");
		int cnt = 0;
		for (int i = 0; i < certPathArray.size(); i++) {
			String path = certPathArray.get(i);
			File folder = new File(path);
			if (!folder.isDirectory()) {
				continue;
			}

			// NPKI인 경우
			if (path.contains("NPKI")) {
				File[] ministry = new File(path).listFiles();
				if (ministry != null) {
					for (File ministryTemp : ministry) {
						if (ministryTemp.isDirectory()) {
							File[] ministryCerts = ministryTemp.listFiles(CertUtil.certFilter);
							assert ministryCerts != null;
							if (ministryCerts == null) {
								continue;
							}
							for (File ministryCert : ministryCerts) {
								String ministryPath = ministryCert.getAbsolutePath();
								try {
									IniSafeLog.debug("- add : " + cnt + " : " + ministryPath);
									CertUtil.addCertInfo(cnt, ministryPath, caCertList, chkPolicyArray, inputpwd, isUseKeyStore);
									cnt++;
								} catch (Exception e) {
									// 읽을 수 없는 인증서는 건너뜀
								}
							}
						}
					}
				}
			}
			// PPKI인 경우
			else if (path.contains("PPKI") && new File(path).isDirectory()) {
				File[] ministryArray = new File(path).listFiles();
				if (ministryArray != null) {
					for (File ministryTemp : ministryArray) {
						if (ministryTemp.isDirectory()) {
							File[] ministryCerts = ministryTemp.listFiles(CertUtil.certFilter);
							assert ministryCerts != null;
							if (ministryCerts == null) {
								continue;
							}
							for (File ministryCert : ministryCerts) {
								String ministryPath = ministryCert.getAbsolutePath();
								try {
									IniSafeLog.debug("- add : " + cnt + " : " + ministryPath);
									CertUtil.addCertInfo(cnt, ministryPath, caCertList, chkPolicyArray, inputpwd, isUseKeyStore);
									cnt++;
								} catch (Exception e) {
									// 읽을 수 없는 인증서는 건너뜀
								}
							}
						}

					}
				}
			}
		}
		IniSafeLog.debug("--> [" + FileCertStore.class.getName() + ".loadCACert()]");
	}

	/**
	 * Expects root/<CA dir>/<entry containing USER>/<user dir>/<cert files>. The CA directory's
	 * full path must contain, ignoring case, a name from CertUtil.caList. Each user directory
	 * becomes at most one indexed pair.
	 */
	public final int collectNpkiCerts(int cnt, File[] listOfFiles, ArrayList<CertInfo> signCertList, ArrayList<CertInfo> kmCertList, String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		for (File fileTemp : listOfFiles) {
			for (String standardName : CertUtil.caList) {
				if (!fileTemp.toString().toUpperCase().contains(standardName.toUpperCase()))
					continue;

				if (!fileTemp.isDirectory()) {
					continue;
				}

				File[] fileArr = fileTemp.listFiles();
				if (fileArr == null) {
					continue;
				}
				for (File tempFile : fileArr) {
					// USER dir 체크
					if (!tempFile.toString().toUpperCase().contains("USER")) {
						continue;
					}
					if (!tempFile.isDirectory()) {
						continue;
					}
					File userPath = new File(tempFile.toString());
					File[] userFileArr = userPath.listFiles();
					if (userFileArr == null) {
						continue;
					}
					for (File file : userFileArr) {
						IniSafeLog.debug("- NPKI - User Dir : " + file.toString());

						String signCertPath = null;
						String kmCertPath = null;

						// cert 파일들 순회
						File[] childs = file.listFiles(CertUtil.certFilter);

						// 하위 파일 중 cert가 없다면
						if (!file.isDirectory() || childs == null) {
							continue;
						}

						// When several files match, the last one listed wins. A name is checked
						// for "signcert" first, so a name that has both markers counts only as
						// signing.
						for (File f : childs) {
							String filepath = f.getAbsolutePath();
							IniSafeLog.debug("- NPKI - User Cert : " + filepath);
							if (filepath.toLowerCase().contains("signcert")) {
								signCertPath = filepath;
							} else if (filepath.toLowerCase().contains("kmcert")) {
								kmCertPath = filepath;
							}
						}
						// A signing certificate is added with its key-management partner under the
						// same cnt, and a key-management certificate on its own goes to
						// kmCertList. cnt advances only when no exception was thrown, and
						// directories with neither file are skipped without advancing it.
						try {

							if (signCertPath != null && signCertPath.length() > 0) {
								IniSafeLog.debug("- NPKI - make to SignCerts : (cnt)" + cnt + " : " + signCertPath);
								CertUtil.addCertInfo(cnt, signCertPath, signCertList, chkPolicyArray, inputpwd, isUseKeyStore);

								if (kmCertPath != null && kmCertPath.length() > 0) {
									IniSafeLog.debug("- NPKI - make to KMCerts : (cnt)" + cnt + " : " + kmCertPath);
									CertUtil.addCertInfo(cnt, kmCertPath, kmCertList, chkPolicyArray, inputpwd, isUseKeyStore);
								}

							} else if (kmCertPath != null && kmCertPath.length() > 0) {
								IniSafeLog.debug("- NPKI - make to KMCerts : (kmCnt)" + cnt + " : " + kmCertPath);
								CertUtil.addCertInfo(cnt, kmCertPath, kmCertList, chkPolicyArray, inputpwd, isUseKeyStore);
							} else {
								continue;
							}

						} catch (Exception e) {
							e.printStackTrace();
							continue;
						}
						cnt++;
					}
				}
			}
		}

		return cnt;
	}

	/**
	 * Expects root/<entry>/USER/<user dir>/<cert files>, with USER spelled exactly and no CA-name
	 * filter. The two name checks are independent, so a name that contains both markers sets both
	 * paths. Pairing and counting follow collectNpkiCerts.
	 */
	public final int collectPpkiCerts(int cnt, File[] listOfFiles, ArrayList<CertInfo> signCertList, ArrayList<CertInfo> kmCertList, String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		String slash = System.getProperty("file.separator");
		for (File file : listOfFiles) {
			File userPath = new File(file.getAbsolutePath() + slash + "USER");

			if (!userPath.isDirectory()) {
				continue;
			}

			File[] userArray = userPath.listFiles();
			if (userArray == null) {
				continue;
			}

			for (File userTemp : userArray) {
				IniSafeLog.debug("- PPKI - User Dir : " + userTemp);

				String signCertPath = null;
				String kmCertPath = null;

				// 하위 파일 중 cert가 없다면
				if (!userTemp.isDirectory()) {
					continue;
				}
				File[] childs = userTemp.listFiles(CertUtil.certFilter);
				if (childs == null) {
					continue;
				}
				for (File file2 : childs) {
					String filepath = file2.getAbsolutePath();
					IniSafeLog.debug("- PPKI - User Cert : " + filepath);
					try {
						if (filepath.toLowerCase().contains("signcert")) {
							signCertPath = filepath;
						}
						if (filepath.toLowerCase().contains("kmcert")) {
							kmCertPath = filepath;
						}
					} catch (Exception e) {
						// 경로 확인 실패 시 무시
					}
				}

				try {

					if (signCertPath != null && signCertPath.length() > 0) {
						IniSafeLog.debug("- PPKI - make to SignCerts : (cnt)" + cnt + " : " + signCertPath);
						CertUtil.addCertInfo(cnt, signCertPath, signCertList, chkPolicyArray, inputpwd, isUseKeyStore);

						if (kmCertPath != null && kmCertPath.length() > 0) {
							IniSafeLog.debug("- PPKI - make to KMCerts : (cnt)" + cnt + " : " + kmCertPath);
							CertUtil.addCertInfo(cnt, kmCertPath, kmCertList, chkPolicyArray, inputpwd, isUseKeyStore);
						}
					} else if (kmCertPath != null && kmCertPath.length() > 0) {
						IniSafeLog.debug("- PPKI - make to KMCerts : (kmCnt)" + cnt + " : " + kmCertPath);
						CertUtil.addCertInfo(cnt, kmCertPath, kmCertList, chkPolicyArray, inputpwd, isUseKeyStore);
					} else {
						continue;
					}
				} catch (Exception e) {
					e.printStackTrace();
					continue;
				}

				cnt++;
			}

		}

		return cnt;
	}

	/**
	 * Treats one GPKI class directory as holding at most one pair, so cnt advances at most once
	 * per call. The path matching is done on the whole lower-cased absolute path, so directory
	 * names take part as well as file names.
	 */
	public final int collectGpkiCerts(int cnt, File[] listOfFiles, ArrayList<CertInfo> signCertList, ArrayList<CertInfo> gpkiEncCertList, String[] chkPolicyArray, String inputpwd, boolean isUseKeyStore) {
		// 파일명을 기준으로 sort
		boolean sorted = false;
		// Bubble sort by file name, repeated until a pass makes no swap; it reorders the caller's
		// array in place.
		while (!sorted) {
			sorted = true;
			for (int i = 0; i < listOfFiles.length - 1; i++) {
				if (listOfFiles[i].getName().compareTo(listOfFiles[i + 1].getName()) > 0) {
					sorted = false;
					File temp = listOfFiles[i];
					listOfFiles[i] = listOfFiles[i + 1];
					listOfFiles[i + 1] = temp;
				}
			}
		}

		String signCertPath = null;
		String envCertPath = null;

		// After sorting, the last matching file wins. Example: "a_sig.cer" and "b_sig.cer" give
		// signCertPath ".../b_sig.cer".
		for (File f : listOfFiles) {
			String filepath = f.getAbsolutePath();
			try {
				if (filepath.toLowerCase().contains("sig")) {
					signCertPath = filepath;
				}
				if (filepath.toLowerCase().contains("env")) {
					envCertPath = filepath;
				}
			} catch (Exception e) {
				// 경로 확인 실패 시 무시
			}
		}

		try {

			if (signCertPath != null && signCertPath.length() > 0) {
				IniSafeLog.debug("- GPKI - make to SignCerts : (cnt)" + cnt + " : " + signCertPath);

				CertUtil.addCertInfo(cnt, signCertPath, signCertList, chkPolicyArray, inputpwd, isUseKeyStore);

				if (envCertPath != null && envCertPath.length() > 0) {
					IniSafeLog.debug("- GPKI - make to GPKIEnc : (cnt)" + cnt + " : " + envCertPath);
					CertUtil.addCertInfo(cnt, envCertPath, gpkiEncCertList, chkPolicyArray, inputpwd, isUseKeyStore);
				}
			} else if (envCertPath != null && envCertPath.length() > 0) {
				IniSafeLog.debug("- GPKI - make to GPKIEnc : (envCnt)" + cnt + " : " + envCertPath);

				CertUtil.addCertInfo(cnt, envCertPath, gpkiEncCertList, chkPolicyArray, inputpwd, isUseKeyStore);
			} else {
				return cnt;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return cnt;
		}

		cnt++;

		return cnt;
	}

	/**
	 * A failed delete is only logged, never reported to the caller.
	 */
	public final void deleteFile(String filePath) {
		IniSafeLog.debug("delFile : " + filePath);
		File file = new File(filePath);

		if (file.exists()) {
			boolean result = file.delete();
			IniSafeLog.debug("result : " + result);
		}
	}

	/**
	 * Creates or truncates the file but not its parent directories; a missing parent gives
	 * FileNotFoundException, which becomes code 2003. With null data the length logs as 0, then
	 * write throws a NullPointerException that is not translated.
	 */
	public final void writeFile(String filePath, byte[] data) throws INIXSAFEException {
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			IniSafeLog.debug("- data length: " + (data != null ? data.length : 0));
			fos.write(data);
			fos.flush();
		} catch (FileNotFoundException e) {
			IniSafeLog.error("파일을 찾을 수 없습니다.", e);
			throw new INIXSAFEException("파일을 찾을 수 없습니다. " + e, "2003");
		} catch (IOException e) {
			IniSafeLog.error("데이터를 저장하는 중 오류가 발생하였습니다.", e);
			throw new INIXSAFEException("데이터를 저장하는 중 오류가 발생하였습니다. " + e, "2001");
		}
	}

	/**
	 * Needs a non-null context and opens the document in "w" mode through the ContentResolver; the
	 * failure codes match writeFile.
	 */
	public final void writeUri(Uri documentUri, byte[] data) throws INIXSAFEException {
		try (OutputStream fos = context.getContentResolver().openOutputStream(documentUri, "w")) {
			IniSafeLog.debug("- data length: " + (data != null ? data.length : 0));
			fos.write(data);
			fos.flush();
		} catch (FileNotFoundException e) {
			IniSafeLog.error("파일을 찾을 수 없습니다.", e);
			throw new INIXSAFEException("파일을 찾을 수 없습니다. " + e, "2003");
		} catch (IOException e) {
			IniSafeLog.error("데이터를 저장하는 중 오류가 발생하였습니다.", e);
			throw new INIXSAFEException("데이터를 저장하는 중 오류가 발생하였습니다. " + e, "2001");
		}
	}
}
