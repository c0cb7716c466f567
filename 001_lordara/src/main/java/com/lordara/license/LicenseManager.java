package com.lordara.license;

import com.lordara.license.v10.LicenseManager_v10;
import com.lordara.license.policy.LicenseManager_v20;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 라이센스 관리 모듈의 Base 클래스 입니다.
 * 라이센스 파일에 대한 참조를 얻기 위해서는 LicenseManager에서 제공하는 두가지 static 메소드
 * LicenseManager.getVerifier()를 이용합니다.
 */
public abstract class LicenseManager
{
	public static final String DEFAULT_LICENSEFILE =
		"lordara.lic";

	/**
	 * The cache is keyed by the path string exactly as given. It is read and written only inside
	 * the synchronized getVerifier.
	 */
	public static final Hashtable managersByPath = new Hashtable();
	
	/**
	 * Holds the version of the most recent readLicense call, shared by every manager.
	 */
	public static String licenseVersion = null;

	public long lastModified = -1;

	/**
	 * 라이센스 경로를 참조로하여 라이센스를 읽은후 해당 LicenseVerifier를 반환한다.
	 *
	 * @param licPath 읽어들일 라이센스 파일 경로
	 * @param policy 생성할 API 명 
	 * @return 라이센스 검증을 위한 인터페이스
	 * @exception LicenseException 라이센스 유효성 검증시
	 */
	public static synchronized LicenseVerifier getVerifier(String licPath, String policy)
		throws LicenseException
	{
		if (licPath != null)
		{
			LicenseManager manager = (LicenseManager)managersByPath.get(licPath);

			File file= new File(licPath);
			// The file is reread when the path is not cached or its modification time changed. A
			// deleted file reports 0, so it is reread and then fails as NOT_EXIST_FILE.
			if (manager == null || manager.lastModified != file.lastModified()) {
				if(file.isFile()) {
					if(file.canRead()) {
						FileInputStream input = null;
						try
						{
							input = new FileInputStream(licPath);

							manager = readLicense(input);

							// The manager is cached before createVerifier runs, so it stays cached
							// even if that call throws.
							managersByPath.put(licPath, manager);
							manager.lastModified = file.lastModified();

							return manager.createVerifier(policy);
						}
						catch (final FileNotFoundException fne) {
							throw new LicenseException(LicenseException.NOT_EXIST_FILE, licPath);
						}
						catch (final LicenseException le)
						{
							// Rethrown unchanged so that the general catch below does not relabel
							// it as UNKNOWN_ERROR.
							throw le;
						}
						catch (final Exception e)
						{
							e.printStackTrace();
							throw new LicenseException(LicenseException.UNKNOWN_ERROR, e.getMessage());
						}
						finally
						{
							if (input != null)
							{
								try
								{
									input.close();
								}
								catch (final Exception e)
								{}
							}
						}
					} else {
						throw new LicenseException(LicenseException.INVALID_LICENSEFILE, "라이센스파일(" + licPath + ")을 읽을 수 없습니다. 권한을 확인하여 주십시오.");
					}
				} else {
					throw new LicenseException(LicenseException.NOT_EXIST_FILE, licPath);
				}
			} else {
				return manager.createVerifier(policy);
			}	
		}
		else
		{
			throw new LicenseException(LicenseException.NOT_EXIST_FILE,
				"참조된 라이센스 파일경로가 null 입니다");
		}
	}

	/**
	 * 라이센스 입력 스트림을 참조로하여 라이센스를 읽은후 해당 LicenseVerifier를 반환한다.
	 *
	 * @param stream 읽어들일 라이센스 파일 스트림
	 * @param policy 생성할 API 명 
	 * @return 라이센스 검증을 위한 인터페이스
	 * @exception LicenseException 라이센스 유효성 검증시
	 */
	public static synchronized LicenseVerifier getVerifier(InputStream stream, String policy) throws LicenseException {
		try
		{
			// Nothing is cached on this path, and the caller's stream is always closed in finally.
			LicenseManager manager = readLicense(stream);
			// A policy such as "abc__com.x.app" splits at the first "__" into policy "abc" and
			// appId "com.x.app".
			if (policy.contains("__")) {
				// 라이센스의 버전이 2.x 인 경우에만 지원한다.
				if (LicenseManager.getLicenseVersion().startsWith("2.")) {
					int pos = policy.indexOf("__");
					String appId = policy.substring(pos + 2);
					policy = policy.substring(0, pos);
					LicenseVerifier verifier = manager.createVerifier(policy);
					
					// 라이센스에 할당된 어플리케이션과 실제 어플리케이션이 같아야 한다.
					String assignedAppliction = LicenseManager_v20.getGrantText();
					// The grant "com.x" accepts appId "com.x" or any appId containing "com.x."
					// anywhere in it.
					if (assignedAppliction == null 
							|| !(appId.equals(assignedAppliction) || appId.contains(assignedAppliction + '.'))) {
						throw new LicenseException(LicenseException.NOT_GRANTED_APPLICATION_ID);
						
					}
					
					return verifier; 
				} else {
					throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
				}
			}
			
			return manager.createVerifier(policy);
		} catch (LicenseException le) {
			throw le;
		} catch (Exception e) {
			e.printStackTrace();
			throw new LicenseException(LicenseException.UNKNOWN_ERROR, e.getMessage());
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (Exception e) {}
			}
		}
	}
	
	/** 입력 스트림에서 라이센스를 읽는다.
	 * @param stream   라이센스 스트림
	 * @throws LicenseException
	 */
	public static LicenseManager readLicense(InputStream stream) throws LicenseException {
		LicenseManager manager = null;
		
		// 라이센스를 읽는다.
		LicenseFileLoader loader = new LicenseFileLoader();
		
		try {
			loader.load(stream);
		} catch (LicenseException le) {
			throw le;
		} catch (Exception e) {
			throw new LicenseException(LicenseException.INVALID_LICENSEFILE, ("라이센스 파일을 읽는도중 오류가 발생하였습니다. " + e.toString()));
		}
		
		// 읽은 라이센스의 버전에 따라 검증을 각각 처리한다.
		String version = loader.getVersion();
		// Set before the version is checked, so even a null or unsupported version replaces it.
		licenseVersion = version;
		
		if (version != null) {
			// Only "1.0" is accepted exactly; versions starting with "2.0" or "2.1" both go to
			// LicenseManager_v20. Other versions, such as "2.2", are rejected below.
			if (version.equals("1.0")) {
				String content = loader.getContent().toString();
				if (content == null) {
					throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
				}
					
				manager = new LicenseManager_v10(content);
			} else if (version.startsWith("2.0")){
				String content = loader.getContent().toString();
				if (content == null) {
					throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
				}
					
				manager = new LicenseManager_v20(content);
			} else if (version.startsWith("2.1")){
				String content = loader.getContent().toString();
				if (content == null) {
					throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
				}
					
				manager = new LicenseManager_v20(content);
			}

			if (manager != null) {
				return manager;
			} else {
				throw new LicenseException(LicenseException.INVALID_LICENSEFILE,
						"해당 라이센스파일 버전(" +  loader.getVersion() + ")은 지원되지 않습니다");
			}
		} else {
			throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
		}
	}
	
	public static String getLicenseVersion() {
		return licenseVersion;
	}
	
	public abstract LicenseVerifier createVerifier(String policy) throws LicenseException;
}
