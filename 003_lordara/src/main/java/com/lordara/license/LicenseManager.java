/*
 * Loads license files, picks a version-specific manager subclass and asks it for a product
 * verifier. The path-based getVerifier caches one manager per path string and reuses it until the
 * file's modification time changes. The stream-based getVerifier loads afresh on every call and
 * can also check an application id. Both go through loadLicense, which stores the parsed version
 * in the static licenseVersion, so that field reflects whichever license was loaded last across
 * the process. Both entry points synchronize on the class, guarding the shared table and the
 * version field.
 */
package com.lordara.license;

import com.lordara.license.v10.LicenseManager_v10;
import com.lordara.license.v2x.LicenseManager_v20;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Hashtable;

/**
 * 라이센스매니저를 생성한다.<br>
 * 
 */
public abstract class LicenseManager {
    /**
     * default value of licence file name
     */
    public final static String DEFAULT_LICENSEFILE = "lordara.lic";
    
    /**
     * Maps license path strings to loaded managers; two different path strings naming the same
     * file get separate entries.
     */
    private final static Hashtable managerTable = new Hashtable();
    
    
    /**
     * version value
     */
    public static String licenseVersion = null;
    
    
    /**
     * lastModified value
     */
    long lastModified = -1;

    
    
    //get manager ----------------------------------------------------------
    /**
     * 라이센스의 정보를 기반으로 verifier를 생성함.<br>
     * @param licenseFile 라이센스파일 경로
     * @param productName 제품명
     * @return LicenseVerifier 
     * @throws LicenseException
     */
    public static synchronized LicenseVerifier getVerifier(String licenseFile, String productName)  
    throws LicenseException
    {
        if (licenseFile == null)
            throw new LicenseException(LicenseException.NOT_EXIST_FILE, "참조된 라이센스 파일경로가 null 입니다");

        LicenseManager rMan = (LicenseManager) managerTable.get(licenseFile);
        File checkFile = new File(licenseFile);
        // A cached manager is reused only when its stored timestamp equals the file's current one.
        // A deleted file reports 0, so it falls through and fails the isFile check below.
        if ((rMan != null) && (!rMan.isUpdateFile(checkFile))) {
            return rMan.createVerifier(productName);
        } else {
            if (!checkFile.isFile()) 
                throw new LicenseException(LicenseException.NOT_EXIST_FILE, licenseFile);
            
            if (!checkFile.canRead()) 
                throw new LicenseException(LicenseException.INVALID_LICENSEFILE, "라이센스파일(" + licenseFile + ")을 읽을 수 없습니다. 권한을 확인하여 주십시오.");
                
            InputStream licFileIns = null;
            try {   
                licFileIns = new FileInputStream(licenseFile);
                LicenseManager createLicense = loadLicense(licFileIns);
                managerTable.put(licenseFile, createLicense);
                // The timestamp is recorded after loading so that the next call with the same path
                // can reuse this manager.
                createLicense.lastModified = checkFile.lastModified();
                return createLicense.createVerifier(productName);
            } catch (FileNotFoundException fnx) {
                throw new LicenseException(LicenseException.NOT_EXIST_FILE, licenseFile);
            } catch (LicenseException lx) {
                throw lx; //rethrow
            } catch (Exception ex) {
                ex.printStackTrace();
                // Any failure that is not a LicenseException, such as a runtime error, becomes
                // UNKNOWN_ERROR carrying the original message.
                throw new LicenseException(LicenseException.UNKNOWN_ERROR, ex.getMessage());
            } finally {
            	try {
            		if( licFileIns != null ) licFileIns.close();
            	} catch( Exception ignore ) {}
            }
        }
    }
    

    /**
     * InputStream 타입으로부터 verifier 생성
     * @param licFileIns
     * @param productName
     * @return LicenseVerifier 
     * @throws LicenseException
     */
    public static synchronized LicenseVerifier getVerifier(InputStream licFileIns, String productName) throws LicenseException{

		try {
			LicenseManager rMan = loadLicense(licFileIns);
			LicenseVerifier verifier = null;
			// A name like "prod__app.web" is split at the first "__" into product "prod" and
			// application id "app.web". This form needs a version starting with "2.", read from
			// the static field that loadLicense has just set.
			if (productName.contains("__")) {
				// "product__applicationId" form requires a 2.x license
				if(getLicenseVersion().startsWith("2.") == false) {
					throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
				}
				
				int index = productName.indexOf("__");
				String applicationId = productName.substring(index+2);
				productName = productName.substring(0, index);
				verifier = rMan.createVerifier(productName);
				
				String loadedGrantText = com.lordara.license.v2x.LicenseManager_v20.getGrantText();
				// The id passes when it equals the loaded grant text or contains it followed by a
				// dot: grant "app" accepts "app" and "app.web" but rejects "apple".
				if(loadedGrantText == null || 
						(applicationId.equals(loadedGrantText) || applicationId.contains(loadedGrantText+'.')) == false) {
					throw new LicenseException(LicenseException.NOT_GRANTED_APPLICATION_ID);
				}
			} else {
				verifier = rMan.createVerifier(productName);
			}
			return verifier;

		} catch (LicenseException lx) {
			throw lx; // rethrow
		} catch (Exception ex) {
			ex.printStackTrace();
			throw new LicenseException(LicenseException.UNKNOWN_ERROR, ex.getMessage());
		} finally {
			try {
				// The caller's stream is closed here on success and on failure alike.
				if (licFileIns != null)
					licFileIns.close();
			} catch (Exception ignore) {}
		}

	}

    private static LicenseManager loadLicense(InputStream ins) throws  LicenseException {
        LicenseFileLoader loader = new LicenseFileLoader();
        
        try {
            loader.load(ins);
        } catch(LicenseException le) {
        	throw le;   	
        } catch(Exception e) {
            throw new LicenseException(LicenseException.INVALID_LICENSEFILE,
            		"라이센스 파일을 읽는도중 오류가 발생하였습니다. " + e.toString());
        }
      
        LicenseManager licMan = null;
        String version = loader.getVersion();
        // Set before the version is checked, so after a failed load it can hold null or an
        // unsupported version.
        licenseVersion=version;
        if (version == null) {
            throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
        } else if (version.equals("1.0")){
            String content = loader.getContent().toString();
            if (content == null)
                throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
            licMan = new LicenseManager_v10(content);
        } else if (version.startsWith("2.0")){
            String content = loader.getContent().toString();
            if (content == null)
                throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
            licMan = new LicenseManager_v20(content);
        } else if (version.startsWith("2.1")){
            String content = loader.getContent().toString();
            if (content == null)
                throw new LicenseException(LicenseException.INVALID_LICENSEFILE);
            licMan = new LicenseManager_v20(content);
        }
        
        if (licMan == null)
            throw new LicenseException(LicenseException.INVALID_LICENSEFILE,
                                        "해당 라이센스파일 버전("+loader.getVersion()+")은 지원되지 않습니다");  
        return licMan;
    }
    
    /**
     * Returns the version of processed licence file.
     * @return version
     */
    
    public static String getLicenseVersion(){
    	return licenseVersion;
    }

    
    /**
     * 파일이 갱신되었는지 여부 확인한다.<br>
     * 
     * @param file 라이센스 파일
     * @return true or false
     */    
    boolean isUpdateFile(File file) {
        // Any difference counts, so a file restored with an older timestamp is also reloaded.
        if (this.lastModified != file.lastModified())
            return true;
        
        return false;
    }
    
    /**
     * Subclasses build the verifier for one product from the license content given to their
     * constructor.
     */
    protected abstract LicenseVerifier createVerifier(String productName) throws LicenseException;

}
