/*
 * Provides one entry point for PKCS#7 signing and verification, enveloped encryption and
 * decryption, and symmetric encryption, with most of the work delegated to a lazily created
 * PKCS7Manager and CertManager. Configuration comes from a properties file that is cached in the
 * static configCache, keyed by file name and checked against the file's modification time. init
 * validates the license and reads the algorithm choices that every later sign, verify and envelope
 * call passes down. The message bundle, its charset, the Android flags and the core crypto mode
 * are static, so they are shared by all instances. Many methods log a localized message and return
 * null or false instead of throwing, so callers must check results; init or a config-taking
 * constructor must run before any call that reads properties.
 */
package com.lordara.inisafesign;

import android.util.Log;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.crypto.INISignature;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.util.FileHandler;
import com.lordara.core.util.LogUtil;
import com.lordara.core.util.StringUtil;
import com.lordara.core.util.URLDecoder;
import com.lordara.core.wrapper.cpv.CertPathValidateResult;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inisafesign.exception.ClientSignException;
import com.lordara.inisafesign.exception.INISAFESignException;
import com.lordara.inisafesign.exception.SignCertificateException;
import com.lordara.inisafesign.exception.SignPKCS7Exception;
import com.lordara.inisafesign.util.Encrypt_pw;
import com.lordara.inisafesign.util.PropertyConfigurator;
import com.lordara.inisafesign.util.SignUtil;
import com.lordara.license.LicenseException;
import com.lordara.license.LicenseManager;
import com.lordara.license.LicenseVerifier;
import com.lordara.pkcs.pkcs7.ContentInfo;
import com.lordara.pkcs.pkcs7.PKCS7SignAdapter;
import com.lordara.pkcs.pkcs7.SignedData;
import com.lordara.pkcs.pkcs7.SignerInfo;
import com.lordara.pki.util.Base64Util;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.spec.PKCS1EncodedPrivateKeySpec;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.KeyFactory;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
 * Instance fields hold per-call state, such as the loaded properties, the stored signed data and
 * the parsed attribute maps, so one instance carries the results of its most recent operation.
 */
public class INISAFESign
{
	/**
	 * Mutable static product strings; versionInfo prints them in the startup banner.
	 */
	public static String PRODUCT_VERSION = "4.2.45"; // 제품 버전
	public static String PRODUCT_UPDATE_DATE = "2022.09.14"; // 제품 업데이트 날짜
	public static final String PRODUCT_NAME = "EXAMPLESOFT INISAFESign Standard SERVER-SDK";
	public static final String PRODUCT_NAME_SHORT = "INISAFESign";
	public static final String LORDARA_INFO = "Copyright(c) 1997-2014 by EXAMPLESOFT";
	/**
	 * Formatted once, when the class is loaded, so the banner shows class-load time and not the
	 * time each instance is constructed.
	 */
	public static String startupTimeText = (new SimpleDateFormat("yyyy/MM/dd HH:mm ss")).format(new java.util.Date());

	/**
	 * 대칭키 암호화/복호화에 사용될 기본 알고리즘/모드/패딩
	 */
	public static String symmetricCipherTransform = "SEED/CBC/PKCS5Padding";
	/**
	 * The byte-array encrypt and decrypt overloads use this as their default transform, and
	 * encrypt(byte[],byte[],byte[],String) always passes it as the key algorithm; the SecretKey
	 * overloads use symmetricCipherTransform instead.
	 */
	public static String symmetricAlgorithm = "SEED";	

	/**
	 * 로깅을 위한 logger객체
	 */
	public static Logger logger = Logger.getLogger(INISAFESign.class);
	
	/**
	 * .properties 값들을 저장하기 위한 자료구조(전역변수)
	 * key값 : path 값 마지막("/" 이후) 문자열
	 * value값 : 최종 업데이트 시간, File 클래스 객체(파일), Properties 값들, 설정파일 경로
	 */
	public static HashMap configCache = new HashMap();
	
	/**
	 * Static, so a constructor or setAndroid call changes getProperties behaviour for every
	 * instance in the process; while true, getProperties never reloads from disk.
	 */
	public static boolean isAndroid = false;
	/**
	 * While true, log sends every message to the Android system log under the PRODUCT_NAME_SHORT
	 * tag instead of logger.
	 */
	public static boolean isAndroidLog = false;//android system log 로 출력하게 하는 log타입 지정
	
	//Resource Bundle 변수
	public static ResourceBundle messageBundle = null;

	/**
	 * getBundleString uses this charset to reinterpret bundle text; init sets it from
	 * LogMsgLanguageEncoding (default euc-kr) and setLogMsgLanguageEncoding can replace it, for
	 * all instances at once.
	 */
	public static String LogMsgLanguageEncoding = null;
	
	//sign data String 배열 변수
    public static final int CERTIFICATE_IDX = 0;
    /**
     * Index constants for a four-slot sign-data string array, ordered certificate, plain text,
     * signature, algorithm.
     */
    public static final int PLANTEXT_IDX = 1;
    public static final int SIGNATURE_IDX = 2;
    public static final int ALGORISM_IDX = 3;
	
	/**
	 * 대칭키 암호화를 담당
	 */
	public INICipher cipher = null;
	
	/**
	 * PKCS7Manager class
	 * PKCS7 처리를 담당하는 class
	 */
	public PKCS7Manager pkcs7Manager = null;

	/**
	 * CertManager class
	 * 인증서 관련 처리를 담당하는 class
	 */
	public CertManager certManager = null;
	
	/**
	 * 전자서명값(CMS)의 데이터
	 */
	public byte[] signedData = null;

	
	/**
	 * 서명데이터 포맷의 version
	 */
	public int signDataVersion = 1;
	
	/**
	 * property 값들을 저장하기 위한 변수
	 */
	public Properties properties = null;
	
	/**
	 * 설정파일 캐시에 저장되는 항목(최종 업데이트 시간, 파일, Properties, 경로)
	 */
	public ArrayList configEntry = null;
	
	/**
	 * 현재 사용중인 configFileName
	 */
	public String configFileName = null;
	
	/**
	 * 서명데이터를 생성 및 검증시 사용될 해쉬 알고리즘
	 */
	public String signatureHashAlg = "SHA-256";
	/**
	 * 사용될 서명 알고리즘
	 */
	public String signatureAlg = "RSA15";
	
	/**
	 * 세션키 암호화 알고리즘 패딩 정책
	 */
	public String sessionKeyPadding = "/ECB/PKCS1Padding";

	//INISAFECore 모듈 로그 추가 시 core_properties에 추가할 키값
	public String coreLogKey = "isCoreLog";
	
	/**
	 * Language suffix for the message bundle name; init reads it from LogMsgLanguage, default KO,
	 * and appends it to Message_ to choose the bundle.
	 */
	public String LogMsgLang = null;
	/**
	 * Scratch holder for the most recent log text; each method overwrites it before logging, so
	 * after a call it holds the last message built.
	 */
	public String LogMSG = null;
	
	/**
	 * Used by readFile to load whole files into byte arrays.
	 */
	public FileHandler fileHandler = new FileHandler();
	/**
	 * Raw mode string from the useHSM property; the values 1 and 2 make verifyPKCS7 return false
	 * without verifying, and any other value, including the default 0, verifies normally.
	 */
	public String useHSM = "0";
	/**
	 * init reads this from TimeDifference (default 60000) as a string; this class only stores and
	 * logs it.
	 */
	public String timeDifference = null;
    /**
     * init reads this from ReplayAttackCheck (default 0); like timeDifference, it is only stored
     * and logged here.
     */
    public String replayAttackCheck = null;
    
	/**
	 * Filled by getDeviceInfo(String) from the DEVICE_INFO attribute only while it is empty, and
	 * never cleared, so new signed data on the same instance does not refresh it.
	 */
	public HashMap deviceInfoMap = new HashMap();
	/**
	 * Filled by getUnauthenticateAttributeInfo(String,String) only while it is empty; one map
	 * serves every decode key.
	 */
	public HashMap unauthenticateInfoMap = new HashMap();

    /**
     * Kept here and forwarded to the manager by setDigestEncryptionAlgorithm.
     */
    public AlgorithmID digestEncryptionAlgorithm = null;
	
	static{
		// Runs once at class load and only warns when the core, crypto or PKI modules report old
		// versions; nothing here stops the class from loading.
		try{
			float coreVersion, cryptoVersion, PKIVersion = 0;
			// Each version string is cut to its first three characters and parsed as a float, so a
			// string beginning "4.0" becomes 4.0F; coreVersion is seeded with the crypto value
			// here and replaced two lines below.
			cryptoVersion = coreVersion = Float.parseFloat(INISAFECore.getCryptoVersion().substring(0,3));
			PKIVersion 	= Float.parseFloat(INISAFECore.getPKIVersion().substring(0,3));
			coreVersion  = Float.parseFloat(INISAFECore.getVersion().substring(0,3));
			
			// Each bound is checked on its own, and any single module under its floor prints the
			// whole checklist with the parsed values.
			if(cryptoVersion < 4.0F || PKIVersion < 1.1F || coreVersion < 2.1F){
				logger.error("");
				logger.error("[Checklist]");
				logger.error("Must apply over version 4.0.4 of INISAFE Crypto.");
				logger.error("Must apply over version 1.1.4 of INISAFE PKI.");
				logger.error("Must apply over version 2.1.3 of INISAFE Core.");
				logger.error("Must use over version 1.4 of JDK/JRE.");
				logger.error("Current Version of INISAFE Crypto: " + cryptoVersion);
				logger.error("Current Version of INISAFE PKI: " + PKIVersion);
				logger.error("Current Version of INISAFE Core: " + coreVersion);
				logger.error("");
			}
		}catch(Exception e){
			// Reached when a module is absent, or when a version string is shorter than three
			// characters or not numeric, because substring or parseFloat then throws.
			logger.error("[Checklist]");
			logger.error("Check whether INISAFE Crypto, INISAFE PKI, INISAFE Core modules are installed.");
		}
		// The banner is logged whatever the version check found.
		versionInfo();
	}
	
	
	/**
	 * No configuration is read, so properties stays null until init is called; sign(byte[]) then
	 * reports missing properties, and other config-dependent calls need init first.
	 */
	public INISAFESign() {
		cipher = new INICipher();
	}
	
	
	/**
	 * <pre> 전자서명 클래스를 생성한다. </pre>
	 * @param configFile 설정값 정보가 담겨있는 파일명
	 * @exception class ClientSignException
	 */
	public INISAFESign(String configFile) throws ClientSignException, INISAFESignException{		
		// Loads and caches the config, selects the message bundle, verifies the license file and
		// reads the algorithm settings; a missing or invalid license ends construction with
		// INISAFESignException.
		init(configFile);
	}
	
	
	/**
	* <pre>
	* 라이센스 파일을 검증하여 전자서명 클래스를 생성한다.
	* </pre>
	* @param configFile 라이센스 파일 경로
	* @param changeMode 변경운영모드, core지원 버전만 사용 가능함.
	* @exception class INISAFESignException
	*/
	public INISAFESign(String configFile, boolean changeMode) throws INISAFESignException{		
		// The core crypto mode is process-wide and is set before the license check, so the change
		// stays in force even if verification then fails.
		setChangeCryptoMode(changeMode);
		try {
			// Here the path names the license file itself, not a properties file; no configuration
			// is loaded, so properties stays null.
			LicenseVerifier lm = LicenseManager.getVerifier(configFile, "INISAFESign(J)");
			lm.doVerify();
			this.log("d", "라이센스 파일 검증에 성공해습니다.");
		} catch (LicenseException e) {
			LogUtil.writeStackTrace(logger, e);
			this.log("e", "라이센스 파일 검증에 실패했습니다.", e);
			throw new INISAFESignException("라이센스 파일 검증에 실패했습니다.");

		}
		// The cipher is created only after the license has been accepted.
		cipher = new INICipher();
	}
	
	/**
	 * <pre>
	 * 전자서명 클래스를 생성한다. (Android 구동으로 설정)
	 * </pre>
	 * @param licenseKey inputStream
	 */
	public INISAFESign(InputStream licenseKey) throws INISAFESignException{
		// Defaults to Android mode, which also switches the static isAndroid flag for every
		// instance.
		this(licenseKey, true);
	}

	/**
	 * <pre>
	 * 전자서명 클래스를 생성한다.
	 * </pre>
	 * @param licenseKey inputStream
	 * @param systemCheck true : 해당 SDK를 Android에서 구동할 경우
	 */
	public INISAFESign(InputStream licenseKey,boolean systemCheck) throws INISAFESignException{
		// Static assignment, so the most recently constructed instance decides the mode for all of
		// them.
		INISAFESign.isAndroid = systemCheck;
		InputStream in = null;
		try {
			// 01. 라이센스 InputStream Byte 변환
			int i = licenseKey.available();
			byte[] bytes = new byte[i];
			licenseKey.read(bytes);
			in = new ByteArrayInputStream(bytes);
			in.mark(licenseKey.available());
		}catch(Exception e){
			// 01-1. 실패 
			LogUtil.writeStackTrace(logger, e);
		}	
		// Verification runs even when the copy step failed; a LicenseException is logged and
		// turned into INISAFESignException.
		try {
			LicenseVerifier lm = LicenseManager.getVerifier(in, "INISAFESign(J)");
			lm.doVerify();
			this.log("d", "라이센스 파일 검증에 성공해습니다.");
		} catch (LicenseException e) {
			LogUtil.writeStackTrace(logger, e);
			this.log("e", "라이센스 파일 검증에 실패했습니다.", e);
			throw new INISAFESignException("라이센스 파일 검증에 실패했습니다.");
		}	
		cipher = new INICipher();
	}
	
	
	/**
	 * <pre> 전자서명 클래스를 생성한다. </pre>
	 * @param signedStr 전자서명 데이터 값
	 * @param configFile 설정값 정보가 담겨있는 파일명
	 * @exception class ClientSignException
	 */
	public INISAFESign(String signedStr, String configFile) throws ClientSignException, INISAFESignException, IOException	{
		// checkNonEmptyString runs inside the this(...) argument list, so null or empty input is
		// rejected before any config is loaded, and the error text is the built-in one unless
		// another instance has already loaded a bundle.
		this(checkNonEmptyString(signedStr), configFile, true);
	}

	/**
	 * <pre> 전자서명 클래스를 생성한다. </pre>
	 * @param signedByte 전자서명 데이터 값
	 * @param configFile 설정값 정보가 담겨있는 파일명
	 * @exception class ClientSignException
	 */
	public INISAFESign(byte[] signedByte, String configFile) throws ClientSignException, INISAFESignException, IOException{
		// Byte input is treated as Base64 text by default, as in the String form.
		this(checkSignedData(signedByte), configFile, true);
	}
	
	
	/**
	 * <pre> 전자서명 클래스를 생성한다. </pre>
	 * @param signedStr 전자서명 데이터 값
	 * @param configFile 설정값 정보가 담겨있는 파일명
	 * @param isBase64 인코딩 여부
	 * @exception class ClientSignException
	 */
	public INISAFESign(String signedStr, String configFile, boolean isBase64) throws ClientSignException, INISAFESignException, IOException {
		// The string's bytes use the platform default charset; Base64 text is ASCII, so it gives
		// the same bytes under any common charset.
		this(checkNonEmptyString(signedStr).getBytes(), configFile, isBase64);
	}
	
	/**
	 * <pre> 전자서명 클래스를 생성한다. </pre>
	 * @param signedByte 전자서명 데이터 값
	 * @param configFile 설정값 정보가 담겨있는 파일명
	 * @param isBase64 인코딩 여부
	 * @exception class ClientSignException
	 */
	public INISAFESign(byte[] signedByte, String configFile, boolean isBase64) throws ClientSignException, INISAFESignException, IOException {
		// init runs first so that the checks below can log through the freshly loaded bundle.
		init(configFile);
		// With isBase64 true the input is decoded before it is stored, so both this.signedData and
		// the manager hold DER bytes; with false the bytes are stored as given.
		if (isBase64)
			setSignedData(Base64Util.decode(checkSignedData(signedByte)));
		else
			setSignedData(checkSignedData(signedByte));
	}


