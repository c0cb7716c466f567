package com.lordara.license;

import com.lordara.license.v10.LicenseManager_v10;
import com.lordara.license.v2x.LicenseManager_v20;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 
 * 라이센스파일을 검증하는 컨트롤러입니다.
 * 
 */
public abstract class LicenseManager {

	/**
	 * 기본으로 사용하는 라이센스파일입니다.
	 */
	public static final String DEFAULT_LICENSEFILE = "lordara.lic";
	
	/**
	 * 라이센스파일들을 캐쉬하기 위한 table
	 */
	private static final Hashtable managers = new Hashtable();
	
	public static String licenseVersion = null;
	
    private long lastModified = -1;
    
    /**
	 * 해당 라이센스 파일의 LicenseVerifier 를 가져오기 위한 함수
	 * 
	 * @param licensePath 라이센스 파일 위치
	 * @return LicenseVerifier
	 * @throws LicenseException
	 */
    public static synchronized LicenseVerifier getVerifier(String licensePath, String licenseTitle) throws LicenseException {

		if(licensePath == null){
			throw new LicenseException(LicenseException.NOT_EXIST_FILE, "참조된 라이센스 파일경로가 null 입니다");
		}
        LicenseManager manager = (LicenseManager) managers.get(licensePath);
		File file = new File(licensePath);

        if (manager != null) {
            if (manager.lastModified
                    == file.lastModified()) {
                return manager.createVerifier(licenseTitle);
            }
        }
        
		if(! file.isFile()){
			throw new LicenseException(LicenseException.NOT_EXIST_FILE, licensePath);
		}
		if(! file.canRead()){
			throw new LicenseException(LicenseException.INVALID_LICENSEFILE, "라이센스파일("+licensePath+")을 읽을 수 없습니다. 권한을 확인하여 주십시오.");
		}

		InputStream input = null;
        try {
        	input = new FileInputStream(licensePath);

            manager = createManager(input);
            managers.put(licensePath, manager);
            manager.lastModified = file.lastModified();
    		
            return manager.createVerifier(licenseTitle);

        } catch (FileNotFoundException e){
			throw new LicenseException(LicenseException.NOT_EXIST_FILE, licensePath);

        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new LicenseException(LicenseException.UNKNOWN_ERROR, e
                    .getMessage());
        } finally {
            try {
                if (input != null) {
                    input.close();
                }
            } catch (Exception ignore) {
                // ignore
            }
        }
    }
    
	/**
	 * 해당 라이센스 파일의 LicenseVerifier 를 가져오기 위한 함수
	 * 
	 * @param is 라이센스 파일의 InputStream
	 * @return LicenseVerifier
	 * @throws LicenseException it is possible to occur when verification has been fail.
	 */
    public static synchronized LicenseVerifier getVerifier(InputStream is, String licenseTitle) throws LicenseException {
        try {
        	LicenseManager manager = createManager(is);
            return manager.createVerifier(licenseTitle);
        } catch (LicenseException e) {
            throw e;
        } catch (Exception e) {
        	e.printStackTrace();
            throw new LicenseException(LicenseException.UNKNOWN_ERROR, e
                    .getMessage());
        } finally {
            try {
                is.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * 해당 버전의 <code>LicenseManager</code> 인스턴스를 생성해 주는 함수
     * 
     * @param is
     *            라이센스 파일의 InputStream 호출한 함수에서 close 해야 한다.
     * @return Manager 라이센스 버전별 LicenseManager 인스턴스
     * @throws LicenseException
     *             it is permitted to throw out an exception when has failed to
     *             verify.
     */
    private static LicenseManager createManager(InputStream is)
            throws LicenseException {

        LicenseFileLoader loader = new LicenseFileLoader();
        try {
            loader.load(is);
        }
        catch (LicenseException e) {
            throw e;
        }
        catch (Exception e) {
            throw new LicenseException(LicenseException.INVALID_LICENSEFILE,
                    "라이센스 파일을 읽는도중 오류가 발생하였습니다. " + e.toString());
        }

        LicenseManager manager = null;

        licenseVersion = loader.getVersion();

        if (licenseVersion == null) {
            throw new LicenseException(
                    LicenseException.INVALID_LICENSEFILE);
        }

        // 현재 구현한 라이센스 버전은 1.0 혹은 2.0 입니다
        if (licenseVersion.equals("1.0")) {
        	String str = loader.getContent().toString();
        	
        	if(str==null) {
            	throw new LicenseException(LicenseException.INVALID_LICENSEFILE);        		
        	}
        	
            manager = new LicenseManager_v10(str);

        } else if (licenseVersion.startsWith("2.0")) {
        	String str = loader.getContent().toString();
        	
        	if(str==null) {
            	throw new LicenseException(LicenseException.INVALID_LICENSEFILE);        		
        	}
        	
            manager = new LicenseManager_v20(str);        	
        }

        if (manager == null) {
            throw new LicenseException(LicenseException.INVALID_LICENSEFILE,
                    "해당 라이센스파일 버전(" + loader.getVersion()
                            + ")은 지원되지 않습니다");
        }

        return manager;
    }

    public static String getLicenseVersion() {
    	return licenseVersion;
    }

    /** 버전별 구체적인 로직구현을 담당하는 LicenseVerifier 를 생성해 주는 abstract 함수 */
    protected abstract LicenseVerifier createVerifier(String licenseTitle)
            throws LicenseException;
   
}