	/**
	 * Returns its argument unchanged so it can be chained inside constructor calls; null or ""
	 * logs Sign_5006 and throws ClientSignException with code SE_1601.
	 */
	public static String checkNonEmptyString(String signed)
			throws ClientSignException
	{
		String errMsg;
		if (signed != null && signed.length() > 0) {
			return signed;
		}
		// Static callers can run before any init, so the built-in Korean text is used while no
		// bundle is loaded.
		if (messageBundle == null) {
			errMsg = "[Sign_5006] 전자서명 데이터값이 존재하지 않습니다.";
		} else {
			errMsg = getBundleString("Sign_5006");
		}
		log("e", errMsg + " PKCS7SignedData : [ " + signed + " ]");

		ClientSignException ine = new ClientSignException();
		ine.setErrorCode("SE_1601");
		throw ine;		
	}
	
	/**
	 * Byte-array twin of checkNonEmptyString: a null or zero-length array is rejected with the
	 * same SE_1601 code.
	 */
	public static byte[] checkSignedData(byte[] signed)
			throws ClientSignException
	{
		String errMsg;
		if (signed != null && signed.length > 0) {
			return signed;
		}
		if (messageBundle == null) {
			errMsg = "[Sign_5006] 전자서명 데이터값이 존재하지 않습니다.";
		} else {
			errMsg = getBundleString("Sign_5006");
		}
		log("e", errMsg + " PKCS7SignedData : [ " + signed + " ]");

		ClientSignException ine = new ClientSignException();
		ine.setErrorCode("SE_1601");
		throw ine;		
	}
	
	
	/**
	 * Builds a multi-line banner from the static product fields and the class-load time, and logs
	 * it once at info level from the static initializer.
	 */
	public static void versionInfo(){
		StringBuffer buf = new StringBuffer();
		buf.append("\n");
		buf.append("\n#################################################");
		buf.append("\n#######      EXAMPLESOFT Product Info     #######");
		buf.append("\n");
		buf.append("\n    Package Name : " + PRODUCT_NAME);
		buf.append("\n    Version Info : " + PRODUCT_VERSION + " release");
		buf.append("\n    Update Date  : " + PRODUCT_UPDATE_DATE);
		buf.append("\n    Current Time : " + startupTimeText);
		buf.append("\n");
		buf.append("\n####### " + LORDARA_INFO + " #######");
		buf.append("\n##################################################");
		buf.append("\n\n");
		logger.info(buf.toString());		
	}

	
	/**
	 * 사용자개인키 경로로부터 사용자 개인키(Private Key)객체를 생성하여 반환한다.
	 * @param privPath	사용자개인키 경로
	 * @param pwd	사용자개인키 비밀번호
	 * @return 	PrivateKey 사용자개인키객체, 실패 시 null
	 * @see PrivateKey
	 */	
	public static PrivateKey loadUserPrivateKey(String privPath, String pwd)
	{
		// Reads the whole key file and lets INIHandlerKeyPair decode it with pwd; a read failure
		// and a decoding failure both end in the same Sign_5016 log and a null return, so callers
		// must check for null.
		try {
			byte[] der = new FileHandler().readAll(privPath);
			return INIHandlerKeyPair.loadUserPrivateKey(der, pwd);
		} catch (IOException e) {
			String errormsg = "";
			
			if (messageBundle == null) {
				errormsg = "[Sign_5016] 개인키 읽는 중에 오류가 발생했습니다.";
			}  else{
				errormsg = INISAFESign.getBundleString("Sign_5016");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", errormsg + " PrivateKeyPath=["+privPath+"]", e);
		} catch (Exception e) {
			String errormsg = "";
			
			if (messageBundle == null) {
				errormsg = "[Sign_5016] 개인키 읽는 중에 오류가 발생했습니다.";	
			}  else {
				errormsg = INISAFESign.getBundleString("Sign_5016");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", errormsg + " PrivateKeyPath=["+privPath+"]", e);
		}
		return null;
	}
		
	/**
	 * Reads a certificate file fully into memory and parses it through x509CertificateInfo; the
	 * result is null when the file cannot be read or parsed, after logging.
	 */
	public static X509Certificate loadX509(String certPath)
	{
		X509Certificate ret = null;
		FileInputStream certFis = null;
		
		DataInputStream dis = null;		
		ByteArrayInputStream cerStream = null;
		try {
			certFis = new FileInputStream(new File(certPath));
			dis = new DataInputStream(certFis);
			// On a freshly opened FileInputStream, available() gives the file size, and readFully
			// then fills exactly that many bytes or throws.
			byte[] derBuffer = new byte[dis.available()];
			dis.readFully(derBuffer);
			cerStream = new ByteArrayInputStream(derBuffer);
			
			ret = x509CertificateInfo.loadCertificate(cerStream);
			
		}catch (IOException e) {
			String errormsg = "";
			
			if (messageBundle == null) {
				errormsg = "[Sign_5030] 인증서 읽는 중 오류가 발생했습니다.";
			} else {
				errormsg = getBundleString("Sign_5030");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", errormsg+" CertPath=["+certPath+"]", e);
			
		} catch (Exception e) {
			String errormsg = null;
			errormsg += " CertPath=["+certPath+"]";
			LogUtil.writeStackTrace(logger, e);
			log("e", errormsg, e);

		} finally {
			// Streams are closed innermost first; close failures are swallowed so they cannot
			// replace the result.
			if(cerStream != null) try{cerStream.close();}catch(Exception e){}
			if(dis != null) try{dis.close();}catch(Exception e){}
			if(certFis != null) try{certFis.close();}catch(Exception e){}
		}
		
		return ret;
	}	
	
	/**
	 * Turns the bundle text back into its ISO-8859-1 bytes and decodes those bytes with
	 * LogMsgLanguageEncoding, so a bundle file saved in that charset (euc-kr by default) yields
	 * readable text; an unknown charset prints a stack trace and returns null.
	 */
	public static String getBundleString(String key){
		String ret = null;
		try {
			ret = new String (messageBundle.getString(key).getBytes("8859_1"), LogMsgLanguageEncoding);
		} catch (UnsupportedEncodingException e) {
			UnsupportedEncodingException ee = e;
			ee.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Android SDK Log양식 변경
	 * (tag 적용 가능)
	 */
	public static void log(String type, String msg, Throwable e){
		if(INISAFESign.isAndroidLog){
			if(type.equals("d")){//DEBUG
				Log.d(INISAFESign.PRODUCT_NAME_SHORT, msg, e);
			}else if(type.equals("i")){//INFO
				Log.i(INISAFESign.PRODUCT_NAME_SHORT, msg, e);
			}else if(type.equals("e")){//ERROR(error, fatal)
				Log.e(INISAFESign.PRODUCT_NAME_SHORT, msg, e);
			}else if(type.equals("v")){//VERBOSE(trace)
				Log.v(INISAFESign.PRODUCT_NAME_SHORT, msg, e);
			}else if(type.equals("w")){//WARN
				Log.w(INISAFESign.PRODUCT_NAME_SHORT, msg, e);
			}
		}else{
			if(type.equals("d")){//DEBUG
				logger.debug(msg, e);
			}else if(type.equals("i")){//INFO
				logger.info(msg, e);
			}else if(type.equals("e")){//ERROR(error, fatal)
				logger.error(msg, e);
			}else if(type.equals("v")){//VERBOSE(trace)
				logger.notice(msg, e);
			}else if(type.equals("w")){//WARN
				logger.warn(msg, e);
			}
		}
	}
	/**
	 * Same routing as the three-argument form, without a throwable.
	 */
	public static void log(String type, String msg){
		if(INISAFESign.isAndroidLog){
			if(type.equals("d")){//DEBUG
				Log.d(INISAFESign.PRODUCT_NAME_SHORT, msg);
			}else if(type.equals("i")){//INFO
				Log.i(INISAFESign.PRODUCT_NAME_SHORT, msg);
			}else if(type.equals("e")){//ERROR(error, fatal)
				Log.e(INISAFESign.PRODUCT_NAME_SHORT, msg);
			}else if(type.equals("v")){//VERBOSE(trace)
				Log.v(INISAFESign.PRODUCT_NAME_SHORT, msg);
			}else if(type.equals("w")){//WARN
				Log.w(INISAFESign.PRODUCT_NAME_SHORT, msg);
			}
		}else{
			if(type.equals("d")){//DEBUG
				logger.debug(msg);
			}else if(type.equals("i")){//INFO
				logger.info(msg);
			}else if(type.equals("e")){//ERROR(error, fatal)
				logger.error(msg);
			}else if(type.equals("v")){//VERBOSE(trace)
				logger.notice(msg);
			}else if(type.equals("w")){//WARN
				logger.warn(msg);
			}
		}
	}	
	
	/**
	 * Decides whether init must re-read the config. It returns true when the cache has no entry
	 * for the file name or the file on disk is newer than the cached time; otherwise it reuses the
	 * cached Properties and returns false. Any exception is printed and treated as false.
	 */
	public final boolean needsConfigReload(String configFile){
    	try{
			// The cache key is the text after the last '/' or, when there is none, after the last
			// '\\'; for example /etc/app/sign.properties gives sign.properties, so two directories
			// holding the same file name share one entry.
			int index = configFile.lastIndexOf("/");
			if(index < 0)
				index = configFile.lastIndexOf("\\");
			
	    	String key = configFile.substring(index+1, configFile.length());
	    	
	    	if(!configCache.containsKey(key))
	    		return true;
	    	else {
	    		// Set before the timestamp check, so even when a reload follows, the key
	    		// getProperties later uses is already in place.
	    		configFileName = key;
	    	}
	    	List cacheEntry = (List) configCache.get(key);
	    	
	    	// Slot 0 holds the load time as a Long and slot 1 the File, as loadConfigFile writes
	    	// them; a file changed after loading has a larger lastModified value.
	    	if(((File)cacheEntry.get(1)).lastModified() > (Long)cacheEntry.get(0)){
	    		System.out.println("설정파일 변경 .properties파일을 다시 로드합니다.");
	    		return true;
	    	} else {
		    	// Slot 2 is one Properties object shared by every instance that hits this cache
		    	// entry.
		    	properties = (Properties) cacheEntry.get(2);
		    	return false;
	    	}
    	}catch(Exception e){
    		e.printStackTrace();
    		
    		return false;
    	}
    }
	
	/**
	 * Checks that the file exists and is readable, then either parses it or reuses the cached
	 * Properties, and returns the file-name cache key. A missing or unreadable file becomes
	 * INISAFESignException with SE_1101, a read error SE_1113 and anything else SE_1114.
	 */
	public final String loadConfigFile(String configFile) throws INISAFESignException{
    	FileInputStream in = null;
    	try {
			File f = new File(configFile);
			
			if(!f.exists()){
				if(messageBundle == null){
					LogMSG = "[Sign_5002] 파일이 존재하지 않습니다.";
				}else{
					LogMSG = INISAFESign.getBundleString("Sign_5002");
				}
				log("e", LogMSG + " File=["+configFile+"]");
				// Thrown only so that the FileNotFoundException handler below attaches SE_1101.
				throw new FileNotFoundException(LogMSG + " File=["+configFile+"]");
			}
			
			if(!f.canRead()){
				if(messageBundle == null){
					LogMSG = "[Sign_5003] 파일을 읽을 수 없습니다.";
				}else{
					LogMSG = INISAFESign.getBundleString("Sign_5003");
				}
				log("e",LogMSG + " File=["+configFile+"]");
				throw new FileNotFoundException(LogMSG + " File=["+configFile+"]");
			}
			
			// A fresh object is created first; on the cached path below it is replaced by the
			// shared cached one.
			this.properties = new Properties();

			// The time is read before parsing, so an edit made during the load leaves the file
			// newer than the cached time and triggers another reload later.
			long nowModfiedTime = f.lastModified();
			
			// 캐시 키는 경로의 마지막 파일명이다.
			int idx = configFile.lastIndexOf("/");
			if(idx < 0) {
				idx = configFile.lastIndexOf("\\");
			}
			String cacheKey = configFile.substring(idx+1, configFile.length());	
				
			Object entry = configCache.get(cacheKey);
			
			log("d", "config loading config key name : ["+cacheKey+"]");
			
			// Reloads when there is no entry or the cached time is older than the file; equal
			// times reuse the cache. For example, cached 1000 with a file time of 2000 reloads,
			// and 2000 with 2000 reuses.
			if(entry == null || (Long)((List)entry).get(0) < nowModfiedTime){
				log("d", "config loading nowModifiedTime : ["+nowModfiedTime+"]");
				
				if(entry!=null){
					log("d", "config loading static time : ["+(Long)((List)entry).get(0)+"]");
				}
				
				log("d", cacheKey + " file create or reloading");
				
				in = new FileInputStream(f);
				
				// Parsing fills this.properties, while the cache keeps a clone, so later changes
				// to this instance's object do not reach the cache.
				properties.load(in);
				
				// Entry layout by index: 0 load time, 1 File, 2 Properties clone, 3 original path
				// string; needsConfigReload and getProperties read these slots by position, so the
				// order must not change.
				configEntry = new ArrayList();
				configEntry.add(0, new Long(nowModfiedTime));
				configEntry.add(1, new File(configFile));
				configEntry.add(2, properties.clone());
				configEntry.add(3, configFile);
				
				// Replaces any older entry for the same file name.
				configCache.put(cacheKey, configEntry);	
			}else{
				log("d", "config loading nowModifiedTime : ["+nowModfiedTime+"]");
				log("d", "config loading static time : ["+(Long)((List)entry).get(0)+"]");
				log("i", cacheKey + " static loading");
				// Instances that take this path share the one cached Properties object, so a
				// change one caller makes to it is seen by all of them.
				properties = (Properties) ((List)entry).get(2);
			}
			
			return cacheKey;
		}
		catch(FileNotFoundException e){
			LogUtil.writeStackTrace(logger, e);
			
			if(messageBundle == null){
				LogMSG = "[Sign_5004] 설정파일이 존재하지 않습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5004");
			}
			
			log("e",LogMSG + " INISAFESign.properties Path=["+configFile+"]", e);
			INISAFESignException ine = new INISAFESignException(e);
			ine.setErrorCode("SE_1101");
			throw ine;
		}
		catch(IOException e){
			LogUtil.writeStackTrace(logger, e);
			
			if(messageBundle == null){
				LogMSG = "[Sign_5005] 설정파일을 읽는 중 문제가 발생했습니다.파일을 확인해주세요.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5005");
			}
			
			log("e",LogMSG + " INISAFESign.properties Path=["+configFile+"]", e);
			INISAFESignException ine = new INISAFESignException(e);
			ine.setErrorCode("SE_1113");
			throw ine;
		}catch(Exception e){
			LogUtil.writeStackTrace(logger, e);
			
			if(messageBundle == null){
				LogMSG = "[Sign_5005] 설정파일을 읽는 중 문제가 발생했습니다.파일을 확인해주세요.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5005");
			}

			log("e",LogMSG + " INISAFESign.properties Path=["+configFile+"]", e);
			INISAFESignException ine = new INISAFESignException(e);
			ine.setErrorCode("SE_1114");
			throw ine;
		}finally{
			// Closed only when the file was actually parsed; on the cached path in stays null.
			if(in != null) try{in.close();}catch(Exception e){}
		}
	}

	/**
	 * Returns the public key of the first certificate whose subject DN has exactly the same RDNs
	 * as subject, or null when nothing matches, an argument is null, or an exception occurs.
	 */
	public final PublicKey findPublicKeyByPrincipal(X509Certificate[] certs, Principal subject) {
		if (certs == null || subject == null) {
			return null;
		}
		try {
			PublicKey ret = null;
			// Depends on the Principal's toString giving comma-separated RDNs.
			String oSubjectList = subject.toString();
			
			Vector<String> tmpSubjectVector = new Vector<String>();
			String[] splitSubjectArray = null;
			
			// 주체 DN을 ',' 단위로 분리한다.
			if(oSubjectList != null && !(oSubjectList.equals(""))){
				char[] tmpDnList = oSubjectList.toCharArray();
				int tokenLength = 0;
				int tokenStart = 0;
				// Manual split on ','; tokenLength-1 leaves the comma out. For "CN=A,OU=B" the
				// first comma yields "CN=A", and the tail "OU=B" is added after the loop.
				for(int i=0; i < tmpDnList.length; i++){
					tokenLength++;
					if(tmpDnList[i] == ','){
						tmpSubjectVector.addElement(new String(tmpDnList, tokenStart, tokenLength-1));
						tokenLength = 0;
						tokenStart = i + 1;
					}
				}
				// Adds the last RDN, which has no comma after it; when the string ends in a comma
				// nothing more is added.
				if(tokenStart < tmpDnList.length){
					tmpSubjectVector.addElement(oSubjectList.substring(tokenStart));
				}
				int size = tmpSubjectVector.size();
				splitSubjectArray = new String[size];
				for(int i=0; i < size; i++){
					splitSubjectArray[i] = tmpSubjectVector.elementAt(i);
				}
			}
			
			// 발급자 DN의 각 RDN이 주체 DN의 RDN과 온전히 같고, RDN 수도 같아야 한다.
			for (int i = 0; i < certs.length; i++) {
				// Wrapping the certificate DN in ", " and "," lets every RDN, first and last
				// included, be found as ", RDN,": "CN=A, OU=B" becomes ", CN=A, OU=B,", which
				// contains ", OU=B,".
				String certSubject = ", " + certs[i].getSubjectDN().toString() + ",";
				int checkCnt =0;
				// The loop stops at the first subject RDN missing from this certificate, so
				// checkCnt counts the matched leading RDNs only.
				for(int j=0; j< splitSubjectArray.length; j++){
					if((certSubject.indexOf(", " + splitSubjectArray[j].trim() + ",") >= 0)){
						checkCnt++;
						continue;
					}else{
						break;
					}
				}
				
				// Both counts must agree, meaning every subject RDN was found and the certificate
				// has no extra RDN. For ", CN=A, OU=B," split(",") yields "", " CN=A", " OU=B"
				// (the trailing empty string is dropped), so length-1 is 2.
				if(checkCnt == splitSubjectArray.length && checkCnt == certSubject.split(",").length - 1){
					ret = certs[i].getPublicKey();
					break;
				}
			}
			return ret;
		}catch(Exception e){
			LogUtil.writeStackTrace(logger, e);
			log("e",e.toString(),e);
		}
		return null;
	}
	
	
    /**************************************************************
     * 설정 파일로부터 INISAFESign을 초기화 한다.
     * @param configFile
     */

    public void init(String configFile) throws INISAFESignException
    {

    	// On a cache hit needsConfigReload has already set properties, so these three steps run
    	// only for a new or changed file.
    	if(needsConfigReload(configFile)){
    		// Both configurators receive the same path; the second one sets up the logging handler
    		// from it.
    		PropertyConfigurator.configure(configFile);
    		configFileName = loadConfigFile(configFile);
    		// INISAFE Sign의  Log Handler를 초기화 하는 부분
    		com.lordara.inibase.logger.PropertyConfigurator.configure(configFile);
    	}
    	
    	// Both values are trimmed, with defaults KO and euc-kr; the encoding goes into a static
    	// field, so it changes bundle decoding for every instance.
    	LogMsgLang = properties.getProperty("LogMsgLanguage", "KO").trim();
    	LogMsgLanguageEncoding = properties.getProperty("LogMsgLanguageEncoding", "euc-kr").trim();
    	
    	// For example, LogMsgLanguage=EN selects the bundle named Message_EN in this package for
    	// the default locale.
    	String key = "com.lordara.inisafesign.Message_"+LogMsgLang;
		// messageBundle is static, so once it is set every static helper here switches from
		// built-in text to bundle lookups.
		messageBundle = ResourceBundle.getBundle(key, Locale.getDefault());
		if(messageBundle==null){
			logger.notice( "Fail to read Log Message via ResourceBundle.");
			logger.notice("ProductManual is Referenced for detailed Log Msg. Default Log Message is Korean.");
		}
      	
		String licenseKey = null;

		// Read with get rather than getProperty, so only entries stored directly in the file
		// count, not inherited defaults.
		licenseKey = (String)properties.get("LicenseKeyPath");
		
		// A missing or empty LicenseKeyPath stops init before any algorithm setting is read.
		if(licenseKey ==null || licenseKey.equals(""))
		{
			if(messageBundle == null){
				LogMSG = "[Sign_5000] 라이센스 파일이 존재하지 않습니다. 해당 경로의 파일 존재 여부를 확인해주세요.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5000");
			}
			
			log("e", LogMSG + " LicenseKeyPath=" + licenseKey);
			throw new INISAFESignException(LogMSG + " LicenseKeyPath="+licenseKey);
		}
		
		// 라이센스 파일의 유효성을 검증한다.
		LicenseVerifier verifier = null;
		// The verifier is bound to the product id string given here; a failed check is rethrown as
		// INISAFESignException carrying the Sign_5001 text.
		try {
			verifier = LicenseManager.getVerifier(licenseKey, "INISAFESign(J)");
			verifier.doVerify();
			
			if(messageBundle == null){
				LogMSG = "라이센스 파일 검증에 성공해습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_1002");
			}
			
			log("d", LogMSG);
		} catch (LicenseException e) {
			
			if(messageBundle == null){
				LogMSG = "[Sign_5001] 라이센스 파일 검증에 실패했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5001");
			}
			
			log("e", LogMSG, e);
			LogUtil.writeStackTrace(logger, e);
			throw new INISAFESignException(LogMSG);
		} 
		
		// The initial value is replaced at once; when the key is absent the default true applies.
		String cryptoChangeMode = "true";
		cryptoChangeMode = properties.getProperty("CryptoChangeMode", "true");
		
		if(messageBundle == null){
			LogMSG = "Crypto 암호검증 사용 여부 옵션(false: 검증모드, true: 비검증모드)";
		}else{
			LogMSG = INISAFESign.getBundleString("Sign_1000");
		}
		
		log("d", LogMSG +" : CryptoChangeMode [ " +cryptoChangeMode+" ]");
		
		// Only the text "true", in any case, selects true; any other value, such as "yes", selects
		// false, and the setting applies to the whole process through INISAFECore.
		if(cryptoChangeMode.equalsIgnoreCase("true")){
			INISAFECore.setChangeMode(true);
		}else{
			INISAFECore.setChangeMode(false);
		}
		
		//INISAFECore의 Core_Lib에 추가되는 로그를 찍기 위한 부분
		if(properties.getProperty(coreLogKey, "false").equalsIgnoreCase("true")){
			if(messageBundle == null){
				LogMSG = "세부 로그를 남기기 위해 INISAFECore모듈 내의 로그[CoreLog]를 추가합니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_1001");
			}
			
			log("d", LogMSG);
			
			INISAFECore.setCoreLogger(logger);
		}
		
		// The config default SHA1 replaces the field default SHA-256, so an instance set up
		// through init without this key hashes with SHA1, while the constructors that skip init
		// keep SHA-256.
		signatureHashAlg = properties.getProperty("inisafesign.signatureHashAlg", "SHA1");	
		log("d", "Signature Hash Algorithm : " + signatureHashAlg);
		
		signatureAlg = properties.getProperty("inisafesign.signatureAlg", "RSA15");	
		log("d", "Signature Algorithm : " + signatureAlg);
		
		// The value must be an integer; a non-numeric one throws NumberFormatException out of
		// init. setVersion also creates the manager and hands it the version.
		signDataVersion = Integer.parseInt(properties.getProperty("inisafesign.signdataVersion", "1"));
		setVersion(signDataVersion);
		log("d", "PKCS7 SignedData Version  : " + signDataVersion);
		
		// Stored for the envelope calls, which pass it to the manager with every envelop_encrypt.
		sessionKeyPadding = properties.getProperty("inisafesign.sessionKeyEncryptPadding", "/ECB/PKCS1Padding");
		log("d", "SessionKey encryption algorithm padding : " + sessionKeyPadding);

		/*********************************************************************************
		 * HSM 연동 옵션
		 ********************************************************************************/
		
		useHSM = properties.getProperty("useHSM", "0");
		log("d", "useHSM : " + useHSM);
		
		if(!useHSM.equals("0")){
			// Backup Mode	
			properties.getProperty("HSMBackupMode","0");
		}
		
		// Both values are kept as raw strings and only logged by this class.
		replayAttackCheck = properties.getProperty("ReplayAttackCheck", "0");
		log("d", "ReplayAttackCheck : " + replayAttackCheck);
		
		timeDifference = properties.getProperty("TimeDifference", "60000");
		log("d", "TimeDifference : " + timeDifference);

		// Creates a new cipher on every init, replacing any that a constructor made.
		cipher = new INICipher();
    }

	/**
	 * <pre> 전자서명 데이터 변수를 초기화한다.</pre>
	 * @param signedData 전자서명 데이터
	 */
    public void setSignedData(byte[] signedData) {
    	// Stores the reference here and hands the same array to the manager; getSignedData returns
    	// the manager's value, not this field.
    	this.signedData = signedData;    	
    	getPKCS7Manager().setSignedData(signedData);
    }
    
    
    /**
     * <pre> 버전을 설정한다. </pre>
     * @param version 버전
     */
	public void setVersion(int version) {
		signDataVersion = version;
		// Creating the manager here means init always leaves one in place.
		getPKCS7Manager().setVersion(version);
	}
	
	/**
	 * android/server에 따른 실제 Properties 변수를 반환하는 메소드
	 * 서버에서는 설정파일이 변경된 경우 다시 로드한다.
	 * @return
	 */
	public Properties getProperties(){
		// On Android the in-memory properties are returned as they are, or an empty Properties
		// when none were loaded, without touching the disk.
		if(isAndroid){
			Properties prop = new Properties();
			if(this.properties == null){
				return prop;
			}else{
				return this.properties;
			}
		}else{
			try{
				
				// configFileName is the cache key set during init; a newer file on disk triggers
				// loadConfigFile on its absolute path, which refreshes both this.properties and
				// the cache.
				List cacheEntry = (List) configCache.get(configFileName);
			
		    	if(((File)cacheEntry.get(1)).lastModified() > (Long)cacheEntry.get(0)){
		    		loadConfigFile(((File)cacheEntry.get(1)).getAbsolutePath());
		    	}
		    	
		    	return this.properties;
				
			}catch(INISAFESignException e){
				log("e", "Properties loading error.", e);
				LogUtil.writeStackTrace(logger, e);
			}
			
			return this.properties;
		}
	}
    
	/**
	 * <pre> CertManager 객체를 반환한다.</pre>
	 */
	public CertManager getCertManager()
	{
		// Built lazily through SignFactory from this instance, and kept for later calls.
		if(certManager == null){
			certManager = new SignFactory(this).getCertManager();
		}
		return certManager;
	}
	
	/**
	 * <pre> PKCS7Manager 객체를 반환한다.</pre>
	 */
	public PKCS7Manager getPKCS7Manager()
	{
		if(pkcs7Manager == null){
			// Lazy creation; every manager-backed getter and setter goes through here, so the
			// manager exists before it is used.
			pkcs7Manager = new PKCS7Manager();
		}
		return pkcs7Manager;
	}

	/**
	 * Only makes sure the manager exists; it returns nothing.
	 */
	public void getPKCS7Managers() {
		if(pkcs7Manager == null){
			pkcs7Manager = new PKCS7Manager();
		}
	}
	
	/**
	 * Same result as getSigningTime; both read the signing time from the manager.
	 */
	public String getPKCS7SigningTime() {
		return getPKCS7Manager().getSigningTime();
	}
	
	public String getSigningTime() {
		return getPKCS7Manager().getSigningTime();
	}
	
	public List getSigningTimes() {
		return getPKCS7Manager().getSigningTimes();
	}
	
	public String getPKCS7Data() {
		return getPKCS7Manager().getData();
	}
	
	/**
	 * Same as getPKCS7Data.
	 */
	public String getData() {
		return getPKCS7Manager().getData();
	}
	
	public byte[] getbyteData() {
		return getPKCS7Manager().getbyteData();
	}
	
	/**
	 * Returns the manager's stored signed data, which is what verifyPKCS7 checks.
	 */
	public byte[] getSignedData() {
		return getPKCS7Manager().getSignedData();
	}

	/**
	 * 서명 데이터 속성(Key, Value)에 저장되어있는 값을 가져오는 메소드
	 */
	public String getSignParameter(String key) throws INICoreException{
		// Looks the key up in the data properties the manager holds for the current signed data.
		return getPKCS7Manager().getDataProperties().getProperty(key);
	}
	
	/**
	 * <pre> 사용자인증서를 반환한다.</pre>
	 * @return 서비스 사용자 인증서
	 */
	public X509Certificate getCertificate() throws SignCertificateException{
		return getCertManager().getCertificate();
	}
	
	public List getCertificatesAsList() throws SignCertificateException {
		return getCertManager().getCertificates();
	}

	/**
	 * <pre> 서버 키로 전자서명(PKCS7)을 생성한다.</pre>
	 * @param encode 서명할 데이터
	*/
	public byte[] encodePKCS7(byte[] encode) throws INICoreException {
		// Alias for sign(byte[]): it signs with the server certificate and key named in the config
		// and returns raw bytes, or null when signing fails.
		return sign(encode);
	}


	public ArrayList getSignatureObject() throws INICoreException {
		return getPKCS7Manager().getSignatureObject();
	}
	
	/**
	 * Works in two stages: the PKCS#7 signature must verify, or SignPKCS7Exception with SE_1214 is
	 * thrown; then, only when rfc3280Mode is true, certificate path validation runs, and a failure
	 * throws SignPKCS7Exception without an error code.
	 */
	public void verify() throws INICoreException
	{
		// Under useHSM 1 or 2 verifyPKCS7 returns false, so this method always throws in those
		// modes.
		if (!verifyPKCS7()){
			if(messageBundle == null){
				LogMSG = "[Sign_5007] PKCS #7 포맷에 문제가 있습니다. 서명 데이터를 확인해주세요.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5007");
			}
			
			log("e", LogMSG);			
			INICoreException ine = new SignPKCS7Exception("Invalid PKCS#7 Format");
			ine.setErrorCode("SE_1214");
			throw ine;
		}
		
		//rfc3280Mode 옵션
		boolean isRFC3280Mode = isCertPathVerify();
		if(!isRFC3280Mode){					
			if(messageBundle == null){
				LogMSG = "Certificate PathValidation 기능을 사용하지 않습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_1003");
			}
			
			log("i", LogMSG);			
		}else{
			log("d", "Certificate PathValidation running");
			
			if(!verifyCertificatePath()){
				log("e", "Certificate PathValidation failed");
				throw new SignPKCS7Exception("Certificate PathValidation failed");
			}
		}
	}
	
	/**
	 * Same two stages as verify(), with isCheckCutend passed on to the manager's signature check.
	 */
	public void verify(boolean isCheckCutend) throws INICoreException
	{
		if (!verifyPKCS7(isCheckCutend)){
			if(messageBundle == null){
				LogMSG = "[Sign_5007] PKCS #7 포맷에 문제가 있습니다. 서명 데이터를 확인해주세요.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5007");
			}
			
			log("e", LogMSG);			
			INICoreException ine = new SignPKCS7Exception("Invalid PKCS#7 Format");
			ine.setErrorCode("SE_1214");
			throw ine;
		}
		
		//rfc3280Mode 옵션
		boolean isRFC3280Mode = isCertPathVerify();
		if(!isRFC3280Mode){					
			if(messageBundle == null){
				LogMSG = "Certificate PathValidation 기능을 사용하지 않습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_1003");
			}
			
			log("i", LogMSG);			
		}else{
			log("d", "Certificate PathValidation running");
			
			if(!verifyCertificatePath()){
				log("e", "Certificate PathValidation failed");
				throw new SignPKCS7Exception("Certificate PathValidation failed");
			}
		}
	}
		
	/**
	 * <pre>
	 * 전자서명(PKCS7)을 검증한다.
	 * HSM 모드(useHSM 1, 2)에서는 검증하지 않고 false를 반환한다.
	 * </pre>
	 * @return  서명 검증 결과 true/false
	 */
	public boolean verifyPKCS7() throws INICoreException
	{
		boolean ret = false;
		
		// Any useHSM value except 1 and 2, including the default 0, verifies the stored signed
		// data.
		if(!useHSM.equals("1") && !useHSM.equals("2")){
			ret = getPKCS7Manager().verify(getSignedData());
		}
		
		return ret;
	}

	/**
	 * <pre>
	 * 전자서명을 검증한다.
	 * HSM 모드(useHSM 1, 2)에서는 검증하지 않고 false를 반환한다.
	 * </pre>
	 * @return  서명 검증 결과 true/false
	 */
	public boolean verifyPKCS7(boolean isCheckCutend) throws INICoreException
	{	
		boolean ret = false;
		
		if(!useHSM.equals("1") && !useHSM.equals("2")){
			ret = getPKCS7Manager().verify(getSignedData(),isCheckCutend);
		}
		
		return ret;
	}
	
	
	/**
	 * <pre> PKCS7 개인키 랜덤값을 반환한다.</pre>
	 * @return	PKCS7 Signed Data 개인키 Random 데이터값
	 */
	public byte[] getPrivatekeyRandom(){
		return getPKCS7Manager().getPrivatekeyR();
	}
	
	/**
	 * UnAuthenticateAttribute 값을 가져오는 메소드
	 */
	public byte[] getUnauthenticateAttribute(){
		return getPKCS7Manager().getUnauthenticateAttributes();
	}
	

	/**
	 * Looks key up in the manager's map of unauthenticated attributes; a missing map or a missing
	 * key is logged as a warning and gives null.
	 */
	public Object getUnauthAttributeValue(String key){
		HashMap unauthAttri = getPKCS7Manager().getUnauthenticateAttributeValue();
		
		if(unauthAttri != null){
			Object value = unauthAttri.get(key);
			
			if(value != null){
				return value;
			}else{
				log("w", "UnauthenticateAttribute값 중 "+key+" 에 해당하는 값이 존재하지 않습니다. UnauthAttri=[ "+unauthAttri.toString()+" ]");
			}
		}else{
			log("w", "PKCS7SignedData내의 UnauthenticateAttribute값을 담은 Map 이 null입니다. ");
		}

		return null;
	}
	
	public String getDeviceInfo(){
		// The attribute value is cast to String, so a value of any other type throws
		// ClassCastException here.
		String DEVICE_INFO = (String) getUnauthAttributeValue("DEVICE_INFO");
		
		if(DEVICE_INFO != null){
			try {
				// The whole attribute text is URL-decoded once here; a decoding failure is logged
				// and gives null.
				return URLDecoder.decode(DEVICE_INFO);
			} catch (Exception e) {
				LogUtil.writeStackTrace(logger, e);
			}
		} else {
			log("w", "'DEVICE_INFO'에 해당하는 값이 존재하지 않습니다.");
		}

		return null;
	}
	
	/**
	 * Parses the decoded DEVICE_INFO text as '&'-separated key=value pairs, URL-decodes each side
	 * once more, and caches the pairs in deviceInfoMap; for example "os=A&ver=9" yields os to A
	 * and ver to 9. Since the map is filled only while empty, later calls answer from the cache.
	 */
	public String getDeviceInfo(String key){
		String deviceInfo = getDeviceInfo();
		
		try {		
			if(deviceInfoMap.size() <= 0){
				String[] split;
				
				log("d", "Client deviceInfo : "+deviceInfo);
				
				if(deviceInfo != null){
					split = StringUtil.split(new String(deviceInfo), '&');
					
					for(int i=0;i<split.length;i++){
						String[] temps = StringUtil.split(split[i], '=');
						deviceInfoMap.put(URLDecoder.decode(temps[0]), URLDecoder.decode(temps[1]));
					}				
				}
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
		}
		
		return (String) deviceInfoMap.get(key);
	}
	
	/**
	 * Returns the URL-decoded value of any unauthenticated attribute, or null when it is absent or
	 * decoding fails.
	 */
	public String getUnauthenticateAttributeInfo(String key){
		String UnauthenticateAttributeInfo = (String) getUnauthAttributeValue(key);
		
		if(UnauthenticateAttributeInfo != null){
			try {
				return URLDecoder.decode(UnauthenticateAttributeInfo);
			} catch (Exception e) {
				LogUtil.writeStackTrace(logger, e);
			}
		} else {
			log("w", key + " 해당하는 값이 존재하지 않습니다.");
		}
		
		return null;
	}
	
	/**
	 * Parses the same way as getDeviceInfo(String) but from the attribute named decodeKey; the
	 * single map is filled on the first successful call only, so a later call with a different
	 * decodeKey still reads the first attribute's pairs.
	 */
	public String getUnauthenticateAttributeInfo(String decodeKey, String key){
		String UnauthenticateAttributeInfo = getUnauthenticateAttributeInfo(decodeKey);
		
		try {		
			if(unauthenticateInfoMap.size() <= 0){
				String[] split;
				
				log("d", "UnauthenticateAttributeInfo : "+UnauthenticateAttributeInfo);
				
				if(UnauthenticateAttributeInfo != null){
					split = StringUtil.split(new String(UnauthenticateAttributeInfo), '&');
					
					for(int i=0;i<split.length;i++){
						String[] temps = StringUtil.split(split[i], '=');
						unauthenticateInfoMap.put(URLDecoder.decode(temps[0]), URLDecoder.decode(temps[1]));
					}				
				}
			}
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
		}
		
		return (String) unauthenticateInfoMap.get(key);
	}
	

	/**
	 * Validates each certificate in the signed data using the validator settings path and category
	 * from the config; res is overwritten on each pass, so the result is that of the last
	 * certificate, and an empty list returns false.
	 */
	public boolean verifyCertificatePath() throws INICoreException {
		
		boolean res = false;
		
		// A signed-data object version of 0xFF skips validation and reports success.
		if(getPKCS7Manager().getSignedDataObjectVersion() == 0xFF){
			log("d", "Palm(PDA) CertificatePath Verify Skip!");
			return true;
		}
		
		List certs = getCertManager().getCertificates();
		X509Certificate cert = null;
		
		// 마지막 인증서의 검증 결과를 반환한다.
		for(int i=0; i < certs.size(); i++){
			cert =(X509Certificate) certs.get(i);
			// Reads this.properties directly, without the reload check that getProperties
			// performs.
			res = x509CertificateInfo.validate(cert, properties.getProperty("inisafesign.properties.certValidatorPropertiesPath"),properties.getProperty("inisafesign.certificate.certValidatorCategory"));
			log("d", "Certificate PathValidation result : " + res);
		}
		
		return res;
	}
	
	/**
	 * Always returns null.
	 */
	public CertPathValidateResult getClientCertValidateResult(){
		return null;
	}

	/**
	 * PDA에서 사용되는 인증서 검증 루틴
	 * - 각 인증서를 발급자 인증서의 공개키로 검증한다.
	 */
	public boolean verifyPalmCert(Vector payValue) throws Exception{
		//[List] ---> [Array]
		try{
			// Copies the vector into an array so that findPublicKeyByPrincipal can search the
			// whole set for issuers.
			X509Certificate[] certs = new X509Certificate[payValue.size()];
			for(int i=0; i < payValue.size(); i++){
				certs[i] = (X509Certificate) payValue.elementAt(i);			
			}
			//[List validation]
			int size = certs.length;
			PublicKey pbk = null;

			// Each certificate is checked against its issuer's key found in the same set. A
			// certificate whose issuer is not in the set is skipped, a self-issued one is checked
			// with its own key, and any verify failure is rethrown as a plain Exception with the
			// Sign_5013 text.
			for (int i = 0; i < size; i++) {
				pbk = findPublicKeyByPrincipal(certs, certs[i].getIssuerDN());

				if (pbk != null) {
					certs[i].verify(pbk);
				}
			}
			// true means no verify call failed; it does not mean every certificate had an issuer
			// in the set.
			return true;
		}
		catch(Exception ce){
			LogUtil.writeStackTrace(logger, ce);
			
			if(messageBundle == null){
				LogMSG = "[Sign_5013] Palm(PDA) 인증서 검증 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5013");
			}
			
			log("e", LogMSG, ce);
			
			Exception e = new Exception("INISAFESign.verifyPalmCert() : "+ LogMSG + " : " + ce.toString());
			throw e;
		}
	}
	/**
	 * Resolves path as a resource relative to this class, where a leading '/' makes it
	 * classpath-absolute; it returns false only when the resource cannot be found.
	 */
	public boolean isClassInstalled(String path)
	{
		boolean isInstalled = true;
		
		if(getClass().getResource(path)==null)
			isInstalled = false;
		return isInstalled;
	}
	
	
	/**
	 * The match is trimmed and case-insensitive, so " TRUE " counts as true and a missing key as
	 * false.
	 */
	public boolean isCertPathVerify(){
		String isRFC3280Mode = getProperties().getProperty("inisafesign.certificate.rfc3280Mode");
		if(isRFC3280Mode!=null && isRFC3280Mode.trim().toLowerCase().equals("true") ){
			return true;
		}
		else{
			return false;
		}
	}
	
	
	/*--------------------------------------------------------------
	 * 원본 전자서명값에 contentType 을 추가하는 메소드
	 -------------------------------------------------------------*/
	public String addContentType(String v) throws Exception {
		// Takes and returns Base64 text: the input is decoded, the ContentType is added through
		// the byte form, and the result is encoded again.
		return new String(Base64Util.encode(addContentType(Base64Util.decode(v.getBytes()))));
	}
	
	/**
	 * Any failure is rethrown as IllegalArgumentException with the Sign_5014 text, so callers that
	 * catch only IOException will not see it.
	 */
	public byte[] addContentType(byte[] v) throws Exception {
		try {
			return getPKCS7Manager().addContentType(v);
		} catch (Exception ex) {
			if (messageBundle == null) {
				LogMSG = "[Sign_5014] 금결원 타입의 PKCS7SignedData에  ContentType를 추가하는 중 오류가 발생했습니다.";
			} else {
				LogMSG = INISAFESign.getBundleString("Sign_5014");
			}
			log("e", "금결원 타입의 PKCS7SignedData에  ContentType를 추가하는 중 오류가 발생했습니다.", ex);
			LogUtil.writeStackTrace(logger, ex);
			throw new IllegalArgumentException(LogMSG);
		}
	}
	
	/*--------------------------------------------------------------
	 * 원본 전자서명값에서 contentType 을 제거하는 메소드
	 -------------------------------------------------------------*/
	public String removeContentType(String v) throws Exception {
		// Base64 counterpart of the byte form below, applied the same way as
		// addContentType(String).
		return new String(Base64Util.encode(removeContentType(Base64Util.decode(v.getBytes()))));
	}
	
	/**
	 * Unlike addContentType, the original exception is rethrown after logging.
	 */
	public byte[] removeContentType(byte[] v) throws Exception {
		try {
			return getPKCS7Manager().removeContentType(v);
		} catch (Exception ex) {
			if (messageBundle == null) {
				LogMSG = "[Sign_5015] PKCS7SignedData에서 ContentInfo를 제거 하는 중 오류가 발생했습니다.";
			} else {
				LogMSG = INISAFESign.getBundleString("Sign_5015");
			}
			LogUtil.writeStackTrace(logger, ex);
			log("e",LogMSG, ex);
			throw ex;
		}
	}

	/*-------------------------------------------------------------
	 * eb_sign 메소드 - 금결원 타입의 전자서명을 생성하는 메소드
	 *-------------------------------------------------------------*/
	public byte[] eb_sign(String certPath, String privatePath
			, String password, String data) {
		
		log("i"," Cert=["
				+ certPath+"],key=["+privatePath+"],pwd=[****],plain=["+data+"]");

		// Loads the certificate, reads the key file and signs the platform-default bytes of data
		// through sign(X509Certificate, byte[], String, byte[]), which itself returns null on
		// failure; file errors here also end in null.
		try {
			
			return sign(x509CertificateInfo.loadCertificateFromFile(certPath)
				,readFile(privatePath)
				,password
				,data.getBytes());
		} catch(java.io.IOException e){
			if(messageBundle == null){
				LogMSG="[Sign_5016] 개인키 읽는 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5016");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " Key Path="+"["+privatePath+"]", e);
		} catch (Exception e) {
			LogUtil.writeStackTrace(logger, e);
			
			if(messageBundle == null){
				LogMSG="[Sign_5017] 금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다. ";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5017");
			}
			log("e", LogMSG, e);

		}
		return null;
	}
	
	/**
	 * Differs from eb_sign only in taking the digest algorithm from dgalg instead of
	 * signatureHashAlg; the configured signatureAlg is still used.
	 */
	public byte[] sign(String certPath
			, String privatePath
			, String password
			, String data
			, String dgalg) {
		
		log("i"," Cert=["
				+ certPath+"],key=["+privatePath+"],pwd=[****],plain=["+data+"], alg=["+dgalg+"]");
		
		try {
			return getPKCS7Manager().eb_sign(x509CertificateInfo.loadCertificateFromFile(certPath)
				,readFile(privatePath)
				,password
				,data.getBytes()
				,dgalg, signatureAlg);
		} catch(java.io.IOException e){
			LogUtil.writeStackTrace(logger, e);
			
			if(messageBundle == null){
				LogMSG="[Sign_5016] 개인키 읽는 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5016");
			}
			
			log("e", LogMSG + " Key Path="+"["+privatePath+"]", e);

		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG="[Sign_5017] 금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다.";
			}else{
				LogMSG=INISAFESign.getBundleString("Sign_5017");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG, e);

		}
		return null;
	}
	
	/**
	 * Shared signing step for eb_sign: it calls the manager's eb_sign with the configured hash and
	 * signature algorithms, and both catch blocks log Sign_5017 and return null.
	 */
	public byte[] sign(X509Certificate cert
			, byte[] key
			, String password
			, byte[] data) {
		log("i"," Cert=["
				+ cert.getIssuerDN().toString()+"],key=[****],pwd=[****],plain=["+data+"]");

		try {
			return getPKCS7Manager().eb_sign(cert
					, key, password, data, signatureHashAlg, signatureAlg);
		} catch (INICoreException e) {
			LogUtil.writeStackTrace(logger, e);
			
			if(messageBundle == null){
				LogMSG = "[Sign_5017] 금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5017");
			}
			
			log("e", LogMSG, e);
			
		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5017] 금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5017");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e",LogMSG, e);
		}

		return null;
	}
	
	/*-------------------------------------------------------------
	 * ContentType 을 추가한 후 eb_verify 로 검증하는 메소드
	 *-------------------------------------------------------------*/
	public boolean verify(byte[] sign) {
		
		// The input lacks the ContentType; it is added before eb_verify checks the result.
		byte[] data = null;
		
		try {
			data = addContentType(sign);
		} catch(java.io.IOException e){
			if(messageBundle == null){
				LogMSG="서명데이터를 Base64 decode중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5018");
			}
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG, e);
		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG="[Sign_5019] 금결원 포맷의 서명데이터 검증위해서 ContentType을 추가하는 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5019");
			}

			LogUtil.writeStackTrace(logger, e);
			log("e",LogMSG, e);
		}
		
		return eb_verify(data);
	}
	
	/*-------------------------------------------------------------
	 * eb_verify 메소드
	 *-------------------------------------------------------------*/
	public boolean eb_verify(byte[] sign) {
		// Verifies a complete PKCS#7 blob directly; an exception is logged as Sign_5020 and
		// reported as false, so false covers both a bad signature and an error.
		try {
			return getPKCS7Manager().verify(sign);
		} catch (INICoreException e) {
			if(messageBundle == null){
				LogMSG="[Sign_5020] 서명 데이터 검증 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5020");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG, e);
		}
		return false;
	}
	
	public String clearUnsignedAttribute(String sign) {
		
		// Works on Base64 text; on any failure the result stays the empty string instead of null.
		String out="";
		try {
			out = new String(clearUnsignedAttribute(sign.getBytes()));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return out;
	}
	
	/**
	 * Input and output are Base64. The method decodes the ContentInfo, clears the unauthenticated
	 * attributes of the first signer only, and re-encodes as DER and then Base64, so other signers
	 * keep theirs; errors print a stack trace and give null.
	 */
	public byte[] clearUnsignedAttribute(byte[] sign) {
		byte[] signedbyte = null;
		
		try {
			byte[] data = Base64Util.decode(sign);
		
			ByteArrayInputStream byteInput = new ByteArrayInputStream(data);
			BERDecoder berDecoder = new BERDecoder(byteInput);
			
			ContentInfo contentInfo = new ContentInfo();
			contentInfo.decode(berDecoder);
			
			SignedData sData = (SignedData)contentInfo.getContent();
			
			SignerInfo signInfo = null;
			
			// Only the first element of the signer enumeration is touched.
			if(sData.getSignerInfos().hasMoreElements()){
				signInfo = (SignerInfo)sData.getSignerInfos().nextElement();					
				signInfo.clearUnauthenticatedAttribute();
			}
			
			// The same SignedData, with its first signer changed in place, is put back before
			// encoding.
			contentInfo.setContent(sData);
			DEREncoder enc = new DEREncoder();
			contentInfo.encode(enc);
			signedbyte = Base64Util.encode(enc.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return signedbyte;
	}	
	
	public byte[] readFile(String path) throws IOException
	{
		// Returns the whole file as bytes; IOException reaches the caller.
		return fileHandler.readAll(path);
	}
	
	/*-------------------------------------------------------------
	 * 서버 키를 사용하는 전자서명 메소드
	 *-------------------------------------------------------------*/
	public byte[] sign(byte[] encode) throws INICoreException
	{
		// Uses an empty profile name and returns raw, not Base64, output.
		return sign(encode, "", false);
	}
	
	/**
	 * 서버상에서 data에 대해 전자서명값을 생성하여 반환한다.
	 * 설정파일이 없거나 오류가 발생하면 로그를 남기고 null을 반환한다.
	 */
	public byte[] sign(byte[] encode, String profileName, boolean encoded) throws INICoreException
	{
		byte[] signResult = null;
		String pubKeyPath = null;
		String privKeyPath = null;
		
		try
		{
			// Requires loaded, non-empty properties; the server certificate path, key path and key
			// password all come from the inisafesign.pkcs7 keys.
			if(properties != null && properties.size()>0)
			{
				pubKeyPath = properties.getProperty("inisafesign.pkcs7.serverCert");
				privKeyPath =properties.getProperty("inisafesign.pkcs7.serverPrivateKey");

				String keyPassword = properties.getProperty("inisafesign.pkcs7.serverPrivateKeyPassword");
				
				String PrivateKeyPasswordEnc = properties.getProperty("inisafesign.pkcs7.serverPrivateKeyPasswordEnc", "false");
		
				// When serverPrivateKeyPasswordEnc is true, the stored password is first decrypted
				// by Encrypt_pw; any other value uses the password as written.
				if(PrivateKeyPasswordEnc.equalsIgnoreCase("true")){
					Encrypt_pw encryptPw = new Encrypt_pw();
					byte[] keyPwByte = encryptPw.decrypt(keyPassword.getBytes());
					keyPassword = new String(keyPwByte);
				}
				
				// Server의  인증서 획득
				File f = new File(pubKeyPath);
				FileInputStream fis = new FileInputStream(f);
				byte[] der = new byte[fis.available()];
				fis.read(der);
				fis.close();
				
				
				signResult = getPKCS7Manager().sign(der, 
						privKeyPath, keyPassword, encode, signatureHashAlg, signatureAlg, profileName);
				
				// encoded=true returns the Base64 text bytes instead of DER.
				if(encoded)
				{
					signResult = Base64Util.encode(signResult);
				}
			}
			else
			{
				log("e","Properties File Not Found! or Properties size is 0");
				
				// This exception is caught by the generic handler below, so callers see a null
				// result rather than SE_1101; only IOException leaves the method, as SE_1113.
				INICoreException ine = new SignPKCS7Exception("INISAFESignImpl Properties File Not Found!!");
				ine.setErrorCode("SE_1101");
				throw ine;
			}
		}catch(java.io.IOException e)
		{
			LogUtil.writeStackTrace(logger, e);
			if(messageBundle == null){
				LogMSG="[Sign_5021] 서버에서 전자서명 데이터 생성시 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5021");
			}
			
			log("e", LogMSG + " pubKeyPath=["+pubKeyPath+"],privKeyPath=["+privKeyPath+
						"],data length=["+encode.length+"] signatureHashAlg=["+signatureHashAlg+"]", e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;
		}catch(Exception ex)
		{
			if(messageBundle == null){
				LogMSG="[Sign_5021] 서버에서 전자서명 데이터 생성시 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5021");
			}
			
			LogUtil.writeStackTrace(logger, ex);
			log("e", LogMSG + " pubKeyPath=["+pubKeyPath+"],privKeyPath=["+privKeyPath+
					"],data length=["+encode.length+"] signatureHashAlg=["+signatureHashAlg+"]", ex);

		}

		return signResult;
	}
	
	/*-------------------------------------------------------------
	 * 서버 키를 사용하는 전자서명 메소드
	 *-------------------------------------------------------------*/
	public byte[] sign(String plainStr) throws INICoreException
	{
		// Signs the platform-default bytes of the string with the server key from the config.
		return sign(plainStr.getBytes());

	}	


	/**
	 * Signing from file paths with the configured algorithms and no extension; exceptions reach
	 * the caller without being logged here.
	 */
	public byte[] sign(String certPath, String privatePath, String password, String data) throws Exception{
		return getPKCS7Manager().sign(certPath, privatePath, password, data.getBytes(), signatureHashAlg, signatureAlg , "");
	}
	
	public byte[] sign(String certPath, String privatePath, String password, byte[] data) throws Exception{
		return getPKCS7Manager().sign(certPath, privatePath, password, data, signatureHashAlg, signatureAlg , "");
	}
	
	/**
	 * Base64 is applied after signing when asked, so the raw and encoded forms carry the same
	 * signature.
	 */
	public byte[] sign(String certPath, String privatePath, String password, byte[] data, boolean isBase64Encoded) throws Exception{
		byte[] result = getPKCS7Manager().sign(certPath, privatePath, password, data, signatureHashAlg, signatureAlg , "");
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}
	
	/**
	 * Same as above, with an extension string passed to the manager.
	 */
	public byte[] sign(String certPath, String privatePath, String password, byte[] data, String extension, boolean isBase64Encoded) throws Exception{
		byte[] result = getPKCS7Manager().sign(certPath, privatePath, password, data, signatureHashAlg, signatureAlg , extension);
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}	
	
	/**
	 * Takes the certificate already parsed and the key by path.
	 */
	public byte[] sign(X509Certificate cert, String privatePath, String password, byte[] data) throws Exception{
		return getPKCS7Manager().sign(cert, privatePath, password, data, signatureHashAlg, signatureAlg);
	}
		
	/**
	 * Takes the certificate and key as DER bytes in memory instead of file paths.
	 */
	public byte[] sign(byte[] certDer, byte[] privDer, String password, byte[] data) throws Exception{
		return getPKCS7Manager().sign(certDer, privDer, password, data, signatureHashAlg, signatureAlg , "");
	}
	
	public byte[] sign(byte[] certDer, byte[] privDer, String password, byte[] data
		,boolean isBase64Encoded) throws Exception{
		byte[] result = getPKCS7Manager().sign(certDer, privDer, password, data, signatureHashAlg, signatureAlg , "");
		if(isBase64Encoded){
			result = Base64Util.encode(result);
		}
		return result;
	}
	
	public byte[] sign(byte[] certDer, byte[] privDer, String password, byte[] data
    ,String extension, boolean isBase64Encoded) throws Exception{
		byte[] result = getPKCS7Manager().sign(certDer, privDer, password, data, signatureHashAlg, signatureAlg, extension);
		if(isBase64Encoded){
			result = Base64Util.encode(result);
		}
		return result;
	}
	
	
	/**
	 * Takes the password as char[], with the same algorithm settings.
	 */
	public byte[] sign(X509Certificate cert, byte[] priv, char[] password, byte[] data
					, String extension ,boolean isBase64Encoded) throws Exception{
		byte[] result = getPKCS7Manager().sign(cert, priv, password, data, signatureHashAlg, signatureAlg, extension);
		
		if(isBase64Encoded){
			result = Base64Util.encode(result);
		}
		return result;
	}
	
	/**
	 * Client cert 정보를 넘겨주는 형태의 추가함수 (for 사용자정의).
	 */
	public byte[] sign(X509Certificate cert, byte[] data, String extension, boolean isBase64Encoded,PKCS7SignAdapter adapter) throws Exception{		
		// No private key is passed here; the adapter goes to the manager together with the
		// certificate.
		byte[] result = getPKCS7Manager().sign(cert, data, signatureHashAlg, signatureAlg, extension, adapter);		
		if(isBase64Encoded){
			return Base64Util.encode(result);
		}
		return result;
	}
	
	/**
	 * 인자로 받은 클라이언트 인증서 정보를 기반으로 멀티 서명을 생성합니다.
	 * @param cert
	 * @param priv
	 * @param password
	 * @param dataArray
	 * @param extension
	 * @param isBase64Encoded
	 * @return
	 * @throws Exception
	 */
	public byte[][] multiSign(X509Certificate cert, byte[] priv, char[] password, byte[][] dataArray
			, String extension ,boolean isBase64Encoded) throws Exception{
		// Each element of the returned array is Base64-encoded in place when requested.
		byte[][] result = getPKCS7Manager().multiSign(cert, priv, password, dataArray, signatureHashAlg, signatureAlg, extension);
		
		if(isBase64Encoded){
			for(int i=0;i<result.length;i++){
				result[i] = Base64Util.encode(result[i]);
			}
		}
		return result;
	}
	
	public byte[] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[] data
			, String extension ,boolean isBase64Encoded
			) throws Exception{
		// Defaults isRemoveCntType to false.
		return signAndRemovePlainData(cert, priv, password, data, extension, isBase64Encoded, false);
	}
	
	public byte[] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[] data
			, String extension ,boolean isBase64Encoded
			, boolean isRemoveCntType
			) throws Exception{
		// Both flags go to the manager unchanged; only the optional Base64 encoding happens here.
		byte[] result = getPKCS7Manager().signAndRemovePlainData(cert, priv, password, data, signatureHashAlg, signatureAlg, extension, isRemoveCntType);
		
		if(isBase64Encoded){
			result = Base64Util.encode(result);
		}
		return result;
	}
	
	public byte[][] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[][] dataArray
			, String extension ,boolean isBase64Encoded
			, boolean isRemoveCntType
			) throws Exception{
		// Array form; each result element is encoded in place when requested.
		byte[][] result = getPKCS7Manager().signAndRemovePlainData(cert, priv, password, dataArray, signatureHashAlg, signatureAlg, extension, isRemoveCntType);
		
		if(isBase64Encoded){
			for(int i=0;i<result.length;i++){
				result[i] = Base64Util.encode(result[i]);
			}
		}
		return result;
	}
	
	public byte[][] signAndRemovePlainData(X509Certificate cert, byte[] priv, char[] password, byte[][] dataArray
			, String extension ,boolean isBase64Encoded
			, boolean isRemoveCntType, boolean isRemoveCntType2
			) throws Exception{
		// The two removal flags are passed to the manager in the same order.
		byte[][] result = getPKCS7Manager().signAndRemovePlainData(cert, priv, password, dataArray, signatureHashAlg, signatureAlg, extension, isRemoveCntType, isRemoveCntType2);
		
		if(isBase64Encoded){
			for(int i=0;i<result.length;i++){
				result[i] = Base64Util.encode(result[i]);
			}
		}
		return result;
	}
	
	public byte[] addSignAndRemovePlainData(byte[] prevJPKCS7, X509Certificate cert, byte[] data,  char[] password
			, String extension ,boolean isBase64Encoded
			, boolean isRemoveCntType
			) throws Exception{
		// prevJPKCS7 goes to the manager first, ahead of the new certificate and data; encoding
		// works as in the other overloads.
		byte[] result = getPKCS7Manager().addSignAndRemovePlainData(prevJPKCS7, cert, data, password, signatureHashAlg, signatureAlg, extension, isRemoveCntType);
		
		if(isBase64Encoded){
			result = Base64Util.encode(result);
		}
		return result;
	}
	
	public byte[] addSign(byte[] prevJPKCS7, X509Certificate cert, byte[] data, char[] password
			, String extension ,boolean isBase64Encoded
			) throws Exception{
		// Same pattern without the removal flag.
		byte[] result = getPKCS7Manager().addSign(prevJPKCS7, cert, data, password, signatureHashAlg, signatureAlg, extension);
		
		if(isBase64Encoded){
			result = Base64Util.encode(result);
		}
		return result;
	}
	
	/**
	 * The String password is converted with toCharArray, so a null password throws
	 * NullPointerException here.
	 */
	public byte[] addSign(String certPath, String privatePath, String password, byte[] data)  throws INICoreException{
		return addSign(certPath, privatePath, password.toCharArray(), data);
	}	
	
	public byte[] addSign(String certPath, String privatePath, char[] password, byte[] data) throws INICoreException {
		return getPKCS7Manager().addSign(certPath, privatePath, password, data);
	}
	
	public byte[] addSign(String certPath, String privatePath, String password, String data)  throws INICoreException{
		return addSign(certPath, privatePath, password.toCharArray(), data);
	}
	
	public byte[] addSign(String certPath, String privatePath, char[] password, String data) throws INICoreException {
		return getPKCS7Manager().addSign(certPath, privatePath, password, data);
	}
	
	public byte[] addSign(byte[] certDer, byte[] privDer, String password, byte[] data) throws INICoreException {
		return getPKCS7Manager().addSign(certDer, privDer, password, data);
	}
	
	/**
	 * The String data is converted with the platform default charset.
	 */
	public byte[] addSign(byte[] certDer, byte[] privDer, String password, String data) throws INICoreException {
		return getPKCS7Manager().addSign(certDer, privDer, password, data.getBytes());
	}
	
	public byte[] addSign(X509Certificate cert, String privatePath, String password, byte[] data) throws INICoreException {
		return getPKCS7Manager().addSign(cert, privatePath, password, data);
	}
	
	/**
	 * The String data is converted with the platform default charset before adding the signature.
	 */
	public byte[] addSign(X509Certificate cert, String privatePath, String password, String data) throws INICoreException {
		return getPKCS7Manager().addSign(cert, privatePath, password, data.getBytes());
	}
	
	/**
	 * 파일 내용에 대한 전자서명을 생성한다.
	 */
	public byte[] signFile(String certPath, String privatePath,
			String password, String fileName) throws SignPKCS7Exception
	{
		// Reads the whole file and signs it; both IOException and any other failure end as
		// SignPKCS7Exception with SE_1113, the latter logged with Sign_5022.
		try{
			return sign(certPath, privatePath, password, SignUtil.getBytesFromFile(fileName));
		}
		catch(java.io.IOException e){
			LogUtil.writeStackTrace(logger, e);
			log("e", "IOException from jPKCS7!! certPath=["+certPath+"],privPath=["+privatePath+"]", e);
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}
		catch (Exception e) {
			if(messageBundle == null){
				LogMSG="[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"]  certPath=["+certPath+"],privPath=["+privatePath+"]", e);
			
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}	
	}
	
	/*-------------------------------------------------------------
	 * 파일 내용에 대한 전자서명을 생성한다.
	 *-------------------------------------------------------------*/
	public byte[] signFile(X509Certificate certDer, String privDer, String password, String fileName) throws Exception{
		// Only IOException is wrapped here; other exceptions from sign reach the caller unchanged.
		log("i","userCert=["+ certDer.getSubjectDN().toString()+"],privPath=["+privDer+"],pasawd=[****]");
		
		try{
			return sign(certDer, privDer, password, 
					SignUtil.getBytesFromFile(fileName));
		}
		catch(java.io.IOException e){
			LogUtil.writeStackTrace(logger, e);
			log("e", "IOException from jPKCS7!! ", e);
		
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;
		}
	}
	
	public byte[] signFile(byte[] certDer, byte[] privDer, String password, String fileName) throws SignPKCS7Exception
	{
		// DER form; any failure becomes SignPKCS7Exception with SE_1113.
		try{
			return sign(certDer, privDer, password, 
				SignUtil.getBytesFromFile(fileName));
		}
		catch(java.io.IOException e){
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"],  certDer length=["+certDer.length+ 
						"],privDer=[" + privDer.length + "]", e);
			
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	 	
		}
		catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certDer length=["+certDer.length+ 
						"],privDer=[" + privDer.length + "]", e);
			
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	 	
		}
	}	
	

	/*-------------------------------------------------------------
	 * 파일에 대한 전자서명값을 PEM 형식으로 outName 파일에 저장한다.
	 *-------------------------------------------------------------*/
	public boolean signFile(String certPath,String privPath,String pwd, String fileName, String outName) throws SignPKCS7Exception {
		// Writes the result as PEM to outName, creating or truncating it; true is returned only
		// after the write, and every failure becomes SignPKCS7Exception with SE_1113.
		FileOutputStream out = null;
		try {
			byte[] data = sign(certPath, privPath, pwd, 
					SignUtil.getBytesFromFile(fileName));
			
			File f = new File(outName);
			
			out = new FileOutputStream(f);
			out.write(SignUtil.covertP7SignedDataToPem(data).getBytes());
			
			return true;
		}
		catch(java.io.IOException e){
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"],  certPath=["+certPath+"],privPath=["+privPath+"]", e);
			
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	 
		}
		catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"],  certPath=["+certPath+"],privPath=["+privPath+"]", e);
			
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		} finally {
			// Closing happens in finally, so the file handle is released even when writing fails.
			if(out != null) try{out.close();}catch(Exception e){}
		}		
	}	

	/**********************************************************
	 * <pre>
	 * 파일에 대한 전자서명값을 PEM 형식으로 outName 파일에 저장한다.
	 * </pre>
	 *********************************************************/
	public boolean signFile(X509Certificate certDer,String privPath,String pwd
			, String fileName, String outName) throws Exception {

		FileOutputStream out = null;
		log("i"," file : ["+fileName+"], userCert=["+ certDer.getSubjectDN().toString()+"]," +
				"privPath=["+privPath+"],pasawd=[****]");
		
		try {
			// Only IOException is wrapped; other exceptions reach the caller unchanged.
			byte[] data = sign(certDer, privPath, pwd,
					SignUtil.getBytesFromFile(fileName));
			File f = new File(outName);
			out = new FileOutputStream(f);
			out.write(SignUtil.covertP7SignedDataToPem(data).getBytes());
			return true;
		}
		catch(java.io.IOException e){
			if(messageBundle==null){
				LogMSG="[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG, e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}
		finally{
			if(out != null) try{out.close();}catch(Exception e){}
		}
	}

	/*-------------------------------------------------------------
	 * 파일에 대한 전자서명값을 PEM 형식과 원본 형식으로 기존 outName 파일에 저장한다.
	 *-------------------------------------------------------------*/
	public boolean signFile(byte[] certDer, byte[] privDer, String password, String fileName, String outName) throws SignPKCS7Exception {

		// Unlike the path overloads, outName must already exist and be readable; the file is then
		// truncated and receives the PEM text followed directly by the raw DER bytes.
		FileOutputStream out = null;
		
		try {
			byte[] data = sign(certDer, privDer, password,
					SignUtil.getBytesFromFile(fileName));
			File f = new File(outName);
			if (f.exists() && f.canRead()) {
			    out = new FileOutputStream(f);
			    out.write(SignUtil.covertP7SignedDataToPem(data).getBytes());
			    out.write(data);
			    return true;
			}
			else{
				log("e", "Can't File Open ["+outName+"]");
				// Caught by the generic handler below and rewrapped with SE_1113.
				throw new SignPKCS7Exception("Can't File Open ["+outName+"]");
			}
		}
		catch(java.io.IOException e){
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certDer=["+certDer.length+"]," +
						"privDer=["+privDer.length+"]", e);
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}
		catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certDer=["+certDer.length+"]," +
				"privDer=["+privDer.length+"]", e);
			
			SignPKCS7Exception ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}finally{
			if(out != null) try{out.close();}catch(Exception e){}
		}
	}

	/*-------------------------------------------------------------
	 * 파일 경로를 입력받아서 해당 파일을 읽어들인 후 추가 서명한 값을 반환
	 *-------------------------------------------------------------*/
	public byte[] addSignFile(String certPath, String privatePath, String password
			, String fileName) throws INICoreException {

		// Reads the file and adds a signature through the manager; only file read errors are
		// wrapped, as SE_1113.
		try {
			byte[] data = SignUtil.getBytesFromFile(fileName);
			return getPKCS7Manager().addSign(certPath, privatePath, password, data);

		} catch (java.io.IOException e) {
			if(messageBundle==null){
				LogMSG="[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certPath=["+certPath+ 
					"],privPath=[" + privatePath + "]", e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		} 
	}

	public byte[] addSignFile(byte[] certDer, byte[] privDer, String password, String fileName) throws INICoreException {

		// DER form of the same step.
		try{
			byte[] data = SignUtil.getBytesFromFile(fileName);
			return getPKCS7Manager().addSign(certDer, privDer, password, data);
		}
		catch(java.io.IOException e){
			if(messageBundle==null){
				LogMSG="[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certDer length=["+certDer.length+ 
					"],privDer length=[" + privDer.length + "]", e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}
	}

	/*-------------------------------------------------------------
	 * 파일명을 입력받아서 해당 파일을 읽어들인 후 추가 서명한 값을 반환
	 *-------------------------------------------------------------*/
	public byte[] addSignFile(X509Certificate certDer, String privDer, String password
			, String fileName) throws INICoreException {

		log("i"," file : ["+fileName+"], userCert=["+ certDer.getSubjectDN()
							.toString()+"],privPath=["+ 
							privDer + "],pasawd=[****]");
		// Certificate-object form; only IOException is wrapped.
		try {
			byte[] data = SignUtil.getBytesFromFile(fileName);
			return getPKCS7Manager().addSign(certDer, privDer, password, data);		
		} catch (java.io.IOException e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}

			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG, e);

			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		}
	}

	/*-------------------------------------------------------------
	 * 파일에 대한 추가 서명값을 PEM 형식으로 outName 파일에 저장한다.
	 *-------------------------------------------------------------*/
	public boolean addSignFile(String certPath, String privatePath, String password
			, String fileName, String outName) throws INICoreException {

		// Writes the PEM of the add-signed data to outName, creating or truncating it.
		FileOutputStream out = null;

		try {
			byte[] data = addSign(certPath, privatePath, password, 
				SignUtil.getBytesFromFile(fileName));
			File f = new File(outName);
			out = new FileOutputStream(f);
			out.write(SignUtil.covertP7SignedDataToPem(data).getBytes());
			return true;
		} catch (java.io.IOException e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certPath=["+certPath+
					"],privPath=["+ privatePath + "]", e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}
	}
	
	/*-------------------------------------------------------------
	 * 파일에 대한 추가 서명값을 PEM 형식으로 outName 파일에 저장한다.
	 *-------------------------------------------------------------*/
	public boolean addSignFile(X509Certificate cert, String privPath
			, String pwd, String fileName, String outName) throws INICoreException
	{
		// Same as above, with the certificate already parsed.
		FileOutputStream out = null;
		log("i"," file : ["+fileName+"], userCert=["+ cert.getSubjectDN().toString()+"]," +
				"privPath=["+privPath+"],pasawd=[****]");
		
		try {
			byte[] data = addSign(cert, privPath, pwd, SignUtil.getBytesFromFile(fileName));
			File f = new File(outName);

			out = new FileOutputStream(f);
			out.write(SignUtil.covertP7SignedDataToPem(data).getBytes());
			return true;
		} catch (java.io.IOException e) {
			if(messageBundle==null){
				LogMSG="[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG, e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		} finally {
			if (out != null){
				try {
					out.close();
				} catch (Exception e) {
				}
			}
		}
	}

	/*-------------------------------------------------------------
	 * 파일에 대한 추가 서명값을 PEM 형식과 원본 형식으로 outName 파일에 저장한다.
	 *-------------------------------------------------------------*/
	public boolean addSignFile(byte[] certDer, byte[] privDer, String password, String fileName, String outName) throws INICoreException {

		// No existence check on outName here, unlike signFile(byte[],...,outName); PEM text and
		// then raw DER are written.
		FileOutputStream out = null;

		try {

			byte[] data = addSign(certDer, privDer, password, SignUtil.getBytesFromFile(fileName));
			File f = new File(outName);

			out = new FileOutputStream(f);
			out.write(SignUtil.covertP7SignedDataToPem(data).getBytes());
			out.write(data);
			return true;
		} catch (java.io.IOException e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5022] 해당 파일을 서명중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5022");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " file : ["+fileName+"], certDer length=["+certDer.length+ 
					"],privDer length=[" + privDer.length + "]", e);
			
			INICoreException ine = new SignPKCS7Exception(e);
			ine.setErrorCode("SE_1113");
			throw ine;	
		} finally {
			if (out != null)
				try {
					out.close();
				} catch (Exception e) {
				}
		}

	}

	/*-------------------------------------------------------------
	 * 파일을 읽어 서버 인증서로 enveloped 암호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_encrypt(String targetPath) throws INISAFESignException {
		// Reads the file and encrypts it for the server certificate; a read failure throws
		// INISAFESignException, while a failure during encryption returns null.
		byte[] target = null;
		
		try{
			target = FileHandler.readFile(targetPath);
		} catch(INICoreException e){
			if(messageBundle==null){
				LogMSG = "[Sign_5029] enveloped Encrypt 수행위해 파일을 읽는 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5029");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " filepath =["+targetPath+"]", e);	
			throw new INISAFESignException(LogMSG);
		}	
		
		return envelop_encrypt(target);
	}

	/*-------------------------------------------------------------
	 * 설정파일의 서버 인증서로 enveloped 암호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_encrypt(byte[] target) throws INISAFESignException {
		// The serverCert path must be set; its absence, like any encryption error, is caught below
		// and ends in null, not an exception.
		try {
			String certPath = null;
			
			certPath = properties.getProperty("inisafesign.pkcs7.serverCert");
			
			if(certPath == null || certPath.equals("")){
				if(messageBundle == null){
					LogMSG = "[Sign_5024] INISAFESign.properites 에서 'inisafesign.pkcs7.serverCert' 값이 정의 되어 있지 않습니다.";
				}else{
					LogMSG = INISAFESign.getBundleString("Sign_5024");
				}
				
				log("e", LogMSG);
				throw new INISAFESignException(LogMSG);
			}

			X509Certificate cert = x509CertificateInfo.loadCertificateFromFile(certPath);
			log("i"," cert info : " +  cert.getIssuerDN().toString());
			// The configured sessionKeyPadding and signatureHashAlg accompany every envelope call.
			return getPKCS7Manager().envelop_encrypt(target,cert,sessionKeyPadding, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " target length=["+target.length+"]", e);	
		}
		
		return null;
		
		
	}
	
	/*-------------------------------------------------------------
	 * 설정파일의 서버 인증서/개인키로 enveloped 복호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_decrypt(byte[] encdata) 
	{	
		try {
			// Needs serverCert, serverPrivateKey and serverPrivateKeyPassword; any of them missing
			// or empty, or any decryption error, yields null.
			String certPath = properties.getProperty("inisafesign.pkcs7.serverCert");
			
			if(certPath == null || certPath.equals("")) {
				if(messageBundle==null){
					LogMSG="[Sign_5024] INISAFESign.properites 에서 'inisafesign.pkcs7.serverCert' 값이 정의 되어 있지 않습니다.";
				}else{
					LogMSG = INISAFESign.getBundleString("Sign_5024");
				}
				
				log("e", LogMSG);
				throw new INISAFESignException(LogMSG);
			}
			
			String privPath = properties.getProperty("inisafesign.pkcs7.serverPrivateKey");
			
			if(privPath == null || privPath.equals("")) {
				if(messageBundle==null){
					LogMSG="[Sign_5025] INISAFESign.properites 에서 'inisafesign.pkcs7.serverPrivateKey' 값이 정의 되어 있지 않습니다.";
				}else{
					LogMSG = INISAFESign.getBundleString("Sign_5025");
				}
				
				log("e", LogMSG);
				throw new INISAFESignException(LogMSG);
			}
			
			String privPw = properties.getProperty("inisafesign.pkcs7.serverPrivateKeyPassword");
			
			if(privPw == null || privPw.equals("")) {
				if(messageBundle==null){
					LogMSG = "[Sign_5026] INISAFESign.properites 에서 'inisafesign.pkcs7.serverPrivateKeyPassword' 값이 정의 되어 있지 않습니다.";
				}else{
					LogMSG =INISAFESign.getBundleString("Sign_5026");
				}
				
				log("e",LogMSG);
				throw new INISAFESignException(LogMSG);
			}
			
			String privatekeypasswordEnc = properties.getProperty("inisafesign.pkcs7.serverPrivateKeyPasswordEnc", "false");
			
			// Follows the same encrypted-password rule as sign(byte[],String,boolean).
			if(privatekeypasswordEnc.equalsIgnoreCase("true")){
				Encrypt_pw encryptPw = new Encrypt_pw();
				byte[] keyPwByte = encryptPw.decrypt(privPw.getBytes());
				privPw = new String(keyPwByte);
			}

			// encdata is reused to carry the plaintext, so on success the return value is the
			// decrypted content.
			encdata = getPKCS7Manager().envelop_decrypt(encdata,certPath,privPath,privPw, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5028] enveloped Decrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5028");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e",LogMSG, e);	
			return null;
		}
		
		return encdata;
			
	}	
	
	/**
	 * 마지막 enveloped 처리에 사용된 IV 값을 반환한다.
	 */
	public byte[] getIVdata(){
		// Reads the field directly rather than through getPKCS7Manager, so an earlier enveloped
		// call must have created the manager.
		return pkcs7Manager.get_envelopedDataIVdata();
	}
	
	/**
	 * 마지막 enveloped 처리에 사용된 세션키를 반환한다.
	 */
	public SecretKey getSKdata(){
		// Same precondition as getIVdata.
		return pkcs7Manager.get_envelopedDataSKdata() ;
	}
	
	/*-------------------------------------------------------------
	 * 파일을 읽어들여 Byte형태로 변환 시키고 해당값을 
	 * envelop_encrypt를 통해서 암호화 시키는 부분
	 *-------------------------------------------------------------*/
	public byte[] envelop_encrypt(String targetPath, String cert) throws INISAFESignException
	{
		// cert is a certificate file path; unlike envelop_encrypt(String), a target read failure
		// is logged without throwing and the call goes on to envelop_encrypt(byte[], String).
		byte[] target = null;
		
		try{
			target = FileHandler.readFile(targetPath);
		} catch(INICoreException e){
			if(messageBundle == null){
				LogMSG = "[Sign_5029] enveloped Encrypt 수행위해 파일을 읽는 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5029");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " filepath=["+targetPath+"]", e);	
		}	
			
		return envelop_encrypt(target,cert);
	}
	
	public byte[] envelop_encrypt(String targetPath, byte[] cert) throws INISAFESignException
	{
		// Same as above, with the certificate given as bytes.
		byte[] target = null;
		
		try{
			target = FileHandler.readFile(targetPath);
		} catch(INICoreException e){
			if(messageBundle == null){
				LogMSG = "[Sign_5029] enveloped Encrypt 수행위해 파일을 읽는 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5029");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " filepath=["+targetPath+"]", e);	
		}	
			
		return envelop_encrypt(target,cert);
	}
	
	/*-------------------------------------------------------------
	 * 인증서 파일 경로의 인증서로 enveloped 암호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_encrypt(byte[] target, String cert) throws INISAFESignException {
		log("i"," target msg : " + Hex.dumpHex(target));
		
		try {
			// cert is a file path that is read whole and parsed; errors return null.
			X509Certificate certificate = x509CertificateInfo.loadCertificate(FileHandler.readFile(cert));
			
			log("i"," cert info : " +  certificate.getSubjectDN().toString());
			
			return getPKCS7Manager().envelop_encrypt(target,certificate
					,sessionKeyPadding, signatureHashAlg);
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " data length=["+target.length+"]", e);	
		}
		
		return null;
	}
	
	public byte[] envelop_encrypt(byte[] target, byte[] cert) throws INISAFESignException {
		log("i"," target msg : " + Hex.dumpHex(target));
		
		try {
			
			// cert holds the certificate bytes directly.
			X509Certificate certificate = x509CertificateInfo.loadCertificate(cert);
			
			return getPKCS7Manager().envelop_encrypt(target,certificate,sessionKeyPadding, signatureHashAlg);
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " data length=["+target.length+"]", e);	
		}
		
		return null;
	}
	
	/*-------------------------------------------------------------
	 * 인증서 경로를 입력받아 암호화하고, cntType 이 false 면 ContentType 을 제거한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_encrypt(String cert, byte[] target, boolean cntType) throws INISAFESignException 
	{	

		log("i"," target msg : " + Hex.dumpHex(target));
		
		try {
			// Delegates to envelop_encrypt(byte[], String) with cert as a certificate path; note
			// that this overload takes the certificate first and the target second.
			byte[] ret = envelop_encrypt(target, cert);
			
			// cntType false strips the ContentType from the result; envelop_decrypt with ctFlag
			// false adds it back before decrypting.
			if(cntType == false){
				log("d", "ContentType이 없는 EnvelopedData를 생성합니다.  ");
				ret = envelop_removeContentType(ret);				
			
			}
			return ret;	
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " data length=["+target.length+"],certpath=["+cert+"]", e);
		}
		return null;
	}
	
	public byte[] envelop_encrypt(byte[] target, byte[] cert, boolean cntType) throws INISAFESignException 
	{	

		try {
			
			// Byte-certificate form of the same pattern.
			byte[] ret =envelop_encrypt(target, cert);
			
			if(cntType == false){
				log("d", "ContentType이 없는 EnvelopedData를 생성합니다.  ");
				ret = envelop_removeContentType(ret);				
			
			}
			return ret;	
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " data length=["+cert.length+"],certpath=["+target+"]", e);	
		}
		return null;
	}
	
	/**
	 * <pre>
	 * 지정한 세션키(EK)와 IV로 enveloped 암호화한다.
	 * </pre>
	 */
	public byte[] envelop_encrypt(byte[] target, byte[] cert, byte[] EK, byte[] IV) throws INISAFESignException {
		try {
			
			// The callee takes IV before EK, so the two are passed in the reverse of this method's
			// parameter order.
			return envelop_encrypt(target, x509CertificateInfo.loadCertificate(cert), IV, EK);
		} catch(Exception e){
			if(messageBundle==null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " data length=["+target.length+"], iv=["+ Hex.dumpHex(IV)
								+ "], key=[****]", e);
		}
		
		return null;
	}
	/**
	 * <pre>
	 * 지정한 IV와 세션키(EK)로 enveloped 암호화한다.
	 * </pre>
	 */
	public byte[] envelop_encrypt(byte[] target, X509Certificate certificate, byte[] IV, byte[] EK) throws INISAFESignException 
	{	
		try {
			// The given IV and EK are passed together with the configured padding and hash
			// algorithm.
			return getPKCS7Manager().envelop_encrypt(target,certificate,IV,EK,sessionKeyPadding, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5027] enveloped Encrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5027");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " data length=["+target.length+"], data=["+ Hex.dumpHex(target)+"],cert=[" + certificate + "], iv=["+ Hex.dumpHex(IV)
								+ "], key=[****]", e);
		}
		return null;
	}

	/*-------------------------------------------------------------
	 * 인증서/개인키 경로로 enveloped 복호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_decrypt(byte[] encdata, String certPath, String privatePath, String pwd) {
		try {
			// Certificate and key by path with a password; failure logs and returns null, and
			// success logs a hex dump of the plaintext at debug level.
			encdata = getPKCS7Manager().envelop_decrypt(encdata,certPath,privatePath,pwd, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle==null){
				LogMSG = "[Sign_5028] enveloped Decrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5028");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " encdata length=["+encdata.length+"], certificatePath=["+certPath+"], privateKeyPath=["+privatePath+"]", e);	
			return null;
		}
		
		log("d", "Envelop decypt result : " + Hex.dumpHex(encdata));
		
		return encdata;
			
	}	
	
	public byte[] envelop_decrypt(byte[] encdata, byte[] certDer, byte[] privDer) {
		try {
			
			X509Certificate certificate = x509CertificateInfo.loadCertificate(certDer);
			// The key bytes must be an unencrypted PKCS#1 RSA private key, parsed by the JCA
			// provider named in the call.
			PrivateKey privateKey = KeyFactory.getInstance("RSA","Lordara").generatePrivate(new PKCS1EncodedPrivateKeySpec(privDer));
			
			encdata = getPKCS7Manager().envelop_decrypt(encdata, certificate, privateKey, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle==null){
				LogMSG = "[Sign_5028] enveloped Decrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5028");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " encdata length=["+encdata.length+"]", e);	
			return null;
		}
		
		log("d", "Envelop decypt result : " + Hex.dumpHex(encdata));
		
		return encdata;
			
	}	
	
	/*-------------------------------------------------------------
	 * ctFlag 가 false 면 ContentType 을 추가한 후 복호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_decrypt(String cert, String privatekey, String pwd, byte[] EnvelopedObject, boolean ctFlag)
	{
		try {
			// ctFlag false means the input lacks the ContentType, so it is added first; this
			// mirrors cntType false in envelop_encrypt.
			if(!ctFlag){
				EnvelopedObject = envelop_addContentType(EnvelopedObject);
			}
			
			EnvelopedObject = getPKCS7Manager().envelop_decrypt(EnvelopedObject, cert, privatekey, pwd, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle==null){
				LogMSG = "[Sign_5028] enveloped Decrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5028");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e",LogMSG + " encdata length=["+EnvelopedObject.length+"], certificatePath=["+cert+"]," +
					" privateKeyPath=["+privatekey+"], privateKeyPwd=[****]", e);	
			return null;
		}
		
		log("d","Envelop decypt result : " + Hex.dumpHex(EnvelopedObject));
		
		return EnvelopedObject;	
	}
	
	public byte[] envelop_decrypt(byte[] cert, byte[] privatekey, byte[] EnvelopedObject, boolean ctFlag)
	{
		try {
			if(!ctFlag){
				EnvelopedObject = envelop_addContentType(EnvelopedObject);
			}
			X509Certificate certificate = x509CertificateInfo.loadCertificate(cert);
			// Same PKCS#1 key parsing as envelop_decrypt(byte[], byte[], byte[]).
			PrivateKey privateKey = KeyFactory.getInstance("RSA","Lordara").generatePrivate(new PKCS1EncodedPrivateKeySpec(privatekey));
			
			EnvelopedObject = getPKCS7Manager().envelop_decrypt(EnvelopedObject, certificate, privateKey, signatureHashAlg);
			
		} catch(Exception e){
			if(messageBundle==null){
				LogMSG = "[Sign_5028] enveloped Decrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5028");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e",LogMSG + " encdata length=["+EnvelopedObject.length+"]", e);	
			return null;
		}
		
		log("d","Envelop decypt result : " + Hex.dumpHex(EnvelopedObject));
		
		return EnvelopedObject;	
	}
	
	/*-------------------------------------------------------------
	 * isHSM 이 true 면 loadPrivateKey, 아니면 loadUserPrivateKey 로 개인키를 읽어 복호화한다.
	 *-------------------------------------------------------------*/
	public byte[] envelop_decrypt(byte[] EnvelopedObject, String certPath, String privatekey, String pwd, boolean isHSM)
	{	
		try {
			PrivateKey prikey = null;
			byte[] der = readFile(privatekey);
				
			// isHSM chooses the key loader: loadPrivateKey on the bytes read above, or
			// loadUserPrivateKey, which reads the file again by path and returns null on failure.
			if(isHSM){
				prikey = INIHandlerKeyPair.loadPrivateKey(der, pwd);
			}else{
				prikey = loadUserPrivateKey(privatekey, pwd);
			}
			
			X509Certificate cert = x509CertificateInfo.loadCertificateFromFile(certPath);
			
			EnvelopedObject = getPKCS7Manager().envelop_decrypt(EnvelopedObject, cert, prikey, signatureHashAlg);
			
			
		} catch(Exception e){
			if(messageBundle == null){
				LogMSG = "[Sign_5028] enveloped Decrypt 수행 중에 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5028");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " encdata length=["+EnvelopedObject.length+"], certificatePath=["+certPath+"]," +
									" privateKeyPath=["+privatekey+"]", e);	
			return null;
		}
		
		log("d", "Envelop decypt result : " + Hex.dumpHex(EnvelopedObject));
		
		return EnvelopedObject;	
	}
	
	/**
	 * <pre>
	 * 대칭키 데이터 암호화 (기본 알고리즘/모드 사용)
	 * </pre>
	 * 
	 * @param SK 데이터암호화에 사용될 세션키
	 * @param iv 세션키 암호화시 사용될 구간변수 값
	 * @param data 암호화 할 데이터
	 * @return 암호화된 데이터 (real encypted data(ciphertext)값)
	 */
	public byte[] encrypt(SecretKey SK, byte[] iv, byte[] data) {
		
		log("i"," Secretkey=[****], iv=["+ Hex.dumpHex(iv)
						+ "], msg=[" + Hex.dumpHex(data) + "]");
		try {
			// Uses symmetricCipherTransform (SEED/CBC/PKCS5Padding by default); failures are
			// logged and give null.
			return encrypt(SK, iv, data, symmetricCipherTransform);
		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5031] 암호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5031");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " Secretkey=[****], iv=[" + Hex.dumpHex(iv) + "]", e);
		}
		
		return null;
	}
	
	/**
	 * <pre> 대칭키 데이터 암호화 </pre>
	 * @param SK 데이터암호화에 사용될 세션키
	 * @param iv 세션키 암호화시 사용될 구간변수 값
	 * @param data 암호화 할 데이터
	 * @param SymmetricAlgorithm 대칭키 알고리즘과 모드 (ex : "AES/CBC/NoPadding" ,"SEED/CBC/PKCS5Padding"등)
	 * @return 암호화된 데이터 (real encypted data(ciphertext)값)
	 */
	public byte[] encrypt(SecretKey SK, byte[] iv, byte[] data, String SymmetricAlgorithm){
		
		log("i"," Secretkey=[****], iv=["+ Hex.dumpHex(iv)
						+ "],alg=["+SymmetricAlgorithm+"] msg=[" + Hex.dumpHex(data) + "]");
		
		try {
			// INICipher does the work; the transform string picks algorithm, mode and padding, and
			// a NoPadding transform such as "AES/CBC/NoPadding" needs data that is already a
			// multiple of the block size.
			return cipher.Symmetric_encrypt(SK, iv, SymmetricAlgorithm, data);
		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5031] 암호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5031");
			}

			LogUtil.writeStackTrace(logger, e);
			log("e",LogMSG + " Secretkey=[****], iv=[" + Hex.dumpHex(iv) + "],alg=["
									+ SymmetricAlgorithm + "]", e);
		}
		
		return null;
		
	}

	/**
	 * <pre> 암호화 </pre>
	 * @param key 암호화 키
	 * @param iv 초기값
	 * @param msg 메세지
	 * @return 암호화 값
	 */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] msg){
		
		log("i"," key=[****], iv=["
						+ Hex.dumpHex(iv) + "], msg=[" + Hex.dumpHex(msg) + "]");

		try {
			// Passes symmetricAlgorithm (SEED) as the transform, with no mode or padding named.
			return encrypt(key, iv, msg, symmetricAlgorithm);
		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5031] 암호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5031");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " key=[****], iv=["+Hex.dumpHex(iv)+"]", e);
		}
		
		return null;		
	}
	
	/**
	 * <pre> 대칭키 암호화</pre>
	 * @param key 암호화 키
	 * @param iv 초기값
	 * @param msg 메세지
	 * @param SymmetricAlgorithm 암호화 알고리즘
	 * @return 암호화 값
	 */
	public byte[] encrypt(byte[] key, byte[] iv, byte[] msg, String SymmetricAlgorithm) {
		log("i",        " key=[****], iv=["
							+ Hex.dumpHex(iv) + "],alg=["
							+ SymmetricAlgorithm + "] msg=[" + Hex.dumpHex(msg) + "]");

		try {
			// The key algorithm sent with the raw key is always the static symmetricAlgorithm,
			// whatever transform SymmetricAlgorithm names.
			return cipher.Symmetric_encrypt(key, iv, SymmetricAlgorithm, INISAFESign.symmetricAlgorithm, msg);
		} catch (Exception e) {
			if(messageBundle == null){
				LogMSG = "[Sign_5031] 암호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5031");
			}

			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " key=[****], iv=["+Hex.dumpHex(iv)+"],alg=[" + SymmetricAlgorithm + "]",e);
		}
		
		return null;
	}

	/**
	 * <pre> 대칭키 데이터 복호화 </pre>
	 * @param SK 데이터암호화에 사용될 세션키
	 * @param iv 세션키 암호화시 사용될 구간변수 값
	 * @param msg 복호화 할 데이터
	 * @return 복호화된 데이터
	 */
	public byte[] decrypt(SecretKey SK, byte[] iv, byte[] msg){
		try {
			// Default transform, as in encrypt(SecretKey, byte[], byte[]).
			return decrypt(SK, iv, msg, symmetricCipherTransform);
		} catch (Exception e) {
			if(messageBundle==null){
				LogMSG ="[Sign_5032] 복호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5032");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " Secretkey=[****], iv=["+Hex.dumpHex(iv)+"], msg=["+Hex.dumpHex(msg)+"]", e);
		}
		
		return null;	
	}
	
	/**
	 * <pre> 대칭키 데이터 복호화 </pre>
	 * @param SK 데이터암호화에 사용될 세션키
	 * @param iv 세션키 암호화시 사용될 구간변수 값
	 * @param msg 복호화 할 데이터
	 * @param SymmetricAlgorithm 대칭키 알고리즘과 모드 (ex : "AES/CBC/NoPadding" ,"SEED/CBC/PKCS5Padding"등)
	 * @return 복호화된 데이터
	 */
	public byte[] decrypt(SecretKey SK, byte[] iv, byte[] msg, String SymmetricAlgorithm) {
		try {
			return cipher.Symmetric_decrypt(SK, iv, SymmetricAlgorithm, msg);
		} catch (Exception e) {
			if(messageBundle==null){
				LogMSG="[Sign_5032] 복호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5032");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " Secretkey=[****], iv=["+Hex.dumpHex(iv)+"],alg=["+SymmetricAlgorithm+
								"] msg=["+Hex.dumpHex(msg)+"]", e);
		}
		
		return null;
		
	}

	/**
	 * <pre> 암호화 해제 </pre>
	 * @param key 암호화 키
	 * @param iv 초기값
	 * @param msg 복호화
	 * @return 복호화 값
	 */
	public byte[] decrypt(byte[] key, byte[] iv, byte[] msg) {
		
		try {
			// Raw-key decryption uses symmetricAlgorithm as the transform, mirroring
			// encrypt(byte[],byte[],byte[]).
			return decrypt(key, iv, msg, symmetricAlgorithm);

		} catch (Exception e) {
			if(messageBundle==null){
				LogMSG = "[Sign_5032] 복호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5032");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " key=[****], iv=["+Hex.dumpHex(iv)+"], msg=["+Hex.dumpHex(msg)+"]", e);
		}
		
		return null;
			
	}
	
	/**
	 * <pre> 대칭키 복호화	</pre>
	 * @param key 암호화 키
	 * @param iv 초기값
	 * @param msg 복호화
	 * @param SymmetricAlgorithm 암호화 알고리즘
	 * @return 복호화 값
	 */
	public byte[] decrypt(byte[] key, byte[] iv, byte[] msg, String SymmetricAlgorithm){
		
		try {
			// No separate key algorithm is passed here, unlike the raw-key encrypt.
			return cipher.Symmetric_decrypt(key, iv, SymmetricAlgorithm, msg);

		} catch (Exception e) {
			if(messageBundle==null){
				LogMSG = "[Sign_5032] 복호화 수행 중 오류가 발생했습니다.";
			}else{
				LogMSG = INISAFESign.getBundleString("Sign_5032");
			}
			
			LogUtil.writeStackTrace(logger, e);
			log("e", LogMSG + " key=[****],"+
						" iv=["+Hex.dumpHex(iv)+"],alg=["+SymmetricAlgorithm+"]"+
						" msg=["+Hex.dumpHex(msg)+"]", e);
		}
		
		return null;
		
	}
		
	/**
	 * 인증서로부터 simple publickey information을 생성하여 Base64 문자열로 반환한다.
	 * @param certByte Publickeyinfomation을 생성할 인증서
	 * @return publickey information(Base64), 실패 시 null
	 */
	public String getSimplePublicKeyInfo(X509Certificate certByte) {
		
		// Builds the bytes through x509CertificateInfo and Base64-encodes them; an encoding error
		// gives null.
		byte[] simpleByte = x509CertificateInfo.getSimplePublicKeyInfo(certByte);
		
		String ret =null;
		try {
			ret = new String(Base64Util.encode(simpleByte));
		} catch (IOException e) {
			LogUtil.writeStackTrace(logger, e);
			log("e", e.toString(), e);
		}
		
		return ret;
		
	}
	
	/**
	 * 서명데이터로부터 simple signature data를 생성하여 Base64 문자열로 반환한다.
	 * @return 전자서명에서 추출한 simple signature data
	 */
	public String getSimpleSignatureData(){
		
		// Reads pkcs7Manager directly, so signed data must have been set first.
		byte[] simpleByte = this.pkcs7Manager.getSimpleSignatureData();
		
		String ret =null;
		try {
			ret = new String(Base64Util.encode(simpleByte));
		} catch (IOException e) {
			LogUtil.writeStackTrace(logger, e);
			log("e", e.toString(), e);
		}
		
		return ret;
		
	}
	
	/**
	 * <pre> 서명 해쉬 알고리즘을 변경한다. </pre>
	 * @param signatureHashAlg 서명 해쉬 알고리즘
	 */
	public void setSignatureHashAlg(String signatureHashAlg){
		// Overrides the value init read; applies to every later sign, authSign and envelope call
		// on this instance.
		this.signatureHashAlg = signatureHashAlg;
	}
	
	/**
	 * <pre> 서명 알고리즘을 변경한다. </pre>
	 * @param signatureAlg 서명 알고리즘
	 */
	public void setSignatureAlg(String signatureAlg){
		// Overrides the value init read for later sign and authSign calls on this instance.
		this.signatureAlg = signatureAlg;
	}
	
	public void setPaddingMod(String mod){
		// Replaces sessionKeyPadding for later envelop_encrypt calls.
		sessionKeyPadding = mod;
	}
	
	/**
	 * <pre> Crypto운영모드를 변경한다. </pre>
	 * @param changeMode Crypto운영모드 설정
	 */
	public void setChangeCryptoMode(boolean changeMode){
		// Sets the core's mode for the whole process, not only for this instance.
		if(changeMode){
			INISAFECore.setChangeMode(true);
		}
		else{
			INISAFECore.setChangeMode(false);
		}
	}
	
	/**
	 * <pre> INISAFESign 안드로이드 기능을 활성/비활성화 한다. </pre>
	 * 
	 * @param isAndroid INISAFESign안드로이드 기능 설정값
	 */
	public void setAndroid(boolean isAndroid){
		// Static, so it affects all instances.
		INISAFESign.isAndroid = isAndroid;
	}
	
	/*
	 * Android system log 로 출력할지 설정한다.
	 */
	public void setAndroidLog(boolean isAndroidLog){
		// Static, so it affects all instances.
		INISAFESign.isAndroidLog = isAndroidLog;
	}	
	
	
	/**
	 * <pre>
	   VID 검증을 위한 인증서검증 함수
	   </pre>
	 * @param cert X509Certificate인증서
	 * @param vid CIV(VID)값
	 * @param rand CIV(VID)Rand값
	 */	
	public boolean CheckVID(X509Certificate cert, String vid,  byte[] rand)
	{
		boolean result = false;
		
        x509CertificateInfo xinfo = new x509CertificateInfo();
        try
        {
            // Any exception from checkVID, checked or not, is logged and reported as false, so
            // false covers both a mismatch and an error.
            result = xinfo.checkVID(cert, vid,  rand);
        }
        catch (INICoreException e)
        {
            log("e",e.toString(),e);
            result = false;
        }
        catch (Exception e)
        {
        	
            log("e",e.toString(),e);
            result = false;
        }
        return result;
	}
	
	
	/**
	 * <pre> 표준로그의 사용언어 타입을 지정한다.</pre>
	 * 
	 * @param langType
	 */
	public void setLogMsgLanguage(String langType){
		// Stored on this instance; init replaces it from LogMsgLanguage when it runs.
		this.LogMsgLang = langType;
	}
	
	/**
	 * <pre> 표준로그 사용언어의 인코딩 타입을 설정한다.</pre>
	 * 
	 * @param langEncodingType
	 */
	public void setLogMsgLanguageEncoding(String langEncodingType){
		// Static; getBundleString uses it for every instance.
		INISAFESign.LogMsgLanguageEncoding = langEncodingType;
	}
	
	/*--------------------------------------------------------------
	 * 인증 전자서명을 생성하는 메소드
	  -------------------------------------------------------------*/
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data) throws Exception
	{
		// Signs with the configured hash and signature algorithms.
		return getPKCS7Manager().authSign(certPath, privatePath, password, data, signatureHashAlg, signatureAlg);
			
	}
	
	/**
	 * <pre>
	 * 인증 전자서명 로직 수행(extension 값 추가)
	 * </pre>
	 * @param certPath String 인증서 경로
	 * @param privatePath String 개인키 경로
	 * @return 전자서명값
	 */
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, String extension) throws Exception
	{
		return getPKCS7Manager().authSign(certPath, privatePath, password, data, signatureHashAlg, signatureAlg, extension);
		
	}
	
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, boolean isBase64Encoded) throws Exception
	{
		// Base64 is applied after signing when asked.
		byte[] result = authSign(certPath, privatePath, password, data);
		
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}
	
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, String extension
			, boolean isBase64Encoded) throws Exception
	{
		byte[] result = authSign(certPath, privatePath, password, data, extension);
		
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}
	
	public byte[] authSign(byte[] certDer
			, byte[] privDer
			, String password
			, byte[] data
			, String extension
			, boolean isBase64Encoded) throws Exception
	{
		// DER certificate and key bytes, with the configured algorithms.
		byte[] result = getPKCS7Manager().authSign(certDer, privDer, password, data, signatureHashAlg, signatureAlg, extension);
		
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}
	
	public byte[] authSign(byte[] cert
			, byte[] priv
			, char[] password
			, byte[] data
			, String extension
			, boolean isBase64Encoded) throws Exception
	{
		// Fills in the configured hash and signature algorithms and delegates to the
		// eight-argument form.
		return authSign(cert, priv, password, data, signatureHashAlg, signatureAlg, extension, isBase64Encoded);
	}
	
	public byte[] authSign(byte[] cert
			, byte[] priv
			, char[] password
			, byte[] data
			, String hashAlg
			, String sigAlg
			, String extension
			, boolean isBase64Encoded) throws Exception
	{
		byte[] result = getPKCS7Manager().authSign(cert, priv, password, data, hashAlg, sigAlg, extension);
				
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}
	
	/**
	 * <pre>
	 * 지정한 해시/서명 알고리즘으로 인증 전자서명을 생성한다.
	 * </pre>
	 */
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, String hashAlg
			, String sigAlg) throws Exception
	{
		// Uses the given hash and signature algorithms instead of the configured ones.
		return getPKCS7Manager().authSign(certPath, privatePath, password, data, hashAlg, sigAlg);
			
	}
	
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, String hashAlg
			, String sigAlg
			, boolean isBase64Encoded) throws Exception
	{
		byte[] result = authSign(certPath, privatePath, password, data, hashAlg, sigAlg);
		
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}
	
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, String hashAlg
			, String sigAlg
			, String extension) throws Exception
	{
		return getPKCS7Manager().authSign(certPath, privatePath, password, data, hashAlg, sigAlg, extension);
	}
			
	public byte[] authSign(String certPath
			, String privatePath
			, String password
			, byte[] data
			, String hashAlg
			, String sigAlg
			, String extension
			, boolean isBase64Encoded) throws Exception
	{
		byte[] result = authSign(certPath, privatePath, password, data, hashAlg, sigAlg, extension);
		
		if (isBase64Encoded)
			result = Base64Util.encode(result);
		return result;
	}

	public byte[] authSign(String certPath
			, String privatePath
			, char[] password
			, byte[] data
			, String hashAlg
			, String sigAlg
			, String extension
			, boolean isBase64Encoded) throws Exception
	{
		X509Certificate cert = loadX509(certPath);
		
		// The certificate loaded from file is re-encoded to DER and the key file read raw, then
		// the byte-array form with a char[] password signs.
		return authSign(cert.getEncoded()
					, readFile(privatePath)
					, password
					, data
					, hashAlg
					, sigAlg
					, extension
					, isBase64Encoded);
	}

	/**
	 * Client cert 정보를 넘겨주는 형태의 추가함수 (for 사용자정의 + authSign).
	 */
	public byte[] authSign(X509Certificate cert, byte[] data, String extension, boolean isBase64Encoded,PKCS7SignAdapter adapter) throws Exception{		
		// No private key is passed; the adapter goes to the manager with the certificate.
		byte[] result = getPKCS7Manager().authSign(cert, data, signatureHashAlg, signatureAlg, extension, adapter);		
		if(isBase64Encoded){
			return Base64Util.encode(result);
		}
		return result;
	}
	
	/**
	 * pkcs7 문서 byte 추출
	 * @return fulldata
	 */
	public byte[] getPKCS7SignedData() {
		return getPKCS7Manager().getPKCS7SignedData();
	}
	
	public byte[] envelop_addContentType(byte[] encryptedObject) throws Exception {
		return getPKCS7Manager().envelop_addContentType(encryptedObject);
	}
	
	public byte[] envelop_removeContentType(byte[] value) throws Exception {
		return getPKCS7Manager().envelop_removeContentType(value);
	}
	
	/**
	 * 전자서명 옵션 설정
	 */
	public void setProperty(String key, String value) {
		// Passes a signing option to the manager; it does not touch the config properties.
		getPKCS7Manager().setProperty(key, value);
	}
	
	public byte[] getCipherAttribute(byte[] ciphedPrivatekeyR, String privKeyPw, int iteration) {
		// Forwards to the manager's doCipherAttribute with the password and iteration count.
		return getPKCS7Manager().doCipherAttribute(ciphedPrivatekeyR, privKeyPw, iteration);
	}
	
	public byte[] getCipherAttribute(byte[] ciphedPrivatekeyR, Date now, int iteration) {
		// Forwards to the manager's doCipherAttribute with the given Date in place of a password.
		return getPKCS7Manager().doCipherAttribute(ciphedPrivatekeyR, now, iteration);
	}
	
	public String getLordaraRandomOID() {
        // Returns a fixed OID string.
        return "1.3.6.1.4.1.7150.3.1";
    }
	public String getLordaraAdditionalInfoOID() {
		return "1.3.6.1.4.1.7150.3.2";
	}
	
	public byte[] sign_pk1(String alg, PrivateKey prikey, String digestAlg, byte[] data) throws Exception {
		INISignature signature = new INISignature();
		// Produces a raw signature without a PKCS#7 wrapper. INISignature's argument orders
		// differ: doSign takes key, algorithm, data, digest, while doVerify takes key, digest,
		// data, algorithm, signature.
		return signature.doSign(prikey, alg, data, digestAlg);
	}
	
	public boolean verify_pk1(String alg, PublicKey pubkey, String digestAlg, byte[] data, byte[] signedData) throws Exception {
		INISignature signature = new INISignature();
		return signature.doVerify(pubkey, digestAlg, data, alg, signedData);
	}

    /*
     * 설정된 서명 데이터(Base64)에서 인증서 목록을 추출한다.
     */
    public List parseCertificates() throws IOException, ASN1Exception {
        // Treats the signedData field as Base64 text, decodes it into a ContentInfo, takes the
        // SignedData content and copies its certificate vector into a new ArrayList.
        byte[] data = com.lordara.cryptox.util.Base64Util.decode(signedData);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        BERDecoder dec = new BERDecoder(bais);

        ContentInfo info = new ContentInfo();
        info.decode(dec);

        SignedData sdata = (SignedData) info.getContent();

        Vector vCert = sdata.getCertificatesAsVector();
        List certChain = new ArrayList(vCert);
        return certChain;
    } 
    
    /**
     * config 객체를 반환한다.
     * 
     * @return
     */
    public Properties getConfigure() {
    	// Returns the current properties without the reload check that getProperties performs.
    	return this.properties;
    }
    
	public void setDigestEncryptionAlgorithm(AlgorithmID digestEncryptionAlgorithm) {
		// Kept on this instance and forwarded to the manager, which getPKCS7Manager creates if
		// needed.
		this.digestEncryptionAlgorithm = digestEncryptionAlgorithm;
		getPKCS7Manager().setDigestEncryptionAlgorithm(this.digestEncryptionAlgorithm);
	}
	
}
