package com.lordara.xsafe.iniplugin;

import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.core.wrapper.asn1.AlgorithmID;
import com.lordara.pki.pkcs10.CertificationRequest;
import com.lordara.pki.util.Base64Util;
import com.lordara.pki.util.Hex;
import com.lordara.pkix.cmp.client.CMPException;
import com.lordara.pkix.cmp.client.PKICMP;
import com.lordara.pkix.cmp.client.PKICMPAdapter;
import com.lordara.pkix.cmp.client.PKICMP_SignGate;
import com.lordara.pkix.cmp.client.PKICMP_SignKorea;
import com.lordara.pkix.cmp.client.PKICMP_YesSign;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.provider.crypto.LordaraProvider;
import com.lordara.provider.crypto.rsa.RSAKeyPairGenerator;
import com.lordara.provider.crypto.rsa.RSAPrivateCrtKeyImpl;
import com.lordara.provider.crypto.rsa.RSAPublicKeyImpl;
import com.lordara.xsafe.INISAFEXSAFE;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.storage.CertStorageManager;
import com.lordara.xsafe.util.ContextManager;
import com.lordara.xsafe.util.StorageUtil;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Map;

/**
 * Public overloads convert and decrypt passwords, then funnel into the final methods near the end.
 * Decryption happens once, at the layer that receives cipherMode, and later calls pass 0. Issue
 * and update methods report failure through CMPResult rather than throwing, except for the
 * unsupported-CA branches.
 */
public class INIPluginCertHandler {
	
	/**
	 * The constants below index caName only. This list has its own order and is not addressed by
	 * them.
	 */
	public static final String[] caList = new String[] {"KISA", "yessign", "CrossCert", "KICA", "NCASign", "SignKorea", "TradeSign", "INIPASS"};
	public static final String[] osNameList = new String[]{"WINDOWS", "MAC", "LINUX", "UNIX"};
	public static final String windowBaseCertDir = "C:/Program Files/NPKI";
	public static final String macBaseCertDir = "/Library/Preferences/NPKI";
	public static final String linuxBaseCertDir = "/NPKI";
	public static final String certFileName = "signCert.der";
	public static final String certKeyFileName = "signPri.key";
	/**
	 * Indexed by the CA constants minus one, so order matters. YESSIGN 1 → yessignCA, CORSSCERT 2
	 * → crossCert, SIGNKOREA 3 → signKorea, INITECHCA 4 → LordaraCA, SIGNGATE 5 → signgateCA,
	 * INIPASS 6 → inipassCA. Reordering or inserting an entry shifts every CA's name.
	 */
	public static final String[] caName = new String[] {"yessignCA", "crossCert","signKorea", "LordaraCA", "signgateCA", "inipassCA"};
	public static final int YESSIGN = 1;
	public static final int CORSSCERT= 2;
	public static final int SIGNKOREA = 3;
	public static final int SIGNGATE = 5;
	public static final int INIPASS = 6;
	public static final int INITECHCA = 4;

	static {
		// Runs once when the class loads, before any static or instance method here can run.
		LordaraProvider.changeMode();
	}

	/**
	 * These are the key store alias and password that every issue path passes to requestIR and
	 * reads back through. The update paths do not use them.
	 */
	public String keyEntryAlias = "User";
	public String keyEntryPass = "user0909";

	/**
	 * 개인키 유효성을 검사해준다.
	 * @param bPrivateKey 개인키 바이트열
	 * @param password 개인키 패스워드
	 * @param isNFilterCipher 정보보호필터 사용 설정
	 * @return 유효여부 (유효: true, 유효하지 않음: false)
	 * @throws INIXSAFEException 개인키가 null 인 경우
	 */
	public static boolean verifyPrivateKeyBytes(byte[] bPrivateKey, char[] password, int isNFilterCipher) throws INIXSAFEException {
		
		// Decrypted copy of the password; it is wiped in finally on every exit.
		char[] passwd = null;

		if (bPrivateKey != null) {
			try {
				// Decryption sits inside the outer try. A filter failure therefore returns false
				// instead of throwing, and finally still wipes whatever was decrypted.
				passwd = KeyPadCipher.getDecryptedString(password, isNFilterCipher);
				try {
					// Two key formats are tried in turn. Either loader succeeding means the
					// password opened the key.
					INIHandlerKeyPair.loadPrivateKey(bPrivateKey, passwd);
					return true;
				} catch (Exception e1) {
					try {
						INIHandlerKeyPair.loadUserPrivateKey(bPrivateKey, passwd);
						return true;
					} catch (Exception e2) {
						// Only the first loader's error is logged. The second loader's exception
						// is dropped.
						IniSafeLog.error(e1.toString(), e1);
						return false;
					}
				}
			} catch (Exception e) {
				return false;
			} finally {
				if (passwd != null) {
					Arrays.fill(passwd, (char) 0);
				}
			}
		} else {
			IniSafeLog.error("개인키가 null 입니다.");
			// A null key is the one case that throws instead of returning false, with code "2006".
			// verifyPrivateKeyPassword passes through a null load result to this branch.
			throw new INIXSAFEException("개인키가 null 입니다.", "2006");
		}
	}

	/**
	 * 개인키 패스워드를 변경한다.
	 * @param privateKeyPath 개인키 저장 경로
	 * @param oldPasswd 기존 비밀번호
	 * @param newPassword 새로운 비밀번호
	 * @param isNFilterCipher 정보보호필터 사용 설정
	 * @return 변경 성공 여부
	 */
	public static boolean changePrivateKeyPassword(String privateKeyPath, char[] oldPasswd, char[] newPassword, int isNFilterCipher) {
		
		// Both decrypted copies are wiped in finally, whether the change succeeded or not.
		char[] userOldPassowrd = null;
		char[] userNewPassword = null;

		try {
			
			userOldPassowrd = KeyPadCipher.getDecryptedString(oldPasswd, isNFilterCipher);
			userNewPassword = KeyPadCipher.getDecryptedString(newPassword, isNFilterCipher);

			// Reads from the storage type configured at call time. The save below writes back to
			// the same type and path.
			byte[] privateKeyBytes = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), privateKeyPath);

			byte[] newPrivateKeyBytes = INIHandlerKeyPair.doPrivateKeyChangePassword(privateKeyBytes, userOldPassowrd, userNewPassword);

			// Saving is reached only after re-encryption succeeded, so a wrong old password leaves
			// the stored key untouched and returns false.
			CertStorageManager.savePrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), privateKeyPath, newPrivateKeyBytes);
			
			return true;
		} catch (Exception e) {
			IniSafeLog.error(e.toString(), e);
			return false;
		} finally {
			if (userOldPassowrd != null) {
				Arrays.fill(userOldPassowrd, (char) 0);
			}

			if (userNewPassword != null) {
				Arrays.fill(userNewPassword, (char) 0);
			}
		}
	}	

	/**
	 * 개인 키 패스워드를 확인한다.
	 * 
	 * @param privateKeyPath 개인키 저장 경로
	 * @param keyValue       개인키 패스워드
	 * @return 확인 결과
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 checkPrivateKeyPassword(String priPath, char[] password)를 제공한다.
	 */
	@Deprecated
	public boolean checkPrivateKeyPassword(String privateKeyPath, String keyValue) {
		try {
			// An INIXSAFEException, such as a null key, becomes false here. The three-argument
			// String overload lets it propagate instead.
			return verifyPrivateKeyPassword(privateKeyPath, keyValue.toCharArray(), false);
		} catch (INIXSAFEException e) {
			return false;
		}
	}

	/**
	 * 개인 키 패스워드를 확인한다.
	 * 
	 * @param privateKeyPath 개인키 저장 경로
	 * @param password       개인키 패스워드
	 * @return 확인 결과
	 */
	public boolean checkPrivateKeyPassword(String privateKeyPath, char[] password) {
		try {
			return verifyPrivateKeyPassword(privateKeyPath, password, false);
		} catch (INIXSAFEException e) { // NOPMD - nothing to do
			return false;
		}
	}
	
	/**
	 * 개인 키 패스워드를 확인한다.
	 * 
	 * @param privateKeyPath  개인키 저장 경로
	 * @param keyValue        개인키 패스워드
	 * @param isNFilterCipher 닉스필터 사용여부
	 * @return 확인 결과
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 checkPrivateKeyPassword(String priPath, char[] password)를 제공한다.
	 */	
	@Deprecated
	public boolean checkPrivateKeyPassword(String privateKeyPath, String keyValue, boolean isNFilterCipher) throws INIXSAFEException {
		// Unlike the two-argument overloads, this one lets INIXSAFEException reach the caller.
		return verifyPrivateKeyPassword(privateKeyPath, keyValue.toCharArray(), isNFilterCipher);
	}

	/**
	 * 개인키 패스워드를 변경한다.
	 * @param privateKeyPath 개인키 경로
	 * @param oldPassword 변경할 개인키 패스워드
	 * @param newPassword 새로 지정할 개인키 패스워드
	 * @return 변경 성공 여부
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 changePassword(String priPath, char[] oldPassword, char[] newPassword)를 제공한다.
	 */
	@Deprecated
	public boolean changePassword(String privateKeyPath, String oldPassword, String newPassword) {
		return changePrivateKeyPassword(privateKeyPath, oldPassword.toCharArray(), newPassword.toCharArray(), 0);
	}
	
	/**
	 * 개인키 패스워드를 변경(신규 패스워드로 갱신)한다.
	 * @param privateKeyPath 개인키 저장 경로
	 * @param oldPassword 기존 비밀번호
	 * @param newPassword 새로운 비밀번호
	 */
	public boolean changePassword(String privateKeyPath, char[] oldPassword, char[] newPassword) {
		return changePrivateKeyPassword(privateKeyPath, oldPassword, newPassword, 0);
	}	

	/**
	 * 개인키 패스워드를 변경한다.
	 * @param privateKeyPath 개인키 경로
	 * @param oldPassword 변경할 개인키 패스워드
	 * @param newPassword 새로 지정할 개인키 패스워드
	 * @param isNFilterCipher 닉스필터 사용여부
	 * @return 변경 성공 여부
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 changePassword(String priPath, char[] oldPassword, char[] newPassword)를 제공한다.
	 */	
	@Deprecated
	public boolean changePassword(String privateKeyPath, String oldPassword, String newPassword, boolean isNFilterCipher) throws INIXSAFEException {
		return changePrivateKeyPassword(privateKeyPath, oldPassword.toCharArray(), newPassword.toCharArray(), isNFilterCipher ? 1 : 0);
	}

	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, int cipherMode)를 제공한다.
	 */	
	@Deprecated
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, int cipherMode) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, cipherMode);
	}
	
	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인 키 패스워드
	 * @param selectedCA   CA 선택값
	 * @param cipherMode    정보보호필터 암·복호화 모드 (0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return CMPResult
	 */
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, int cipherMode) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, null, cipherMode);
	}
	
	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, 0);
	}
	
	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인 키 패스워드
	 * @param selectedCA   CA 선택값
	 * @return CMPResult
	 */
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, null, 0);
	}

	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, boolean isNFilterCipher) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, isNFilterCipher ? 1 : 0);
	}

	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, String storagePath)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, String storagePath) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, 0);
	}
	
	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인키 패스워드
	 * @param selectedCA   CA선택값
	 * @param storagePath  저장 경로 (사용하지 않음)
	 * @return CMPResult
	 */
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, String storagePath) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, null, 0);
	}

	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, String storagePath, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, String storagePath, boolean isNFilterCipher) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, isNFilterCipher ? 1 : 0);
	}

	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, String storagePath, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, String storagePath, int cipherMode) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, cipherMode);
	}
	
	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인키 패스워드
	 * @param selectedCA   CA선택값
	 * @param storagePath  저장 경로 (사용하지 않음)
	 * @param cipherMode    정보보호필터 사용모드 설정(0:미사용, 1:닉스필터 사용, 2:OS필터 사용)
	 * @return CMPResult
	 */
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, String storagePath, int cipherMode) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, null, cipherMode);
	}

	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인키 패스워드
	 * @param selectedCA   CA선택값
	 * @param storagePath  저장 경로 (사용하지 않음)
	 * @param adapter      PKICMPAdapter
	 * @return CMPResult
	 */
	public CMPResult IssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, String storagePath, PKICMPAdapter adapter) throws Exception {
		return issueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, adapter, 0);
	}
	
	/**
	 * YesSign 인증서를 발급한다.
	 * 
	 * @param cmpIp CMP 접속 IP
	 * @param cmpPort CMP 접속 Port
	 * @param refNum 참조번호
	 * @param authCode 인가코드
	 * @param userPassword 개인 키 패스워드
	 * @param selectedCA Ca선택
	 * @return CMPResult 객체
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate_YesSign(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA) {

		return issueYesSignCertificate(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null);
	}

	/**
	 * YesSign 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate_YesSign( String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, boolean isNFilterCipher) throws INIXSAFEException {
		return issueCertificateWithCipher(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, isNFilterCipher ? 1 : 0);
	}
	
	/**
	 * SignKorea 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate_SignKorea(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate_SignKorea(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA) {
		return IssueCertificate_SignKorea(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA);
	}

	/**
	 * SignKorea 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인키 패스워드
	 * @param selectedCA   Ca선택
	 * @return CMPResult 객체
	 */
	public CMPResult IssueCertificate_SignKorea(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA) {
		IniSafeLog.debug("<-- [IssueCertificate_SignKorea()]");
		CMPResult result = new CMPResult();
		try {
			String curl = "cmp://" + cmpIp + ":" + cmpPort;
			URI uri = new URI(curl);

			PKICMP_SignKorea cmp = new PKICMP_SignKorea(1, uri);

			// selectedCA is 1-based and is not checked against this CA. Whatever
			// caName[selectedCA-1] names is sent, for example SIGNKOREA 3 → "signKorea".
			cmp.requestGetCACert(caName[selectedCA-1], refNum, authCode);

			cmp.requestIR(keyEntryAlias, keyEntryPass, "1234561234567", caName[selectedCA-1], refNum, authCode, 1);
			
			byte[] cert = cmp.getUserCert(keyEntryAlias);
			result.setUserCert(cert);
			IniSafeLog.debug("- userCert: " + Hex.dumpHex(cert));

			byte[] encryptedKey = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
			IniSafeLog.debug("- encryptedKey: " + Hex.dumpHex(encryptedKey));
			result.setEncPrivateKey(encryptedKey);
			
			IniSafeLog.debug("인증서 발급에 성공하였습니다.");
			result.setSuccess(true);
			IniSafeLog.debug("--> IssueCertificate_SignKorea");
		} catch (CMPException e) {
			result.setSuccess(false);
			result.setErrorMsg(e.getGuideMessage());
			result.setErrorCode(e.getErrorCode());
			result.setClassCode(e.getClassCode());
			result.setMethodCode(e.getMethodCode());
			result.setEx(e);
			e.printStackTrace();
		}
		catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * SignGate 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate_SignGate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, boolean reIssuance)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate_SignGate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, boolean reIssuance) {
		return IssueCertificate_SignGate(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, reIssuance);
	}

	/**
	 * SignGate 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인키 패스워드
	 * @param selectedCA   CA선택
	 * @param reIssuance   재발급여부
	 * @return CMPResult 객체
	 */
	public CMPResult IssueCertificate_SignGate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, boolean reIssuance) {
		IniSafeLog.debug("<-- [IssueCertificate_SignGate()]");
		CMPResult result = new CMPResult();
		try {
			String curl = "cmp://" + cmpIp + ":" + cmpPort;
			URI uri = new URI(curl);

			PKICMP_SignGate cmp = new PKICMP_SignGate(1, uri);

			cmp.requestGetCACert(caName[selectedCA-1], refNum, authCode);

			// Reissue sends KRR; first issuance sends IR. reIssueCertificateForCa passes true,
			// while issueCertificateForCa passes false.
			if (reIssuance) {
				cmp.requestKRR(keyEntryAlias, keyEntryPass, "1234561234567", caName[selectedCA-1], refNum, authCode, 2);
			} else {
				cmp.requestIR(keyEntryAlias, keyEntryPass, "1234561234567", caName[selectedCA-1], refNum, authCode, 2);
			}
			
			byte[] cert = cmp.getUserCert(keyEntryAlias);
			result.setUserCert(cert);
			IniSafeLog.debug("- userCert: " + Hex.dumpHex(cert));

			// Only SignGate returns a second, KM certificate and key. Both keys are encrypted with
			// the same userPassword.
			byte[] cert2 = cmp.getUserEncCert(keyEntryAlias);
			result.setUserKmCert(cert2);
			IniSafeLog.debug("- userEncCert: " + Hex.dumpHex(cert2));

			byte[] encryptedKey = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
			IniSafeLog.debug("- encryptedKey: " + Hex.dumpHex(encryptedKey));
			result.setEncPrivateKey(encryptedKey);
			
			encryptedKey = cmp.getEncUserEncPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
			IniSafeLog.debug("- encryptedEncKey: " + Hex.dumpHex(encryptedKey));
			result.setKmEncPrivateKey(encryptedKey);
			

			IniSafeLog.debug("인증서 발급에 성공하였습니다.");

			result.setSuccess(true);
			IniSafeLog.debug("--> IssueCertificate_SignGate");

		} catch (CMPException e) {
			result.setSuccess(false);
			result.setErrorMsg(e.getGuideMessage());
			result.setErrorCode(e.getErrorCode());
			result.setClassCode(e.getClassCode());
			result.setMethodCode(e.getMethodCode());
			result.setEx(e);
			e.printStackTrace();

		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, String caName, int keyBit)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, String caName, int keyBit) {
		return IssueCertificate_Lordara(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), caName, keyBit);
	}
	
	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp           CMP 접속 IP
	 * @param cmpPort         CMP 접속 Port
	 * @param refNum          참조번호
	 * @param authCode        인가코드
	 * @param userPassword    개인키 패스워드
	 * @param caName          CA명
	 * @param keyBit          발급받을 개인키 크기
	 * @param isNFilterCipher 닉스필터 사용설정
	 * @return CMPResult 객체
	 */
	public CMPResult IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, String caName, int keyBit, boolean isNFilterCipher) throws INIXSAFEException {
		// The boolean maps to mode 1 or 0 only; mode 2 needs the int overload.
		return IssueCertificate_Lordara(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), caName, keyBit, isNFilterCipher ? 1 : 0);
	}

	/**
	 * 인증서를 발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, String caName, int keyBit, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, String caName, int keyBit, int cipherMode) throws INIXSAFEException {
		return IssueCertificate_Lordara(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), caName, keyBit, cipherMode);
	}

	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp           CMP 접속 IP
	 * @param cmpPort         CMP 접속 Port
	 * @param refNum          참조번호
	 * @param authCode        인가코드
	 * @param userPassword    개인키 패스워드
	 * @param caName          CA명
	 * @param keyBit          발급받을 개인키 크기
	 * @param cipherMode      정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return CMPResult 객체
	 */
	public CMPResult IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, String caName, int keyBit, int cipherMode) throws INIXSAFEException {
		char[] passwd = null;
		try {
			passwd = KeyPadCipher.getDecryptedString(userPassword, cipherMode);
			// This must stay the seven-argument overload, which takes an already plain password.
			// Calling the cipherMode overload again would recurse into this method. The decrypted
			// copy is wiped in finally only after the issue call has returned.
			return IssueCertificate_Lordara(cmpIp, cmpPort, refNum, authCode, passwd, caName, keyBit);
		} finally {
			if (passwd != null) {
				Arrays.fill(passwd, (char) 0);
			}
		}
	}

	/**
	 * 인증서를 발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인키 패스워드
	 * @param caName       CA명
	 * @param keyBit       발급받을 개인키 크기
	 * @return CMPResult 객체
	 */
	public CMPResult IssueCertificate_Lordara(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, String caName, int keyBit) {
		CMPResult result = new CMPResult();
		try {
			String curl = "http://" + cmpIp + ":" + cmpPort + "/" + caName;
			URI uri = new URI(curl);

			PKICMP cmp = new PKICMP(2, uri);

			cmp.requestIR(keyEntryAlias, keyEntryPass, "LORDARA_CA", refNum, authCode, keyBit);
			byte[] cert = cmp.getUserCert(keyEntryAlias);
			result.setUserCert(cert);
			IniSafeLog.debug("userCert: " + Arrays.toString(cert));

			byte[] encryptedKey = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
			result.setEncPrivateKey(encryptedKey);
			IniSafeLog.debug("인증서 발급에 성공하였습니다.");
			result.setSuccess(true);

		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 인증서를 재발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA) throws Exception {
		return reIssueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, 0);
	}
	
	/**
	 * 인증서를 재발급한다.
	 * 
	 * @param cmpIp        CMP 접속 IP
	 * @param cmpPort      CMP 접속 Port
	 * @param refNum       참조번호
	 * @param authCode     인가코드
	 * @param userPassword 개인 키 패스워드
	 * @param selectedCA   CA선택
	 * @return CMPResult 객체
	 */
	public CMPResult ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA) throws Exception {
		return reIssueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, null, 0);
	}

	/**
	 * 인증서를 재발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, boolean isNFilterCipher) throws Exception {
		return reIssueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, isNFilterCipher ? 1 : 0);
	}
	
	/**
	 * 인증서를 재발급한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, String userPassword, int selectedCA, int cipherMode) throws Exception {
		return reIssueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword.toCharArray(), selectedCA, null, cipherMode);
	}
	
	/**
	 * 인증서를 재발급한다.
	 * 
	 * @param cmpIp          CMP 접속 IP
	 * @param cmpPort        CMP 접속 Port
	 * @param refNum         참조번호
	 * @param authCode       인가코드
	 * @param userPassword   개인 키 패스워드
	 * @param selectedCA     CA선택
	 * @param cipherMode      정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return CMPResult 객체
	 */
	public CMPResult ReIssueCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, int cipherMode) throws Exception {
		return reIssueCertificateForCa(cmpIp, cmpPort, refNum, authCode, userPassword, selectedCA, null, cipherMode);
	}
	
	/**
	 * 인증서를 재발급한다.
	 * 
	 * @param selectedCA 	CA선택
	 * @param cmpIp			CMP 접속 IP
	 * @param cmpPort		CMP 접속 Port
	 * @param refNum		참조번호
	 * @param authCode		인가코드
	 * @param adapter		PKICMPAdapter
	 * @return CMPResult 객체
	 */	
	public CMPResult ReIssueCertificate(int selectedCA, String cmpIp, int cmpPort, String refNum, String authCode, PKICMPAdapter adapter) throws Exception {
		return reIssueCertificateForCa(cmpIp, cmpPort, refNum, authCode, null, selectedCA, adapter, 0);
	}

	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath CA암호용 서버인증서
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드 
	 * @param selectedCA         CA선택
	 * @return CMPResult 객체
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userPassword, int selectedCA) throws Exception {
		// Without a cipherMode the password is not filtered. One array is passed as both old and
		// new, which keeps the key's password.
		return updateCertificateForCa(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, "", "", userPassword.toCharArray(), userPassword.toCharArray(), selectedCA);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath	CA 암호용 인증서 경로
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA) throws Exception {
		return updateCertificateForCa(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, "", "", userPassword, userPassword, selectedCA);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath	CA 암호용 서버인증서 
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @param isNFilterCipher    정보보호필터 사용 설정
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userPassword, int selectedCA, boolean isNFilterCipher) throws Exception {
		// This routes through the twelve-argument char[] overload, which decrypts with the given
		// mode before updating.
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, "", "", userPassword.toCharArray(), userPassword.toCharArray(), selectedCA, isNFilterCipher ? 1 : 0);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userPassword, int selectedCA, int cipherMode) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, "", "", userPassword.toCharArray(), userPassword.toCharArray(), selectedCA, cipherMode);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath	CA 암호용 서버인증서 
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @param cipherMode          정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA, int cipherMode) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, "", "", userPassword, userPassword, selectedCA, cipherMode);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, String userPassword, int selectedCA) throws Exception {
		return updateCertificateForCa(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, userPassword.toCharArray(), userPassword.toCharArray(), selectedCA);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath	CA 암호용 서버인증서 
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param kmCertPath         갱신할 사용자의 암호용 인증서 경로
	 * @param kmPriPath          갱신할 사용자의 암호용 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] userPassword, int selectedCA) throws Exception {
		return updateCertificateForCa(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, userPassword, userPassword, selectedCA);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              	CMP 접속 IP
	 * @param cmpPort            	CMP 접속 Port
	 * @param caServerCertPath   	CA 서버 인증서 경로
	 * @param caEncServerCertPath 	CA 암호용 서버인증서
	 * @param userCertPath       	갱신할 사용자 인증서 경로
	 * @param userKeyPath        	갱신할 사용자 인증서의 개인 키 경로
	 * @param kmCertPath         	갱신할 사용자의 암호용 인증서 경로
	 * @param kmPriPath          	갱신할 사용자의 암호용 개인 키 경로
	 * @param userPassword       	갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         	CA선택
	 * @param isNFilterCipher    	정보보호필터 사용 설정
	 * @return CMPResult 			객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, String userPassword, int selectedCA, boolean isNFilterCipher) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, userPassword.toCharArray(), userPassword.toCharArray(), selectedCA, isNFilterCipher ? 1 : 0);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] userPassword, int selectedCA, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, String userPassword, int selectedCA, int cipherMode) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, userPassword.toCharArray(), userPassword.toCharArray(), selectedCA, cipherMode);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp              	CMP 접속 IP
	 * @param cmpPort            	CMP 접속 Port
	 * @param caServerCertPath   	CA 서버 인증서 경로
	 * @param caEncServerCertPath 	CA 암호용 서버인증서
	 * @param userCertPath       	갱신할 사용자 인증서 경로
	 * @param userKeyPath        	갱신할 사용자 인증서의 개인 키 경로
	 * @param kmCertPath         	갱신할 사용자의 암호용 인증서 경로
	 * @param kmPriPath          	갱신할 사용자의 암호용 개인 키 경로
	 * @param userPassword       	갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         	CA선택
	 * @param cipherMode       	정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return CMPResult 			객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] userPassword, int selectedCA, int cipherMode) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, userPassword, userPassword, selectedCA, cipherMode);
	}
	
	
	/**
	 * 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] oldPassword, char[] newPassword, int ca, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, String oldPassword, String newPassword, int ca) throws Exception {
		return updateCertificateForCa(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, oldPassword.toCharArray(), newPassword.toCharArray(), ca);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp                      CMP 접속 IP
	 * @param cmpPort                    CMP 접속 Port
	 * @param caServerCertPath           CA 서버 인증서 경로
	 * @param caEncServerCertPath        CA 암호용 서버인증서 경로
	 * @param userCertPath               	갱신할 사용자 인증서 경로
	 * @param userKeyPath                	갱신할 사용자 인증서의 개인 키 경로
	 * @param kmCertPath                 	갱신할 사용자의 암호용 인증서 경로
	 * @param kmPriPath                  	갱신할 사용자의 암호용 개인 키 경로
	 * @param oldPassword                	갱신할 사용자 인증서의 기존 개인 키 패스워드
	 * @param newPassword                	갱신할 사용자 인증서의 변경할 개인 키 패스워드
	 * @param ca                       	CA선택
	 * @param isNFilterCipher            	정보보호필터 사용 설정
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, String oldPassword, String newPassword, int ca, boolean isNFilterCipher) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, oldPassword.toCharArray(), newPassword.toCharArray(), ca, isNFilterCipher ? 1 : 0);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] oldPassword, char[] newPassword, int ca, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, String oldPassword, String newPassword, int ca, int cipherMode) throws Exception {
		return UpdateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, oldPassword.toCharArray(), newPassword.toCharArray(), ca, cipherMode);
	}
	
	/**
	 * 인증서를 갱신한다.
	 * 
	 * @param cmpIp                      CMP 접속 IP
	 * @param cmpPort                    CMP 접속 Port
	 * @param caServerCertPath           CA 서버 인증서 경로
	 * @param caEncServerCertPath        CA 암호용 서버인증서 경로
	 * @param userCertPath               	갱신할 사용자 인증서 경로
	 * @param userKeyPath                	갱신할 사용자 인증서의 개인 키 경로
	 * @param kmCertPath                 	갱신할 사용자의 암호용 인증서 경로
	 * @param kmPriPath                  	갱신할 사용자의 암호용 개인 키 경로
	 * @param oldPassword                	갱신할 사용자 인증서의 기존 개인 키 패스워드
	 * @param newPassword                	갱신할 사용자 인증서의 변경할 개인 키 패스워드
	 * @param selectedCA                    CA선택
	 * @param cipherMode                 정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate(String cmpIp, int cmpPort, String  caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath, String kmPriPath, char[] oldPassword, char[] newPassword, int selectedCA, int cipherMode) throws Exception {
		// Both decrypted copies are wiped in finally after updateCertificateForCa returns or
		// throws.
		char[] oldPW = null;
		char[] newPW = null;
		try {
			oldPW = KeyPadCipher.getDecryptedString(oldPassword, cipherMode);
			newPW = KeyPadCipher.getDecryptedString(newPassword, cipherMode);
			return updateCertificateForCa(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath, oldPW, newPW, selectedCA);
		} finally {
			if (oldPW != null) {
				Arrays.fill(oldPW, (char) 0);
			}
			if (newPW != null) {
				Arrays.fill(newPW, (char) 0);
			}
		}

	}
	
	/**
	 * YesSign 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath CA 암호용 서버인증서 경로
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @return CMPResult 객체
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate_YesSign(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate_YesSign(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath,
			String userPassword, int selectedCA) throws Exception {

		return updateYesSignCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, 
				userPassword.toCharArray(), userPassword.toCharArray(), selectedCA);
	}
	
	/**
	 * YesSign 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath CA 암호용 서버인증서 경로
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate_YesSign(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath,
											   char[] userPassword, int selectedCA) throws Exception {
		return updateYesSignCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, userPassword, userPassword, selectedCA);
	}
	
	/**
	 * YesSign 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate_YesSign(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate_YesSign(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath,
			String userPassword, int selectedCA, boolean isNFilterCipher) throws Exception {
		return updateYesSignCertificateWithCipher(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, 
				userPassword.toCharArray(), userPassword.toCharArray(), selectedCA, isNFilterCipher ? 1 : 0);
	}

	/**
	 * SignKorea 인증서를 갱신한다.
	 * 
	 * @param cmpIp              CMP 접속 IP
	 * @param cmpPort            CMP 접속 Port
	 * @param caServerCertPath   CA 서버 인증서 경로
	 * @param caEncServerCertPath CA 암호용 서버인증서 경로
	 * @param userCertPath       갱신할 사용자 인증서 경로
	 * @param userKeyPath        갱신할 사용자 인증서의 개인 키 경로
	 * @param userPassword       갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         CA선택
	 * @return CMPResult 객체
	 */
	public CMPResult UpdateCertificate_SignKorea(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath,
												 char[] userPassword, int selectedCA) throws Exception {
		// The same array is passed as old and new, so the renewed key keeps the current password.
		return updateSignKoreaCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, userPassword, userPassword, selectedCA);
	}
	
	/**
	 * SignKorea 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate_SignKorea(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate_SignKorea(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath,
			String userPassword, int selectedCA) throws Exception {
		return updateSignKoreaCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, userPassword.toCharArray(), userPassword.toCharArray(), selectedCA);
	}
	
	/**
	 * SignKorea 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate_SignKorea(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate_SignKorea(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String oldPassword,
			String newPassword, int ca) throws Exception {
		return updateSignKoreaCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, oldPassword.toCharArray(), newPassword.toCharArray(), ca);
	}
	
	/**
	 * SignGate 인증서를 갱신한다.
	 * 
	 * @param cmpIp              	CMP 접속 IP
	 * @param cmpPort            	CMP 접속 Port
	 * @param caServerCertPath   	CA 서버 인증서 경로
	 * @param caEncServerCertPath 	CA 암호용 서버인증서 경로
	 * @param userCertPath       	갱신할 사용자 인증서 경로
	 * @param userKeyPath        	갱신할 사용자 인증서의 개인 키 경로
	 * @param userDestCertPath  	갱신할 사용자의 암호용 인증서 경로
	 * @param userDestKeyPath   	갱신할 사용자의 암호용 개인 키 경로
	 * @param userPassword       	갱신할 사용자 인증서의 개인 키 패스워드
	 * @param selectedCA         	CA선택
	 * @return CMPResult 			객체
	 */
	public CMPResult UpdateCertificate_SignGate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userDestCertPath, String userDestKeyPath,
												char[] userPassword, int selectedCA) throws Exception {
		// One password opens both the signing and KM keys and also protects both renewed keys.
		return updateSignGateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, userDestCertPath, userDestKeyPath, userPassword, userPassword, selectedCA);
	}
	
	/**
	 * SignGate 인증서를 갱신한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 UpdateCertificate_SignGate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userDestCertPath, String userDestKeyPath, char[] userPassword, int selectedCA)를 제공한다.
	 */
	@Deprecated
	public CMPResult UpdateCertificate_SignGate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userDestCertPath, String userDestKeyPath,
			String userPassword, int selectedCA) throws Exception {
		return updateSignGateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, userDestCertPath, userDestKeyPath, userPassword.toCharArray(), userPassword.toCharArray(), selectedCA);
	}

	/**
	 * PKCS10전문을 생성한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength)를 제공한다.
	 */
	@Deprecated
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, String password, int bitLength) {
		// The vid OIDs arrive null and are replaced by the defaults inside the core overload.
		return this.makePKCS10RequestMessage(subjectDN, hashOid, password.toCharArray(), bitLength, null, null, null, null);
	}
	
	/**
	 * PKCS10전문을 생성한다.
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호
	 * @param bitLength 발급받을 키 길이
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength) {
		
		return makePKCS10RequestMessage(subjectDN, hashOid, password, bitLength, null, null, null, null);
	}
	
	/**
	 * PKCS10전문을 생성한다.
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호
	 * @param bitLength 발급받을 키 길이
	 * @param caCert : KICA 인증서인 경우에만 설정필요
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, X509Certificate caCert ) {
		
		return makePKCS10RequestMessage(subjectDN, hashOid, password, bitLength, caCert, null, null, null);
	}
	
	/**
	 * PKCS10전문을 생성한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, String password, int bitLength, boolean isNFilterCipher) throws INIXSAFEException {
		return makePKCS10RequestMessage(subjectDN, hashOid, password.toCharArray(), bitLength, null, null, null, null, isNFilterCipher ? 1 : 0);
	}

	/**
	 * PKCS10전문을 생성한다.
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, int cipherMode)를 제공한다.
	 */
	@Deprecated
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, String password, int bitLength, int cipherMode) throws INIXSAFEException {
		return makePKCS10RequestMessage(subjectDN, hashOid, password.toCharArray(), bitLength, null, null, null, null, cipherMode);
	}

	/**
	 *   PKCS10전문을 생성한다.
	 *   
	 * @param subjectDN       사용자 SubjectDN
	 * @param hashOid         해쉬알고리즘 OID
	 * @param password        암호화된 개인키를 생성하기 위한 암호화 용도의 비밀번호
	 * @param bitLength       발급받을 키 길이
	 * @param cipherMode       정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, int cipherMode) throws INIXSAFEException {
		return makePKCS10RequestMessage(subjectDN, hashOid, password, bitLength, null, null, null, null, cipherMode);
	}

	/**
	 * PKCS10전문을 생성한다.
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호
	 * @param bitLength 발급받을 키 길이
	 * @param cipherMode	정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @param caCert : KICA 인증서인 경우에만 설정필요
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, int cipherMode, X509Certificate caCert) throws INIXSAFEException {
		return makePKCS10RequestMessage(subjectDN, hashOid, password, bitLength, caCert, null, null, null, cipherMode);
	}

	/**
	 * PKCS10전문을 생성한다.
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호(암호화된 개인키를 생성하기 위한 암호화 용도 비밀번호임)
	 * @param bitLength 발급받을 키 길이
	 * @param caCert : KICA 인증서인 경우에만 설정필요
	 * @param cipherMode	정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, X509Certificate caCert, String vidHashOID, String vidSignOID, int cipherMode) throws INIXSAFEException {
		return makePKCS10RequestMessage(subjectDN, hashOid, password, bitLength, caCert, vidHashOID, vidSignOID, null, cipherMode);
	}
	
	/**
	 * 개인키를 암호화하는 비밀번호가 추가된 makePKCS10RequestMessage();<br>
	 * - 개인키를 암호화하는 비밀번호 사용 예제<br>
	 * <br>
	 * 1. 인증서 저장 루틴에서 사용하는 비밀번호(저장용도 비밀번호)<br>
	 * 2. 개인키를 암호화하는 비밀번호(암호화된 개인키를 생성하기 위한 암호화용도 비밀번호)
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호(암호화된 개인키를 생성하기 위한 암호화 용도 비밀번호임)
	 * @param bitLength 발급받을 키 길이
	 * @param caCert : KICA 인증서인 경우에만 설정필요
	 * @param vidHashOID : vid 발급시 서명(해쉬)에 사용할 알고리즘
	 * @param vidSignOID : vid 발급시 암호(서명)에 사용할 알고리즘
	 * @param cipherMode	정보보호필터 사용 설정(0: 미사용, 1: NFilter 사용, 2: OSFilter 사용)
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, X509Certificate caCert, String vidHashOID, String vidSignOID, Map<String, byte[]> attributes, int cipherMode) throws INIXSAFEException {
		
		char[] passwd = null;
		
		try {
			passwd = KeyPadCipher.getDecryptedString(password, cipherMode);
			// Calls the eight-argument overload whose last argument is the attribute map, not this
			// one. Only that overload builds the request, and it receives the decrypted copy.
			return makePKCS10RequestMessage(subjectDN, hashOid, passwd, bitLength, caCert, vidHashOID, vidSignOID, attributes);
		} finally {
			if (passwd != null) {
				Arrays.fill(passwd, (char) 0);
			}
		}
	}
	
	/**
	 * PKCS10전문을 생성한다.
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호
	 * @param bitLength 발급받을 키 길이
	 * @param caCert : KICA 인증서인 경우에만 설정필요
	 * @param vidHashOID : vid 발급시 서명(해쉬)에 사용할 알고리즘
	 * @param vidSignOID : vid 발급시 암호(서명)에 사용할 알고리즘
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, X509Certificate caCert, String vidHashOID, String vidSignOID) {
		
		return makePKCS10RequestMessage(subjectDN, hashOid, password, bitLength, caCert, vidHashOID, vidSignOID, null);
	}
	
	
	/**
	 * PKCS10전문을 생성한다.
	 * @param subjectDN 사용자 subject DN
	 * @param hashOid 해쉬알고리즘 OID
	 * @param password 개인키 암호화 비밀번호
	 * @param bitLength 발급받을 키 길이
	 * @param caCert : KICA 인증서인 경우에만 설정필요
	 * @param vidHashOID : vid 발급시 서명(해쉬)에 사용할 알고리즘
	 * @param vidSignOID : vid 발급시 암호(서명)에 사용할 알고리즘
	 * @return PKCS10Result 객체
	 */
	public PKCS10Result makePKCS10RequestMessage(String subjectDN, String hashOid, char[] password, int bitLength, X509Certificate caCert, String vidHashOID, String vidSignOID, Map<String, byte[]> attributes) {
		
		CertificationRequest certreq = new CertificationRequest();
		RSAKeyPairGenerator rsaKeyGen = new RSAKeyPairGenerator();
		// Key generation runs before the try, so a failure here is not turned into
		// PKCS10Result(e). As the method declares no checked exceptions, only unchecked ones can
		// reach the caller.
		rsaKeyGen.initialize(bitLength);
		KeyPair keyPair = rsaKeyGen.generateKeyPair();

		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();
		
		// Null and empty both fall back to the default. Any other string is handed to AlgorithmID
		// unchecked, and a malformed OID surfaces inside the try as PKCS10Result(e).
		if ( hashOid == null || "".equals(hashOid) ) {
			//default로 sha1withRSA사용
			hashOid = "1.2.840.113549.1.1.5"; //sha1WithRSA 
		}
		
		if( vidHashOID == null || "".equals(vidHashOID)) {
			vidHashOID = "1.3.14.3.2.26"; // sha1 기본
		}
		
		if( vidSignOID == null || "".equals(vidSignOID)) {
			vidSignOID = "1.2.840.113549.1.1.1"; // RSA
		}
		
		try {
			certreq.setPublicKey(publicKey);
			certreq.setSubject(subjectDN); 
			
			// caCert is null on every overload that has no caCert parameter, and it is passed
			// through unchanged.
			certreq.setIDNInfo(privateKey, caCert, "1234561234567", new AlgorithmID(vidHashOID), new AlgorithmID(vidSignOID));
			if (attributes != null) {
				// Attributes go in the map's iteration order. They are added before sign, so the
				// signature over the request covers them.
				for (Map.Entry<String, byte[]> entry : attributes.entrySet()) {
					certreq.addAttribute(entry.getKey(), entry.getValue());
				}	
			}
			// Signing must follow setPublicKey, setSubject, setIDNInfo and addAttribute. The
			// signature covers whatever the request holds at this point.
			certreq.sign(privateKey, new AlgorithmID(hashOid));
			
			byte[] iso = certreq.getEncoded();
			// Base64 output is ASCII, so the platform default charset in new String is enough.
			String requestMessage = new String(Base64Util.encode(iso));
			IniSafeLog.debug("- PKCS10 Message : " + requestMessage);
			
			
			// The private key is still needed here, which is why zeroize comes only after this
			// line and getEncoded.
			byte[] encryptedKey = certreq.getEncPrivateKey(password);
			IniSafeLog.debug("- encryptedKey:" + Hex.dumpHex(encryptedKey));
			IniSafeLog.debug("PKCS#10 전문 및 개인키 생성에 성공하였습니다.");
			
			// Zeroing happens only on the success path, after the request and the encrypted key
			// have been produced.
			rsaKeyGen.zeroize();

			((RSAPublicKeyImpl) publicKey).zeroize();
			((RSAPrivateCrtKeyImpl) privateKey).zeroize();
			
			return new PKCS10Result(requestMessage, encryptedKey, password);
			
		} catch (Exception e) {
			IniSafeLog.debug(e.getMessage());
			return new PKCS10Result(e);
		}
	}

	/**
	 * 인증서 기본폴더 경로를 반환한다.
	 * 내부저장소 또는 외부메모리 저장소의 NPKI 폴더 경로를 반환한다.
	 *
	 * @return 인증서 기본폴더 경로
	 */
	@Deprecated
	public String getBaseFolder() {
		// "NPKI" is appended without a separator, so the base path must end with one. For example,
		// "base/" gives "base/NPKI".
		String baseCertDirPath;
		if (INISAFEXSAFE.isUseInternalStorage()) {
			baseCertDirPath = StorageUtil.getInternalBasePath(ContextManager.getContext()) + "NPKI";
		} else {
			baseCertDirPath = StorageUtil.getExternalBasePath() + "NPKI";
		}
		return baseCertDirPath;
	}

	/**
	 * 발급된 인증서를 저장하기 위해 설정한 KeyStore와 연관된 Alias값을 설정한다.
	 * @param value 설정할 Alias값
	 */
	public void setKeyEntryAlias(String value) {
		// Applies to later issue and reissue calls on this instance only.
		this.keyEntryAlias = value;
	}

	/**
	 * 발급된 인증서를 저장하기 위해 설정한 KeyStore와 연관된 비밀번호를 설정한다.
	 * @param value 설정할 비밀번호값
	 */
	public void setKeyEntryPass(String value) {
		this.keyEntryPass = value;
	}

	/**
	 * 인증서와 전자서명키를  PKCS12형식으로 저장한다
	 * 
	 * @param certsPath 인증서 경로 목록
	 * @param priPath 개인키 경로
	 * @param password 비밀번호
	 * @return 저장된 PKCS12바이트열
	 * @throws Exception 예외발생시 Exception을 throw한다
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 savePKCS12(String[] certsPath, String priPath, char[] password)를 제공한다.
	 */
	@Deprecated
	public byte[] savePKCS12(String[] certsPath, String priPath, String password) throws Exception {
		// String overloads pass mode 0, so the password is used as typed.
		return savePKCS12WithKey(certsPath, priPath, password.toCharArray(), 0);
	}

	/**
	 * 인증서와 전자서명키를  PKCS12형식으로 저장한다
	 * @param certsPath 인증서 경로 목록
	 * @param priPath 개인키 경로
	 * @param password 비밀번호
	 * @param isNFilterCipher 닉스필터 사용 여부
	 * @return 저장된 PKCS12바이트열
	 * @throws Exception 예외발생시 Exception을 throw한다
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 savePKCS12(String[] certsPath, String priPath, char[] password)를 제공한다.
	 */
	@Deprecated
	public byte[] savePKCS12(String[] certsPath, String priPath, String password, boolean isNFilterCipher) throws Exception {
		return savePKCS12WithKey(certsPath, priPath, password.toCharArray(), isNFilterCipher ? 1 : 0);
	}

	/**
	 * 인증서와 전자서명키를  PKCS12형식으로 저장한다
	 * @param certsPath 인증서 경로 목록
	 * @param priPath 개인키 경로
	 * @param password 비밀번호
	 * @return 저장된 PKCS12바이트열
	 * @throws Exception 예외발생시 Exception을 throw한다
	 */	
	public byte[] savePKCS12(String[] certsPath, String priPath, char[] password) throws Exception {
		return savePKCS12WithKey(certsPath, priPath, password, 0);
	}

	/**
	 * 인증서와 전자서명키를  PKCS12형식으로 읽어들인다
	 * @param filePath 인증서저장파일의 전체경로명
	 * @param password 비밀번호
	 * @return 복원된 PKCS12바이트배열의 2차원 배열
	 * @throws Exception 예외발생시 Exception을 throw한다
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 loadPKCS12(String filePath, char[] password)를 제공한다.
	 */	
	@Deprecated
	public byte[][] loadPKCS12(String filePath, String password) throws Exception {
		return this.loadPKCS12WithCipher(filePath, password.toCharArray(), false);
	}

	/**
	 * 인증서와 전자서명키를  PKCS12형식으로 읽어들인다
	 * 리턴값 구조<br>
	 * ret[0] : 인증서바이트열<br>
	 * ret[1] : 전자서명 개인키
	 * @param filePath 인증서저장파일의 전체경로명
	 * @param password 비밀번호
	 * @return ret[0]은 인증서 바이트배열이며 ret[1]은 전자서명개인키의 바이트배열이다.
	 * @throws Exception 예외발생시 Exception을 throw한다
	 */
	public byte[][] loadPKCS12(String filePath, char[] password) throws Exception {
		return this.loadPKCS12WithCipher(filePath, password, false);
	}

	/**
	 * 인증서와 전자서명키를  PKCS12형식으로 읽어들인다
	 * @param filePath 인증서저장파일의 전체경로명
	 * @param password 비밀번호
	 * @return 복원된 PKCS12바이트배열의 2차원 배열
	 * @throws Exception 예외발생시 Exception을 throw한다
	 * @deprecated String 타입 변수의 Garbage Collection 시점을 애플리케이션이 직접 제어하지 못하는 문제를 해결하기 위해,
	 *             - char[] 타입으로 구현한 loadPKCS12(String filePath, char[] password)를 제공한다.
	 */
	@Deprecated
	public byte[][] loadPKCS12(String filePath, String password, boolean isNFilterCipher) throws Exception {
		return this.loadPKCS12WithCipher(filePath, password.toCharArray(), isNFilterCipher);
	}

	public final boolean verifyPrivateKeyPassword(String privateKeyPath, char[] password, boolean isNFilterCipher) throws INIXSAFEException {
		byte[] bPrivateKey = CertStorageManager.loadPrivateKeyBytes(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), privateKeyPath);
		// Only modes 0 and 1 are reachable from the boolean. A mode-2 filtered password cannot be
		// verified through this method.
		return verifyPrivateKeyBytes(bPrivateKey, password, isNFilterCipher ? 1 : 0);
	}

	/**
	 * Decryption happens once at this layer. Every CA-specific method below receives the plain
	 * password, and the copy is wiped after it returns.
	 */
	public final CMPResult issueCertificateForCa(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, PKICMPAdapter pkiCmpAdapter, int cipherMode) throws Exception {
		char[] passwd = null;
		try {
			passwd = KeyPadCipher.getDecryptedString(userPassword, cipherMode);

			// selectedCA picks both the CMP client class and the caName entry. For example,
			// SIGNGATE 5 uses caName[4], "signgateCA".
			switch (selectedCA) {
			case YESSIGN:
				return issueYesSignCertificate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, pkiCmpAdapter);

			// CrossCert, INIPASS 는 어댑터 없이 YesSign 방식으로 발급한다.
			case CORSSCERT:
			case INIPASS:
				return issueYesSignCertificate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, null);
				
			// SignKorea and SignGate take no adapter, so pkiCmpAdapter is ignored for them.
			case SIGNKOREA:
				return IssueCertificate_SignKorea(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA);
				
			case SIGNGATE:
				return IssueCertificate_SignGate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, false);
				
			// INITECHCA 4 has no case and lands here, and the message shows caName[3]. Lordara
			// issuance goes through IssueCertificate_Lordara instead.
			default:
				throw new Exception("지원하지 않는 CA 입니다. (CA: " + caName[selectedCA-1] + ")");
			}

		} finally {
			if (passwd != null)
				Arrays.fill(passwd, (char) 0);
		}
	}
	
	/**
	 * Always takes the YesSign path whatever selectedCA is. selectedCA only chooses the caName
	 * entry sent to the server.
	 */
	public final CMPResult issueCertificateWithCipher(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, PKICMPAdapter pkiCmpAdapter, int cipherMode) throws INIXSAFEException {
		char[] passwd = null;
		
		try {
			passwd = KeyPadCipher.getDecryptedString(userPassword, cipherMode);
			return issueYesSignCertificate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, pkiCmpAdapter);
		} finally {
			if (passwd != null)
				Arrays.fill(passwd, (char) 0);
		}
	}

	public final CMPResult issueYesSignCertificate(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, PKICMPAdapter pkiCmpAdapter) {
		IniSafeLog.debug("<-- [IssueCertificate_YesSign()]");
		CMPResult result = new CMPResult();
		try {
			String curl = "cmp://" + cmpIp + ":" + cmpPort;
			URI uri = new URI(curl);

			PKICMP_YesSign cmp = new PKICMP_YesSign(1, uri);

			// The CA certificate is fetched on the same cmp object before requestIR. getUserCert
			// and getEncUserPrivateKey below read back what requestIR stored under keyEntryAlias.
			cmp.requestGetCACert(caName[selectedCA-1], refNum, authCode);

			// pkiCmpAdapter may be null. Every path except YESSIGN issuance passes null.
			cmp.requestIR(keyEntryAlias, keyEntryPass, "1234561234567", caName[selectedCA-1], refNum, authCode, 1, pkiCmpAdapter);
			
			byte[] cert = cmp.getUserCert(keyEntryAlias);
			result.setUserCert(cert);
			IniSafeLog.debug("- userCert: " + Hex.dumpHex(cert));
			
			// A null password skips key encryption and leaves the result without an encrypted
			// private key. The adapter-only ReIssueCertificate overload starts with a null
			// password.
			if (userPassword != null) {
				byte[] encryptedKey = cmp.getEncUserPrivateKey(keyEntryAlias, keyEntryPass, userPassword);
				IniSafeLog.debug("- encryptedKey: " + Hex.dumpHex(encryptedKey));
				result.setEncPrivateKey(encryptedKey);
			}

			IniSafeLog.debug("인증서 발급에 성공하였습니다.");
			result.setSuccess(true);
			IniSafeLog.debug("--> IssueCertificate_YesSign");
		} catch (CMPException e) {
			result.setSuccess(false);
			result.setErrorMsg(e.getGuideMessage());
			result.setErrorCode(e.getErrorCode());
			result.setClassCode(e.getClassCode());
			result.setMethodCode(e.getMethodCode());
			result.setEx(e);
			e.printStackTrace();
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Reissue only changes the request for SignGate, which sends KRR. Every other CA reuses the
	 * issue paths.
	 */
	public final CMPResult reIssueCertificateForCa(String cmpIp, int cmpPort, String refNum, String authCode, char[] userPassword, int selectedCA, PKICMPAdapter pkiCmpAdapter, int cipherMode) throws Exception {
		char[] passwd = null;
		try {
			passwd = KeyPadCipher.getDecryptedString(userPassword, cipherMode);
			switch (selectedCA) {
			case YESSIGN:
				// The eight-argument IssueCertificate re-enters issueCertificateForCa with
				// cipherMode 0, so the password is not filtered a second time. It goes through the
				// YesSign path with the adapter kept.
				return IssueCertificate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, null, pkiCmpAdapter);
				
			case SIGNGATE:
				return IssueCertificate_SignGate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, true);
			
			// INIPASS passes the adapter here, but the INIPASS case in issueCertificateForCa calls
			// issueYesSignCertificate with null. So the adapter never reaches the CMP request on
			// this path.
			case INIPASS:
				return IssueCertificate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, null, pkiCmpAdapter);
				
			// This overload passes a null storagePath and a null adapter. CrossCert falls here and
			// is issued through the YesSign path. SignKorea falls here and is issued with a fresh
			// IR, since no KRR step exists for it. INITECHCA falls here and ends in the
			// unsupported-CA exception of issueCertificateForCa.
			default:
				return IssueCertificate(cmpIp, cmpPort, refNum, authCode, passwd, selectedCA, null);
			}
		} finally {
			if (passwd != null)
				Arrays.fill(passwd, (char) 0);
		}
	}
	
	public final CMPResult updateCertificateForCa(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String kmCertPath,
			String kmPriPath, char[] oldPassword, char[] newPassword, int selectedCA) throws Exception {
		// CrossCert and INIPASS use the YesSign update. kmCertPath and kmPriPath are read only in
		// the SIGNGATE case, which is why the overloads without them pass "".
		switch (selectedCA) {
		case YESSIGN:
		case CORSSCERT:
		case INIPASS:
			return updateYesSignCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath,
					oldPassword, newPassword, selectedCA);
			
		case SIGNKOREA:
			return updateSignKoreaCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath,
					oldPassword, newPassword, selectedCA);
			
		case SIGNGATE:
			return updateSignGateCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, kmCertPath, kmPriPath,
											oldPassword, newPassword, selectedCA);

		// INITECHCA 4 has no update path and ends here with caName[3] in the message.
		default:
			throw new Exception("지원하지 않는 CA입니다.(CA: " + caName[selectedCA-1] + ")");
		}
	}
	
	/**
	 * Decrypts both passwords once; updateYesSignCertificate then opens the key with cipherMode 0.
	 */
	public final CMPResult updateYesSignCertificateWithCipher(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] oldPassword, char[] newPassword, int ca, int cipherMode) throws Exception {
		char[] oldPW = null;
		char[] newPW = null;
		try {
			oldPW = KeyPadCipher.getDecryptedString(oldPassword, cipherMode);
			newPW = KeyPadCipher.getDecryptedString(newPassword, cipherMode);
			return updateYesSignCertificate(cmpIp, cmpPort, caServerCertPath, caEncServerCertPath, userCertPath, userKeyPath, oldPW, newPW, ca);
		} finally {
			if (oldPW != null) {
				Arrays.fill(oldPW, (char) 0);
			}
			if (newPW != null) {
				Arrays.fill(newPW, (char) 0);
			}
		}
	}
	
	public final CMPResult updateYesSignCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath,
			String userCertPath, String userKeyPath, char[] oldPassword, char[] newPassword, int ca) {
		IniSafeLog.debug("<-- [UpdateCertificate_YesSign()]");
		CMPResult result = new CMPResult();

		// The update paths use their own local alias and password for the CMP key store.
		// setKeyEntryAlias and setKeyEntryPass do not affect them, only the issue paths.
		String myAlias = "User";
		String myAliasPass = "user0909";
		String refNum = "1234561234567";
		int type = 1;
		try {
			String curl = "cmp://" + cmpIp + ":" + cmpPort;
			URI uri = new URI(curl);

			PKICMP_YesSign cmp = new PKICMP_YesSign(1, uri);

			X509Certificate userCert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userCertPath);
			// cipherMode is 0 because the wrappers above decrypt oldPassword before calling. The
			// same oldPassword then opens the key store entry in initKeyStore.
			PrivateKey encPrivateKey = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userKeyPath, oldPassword, 0);
			
			cmp.initKeyStore(caName[ca-1], caServerCertPath, caEncServerCertPath, userCert, encPrivateKey, oldPassword, myAlias, myAliasPass);

			
			// requestPreKUR must run before requestKUR on the same cmp object. Both act on the
			// entry that initKeyStore stored under myAlias.
			cmp.requestPreKUR(myAlias, myAliasPass);
			cmp.requestKUR(myAlias, myAliasPass, refNum, type);
			
			byte[] cert = cmp.getUserCert(myAlias);
			result.setUserCert(cert);
			IniSafeLog.debug("userCert: " + Arrays.toString(cert));
			// The new key is encrypted with newPassword. Callers that pass one array as both old
			// and new keep the existing password.
			byte[] encryptedKey = cmp.getEncUserPrivateKey(myAlias, myAliasPass, newPassword);
			result.setEncPrivateKey(encryptedKey);
			result.setSuccess(true);
			IniSafeLog.debug("인증서 갱신에 성공하였습니다.");
			IniSafeLog.debug("--> [UpdateCertificate_YesSign()]");
		} catch (CMPException e) {
			result.setSuccess(false);
			result.setErrorMsg(e.getGuideMessage());
			result.setErrorCode(e.getErrorCode());
			result.setClassCode(e.getClassCode());
			result.setMethodCode(e.getMethodCode());
			result.setEx(e);
			e.printStackTrace();
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}
	
	public final CMPResult updateSignKoreaCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, char[] userPassword,
			char[] newPassword, int ca) throws Exception {
		IniSafeLog.debug("<-- [UpdateCertificate_SignKorea()]");
		CMPResult result = new CMPResult();
		String myAlias = "User";
		String myAliasPass = "user0909";
		String refNum = "1234561234567";
		int type = 1;
		try {
			String curl = "cmp://" + cmpIp + ":" + cmpPort;
			URI uri = new URI(curl);

			PKICMP_SignKorea cmp = new PKICMP_SignKorea(1, uri);

			X509Certificate userCert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userCertPath);
			PrivateKey encPrivateKey = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userKeyPath, userPassword, 0);
			
			cmp.initKeyStore(caName[ca-1], caServerCertPath, caEncServerCertPath, userCert, encPrivateKey, userPassword, myAlias, myAliasPass);
			
			cmp.requestPreKUR(myAlias, myAliasPass);
			cmp.requestKUR(myAlias, myAliasPass, refNum, type);

			byte[] cert = cmp.getUserCert(myAlias);
			result.setUserCert(cert);
			IniSafeLog.debug("userCert: " + Arrays.toString(cert));
			byte[] encryptedKey = cmp.getEncUserPrivateKey(myAlias, myAliasPass, newPassword);
			result.setEncPrivateKey(encryptedKey);
			result.setSuccess(true);
			IniSafeLog.debug("인증서 갱신에 성공하였습니다.");
			IniSafeLog.debug("--> [UpdateCertificate_SignKorea()]");
		} catch (CMPException e) {
			result.setSuccess(false);
			result.setErrorMsg(e.getGuideMessage());
			result.setErrorCode(e.getErrorCode());
			result.setClassCode(e.getClassCode());
			result.setMethodCode(e.getMethodCode());
			result.setEx(e);
			e.printStackTrace();
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}
	
	public final CMPResult updateSignGateCertificate(String cmpIp, int cmpPort, String caServerCertPath, String caEncServerCertPath, String userCertPath, String userKeyPath, String userDestCertPath,
			String userDestKeyPath, char[] userPassword, char[] newPassword, int ca) {
		IniSafeLog.debug("<-- [UpdateCertificate_SignGate()]");
		CMPResult result = new CMPResult();

		String myAlias = "User";
		String myAliasPass = "user0909";
		String refNum = "1234561234567";
		// SignGate uses 2 here and in its issue path. It is the only CA whose results also carry a
		// KM certificate and KM key.
		int type = 2;
		try {
			String curl = "cmp://" + cmpIp + ":" + cmpPort;
			URI uri = new URI(curl);

			PKICMP_SignGate cmp = new PKICMP_SignGate(1, uri);
			
			X509Certificate userCert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userCertPath);
			X509Certificate userDestCert = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userDestCertPath);
			// Both the signing key and the KM key are opened with the same password. A KM key
			// under a different password fails the load, and the whole update returns failure.
			PrivateKey userPrivateKey = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userKeyPath, userPassword, 0);
			PrivateKey destPrivateKey = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), userDestKeyPath, userPassword, 0);

			// SignGate needs both certificate and key pairs in the key store before the update
			// requests.
			cmp.initKeyStore(caName[ca-1], caServerCertPath, caEncServerCertPath, userCert, userPrivateKey, userDestCert, destPrivateKey, userPassword, myAlias, myAliasPass);
			cmp.requestPreKUR(myAlias, myAliasPass);
			cmp.requestKUR(myAlias, myAliasPass, refNum, type);
			
			byte[] cert = cmp.getUserCert(myAlias);
			IniSafeLog.debug("userCert: " + Hex.dumpHex(cert));
			result.setUserCert(cert);
			
			cert = cmp.getUserEncCert(myAlias);
			IniSafeLog.debug("- userKmCert: " + Hex.dumpHex(cert));
			result.setUserKmCert(cert);
			
			byte[] encryptedKey = cmp.getEncUserPrivateKey(myAlias, myAliasPass, newPassword);
			result.setEncPrivateKey(encryptedKey);

			// The KM key is encrypted with the same newPassword as the signing key.
			encryptedKey = cmp.getEncUserEncPrivateKey(myAlias, myAliasPass, newPassword);
			result.setKmEncPrivateKey(encryptedKey);

			IniSafeLog.debug("인증서 갱신에 성공하였습니다.");
			result.setSuccess(true);
			IniSafeLog.debug("--> [UpdateCertificate_SignGate()]");
		} catch (CMPException e) {
			result.setSuccess(false);
			result.setErrorMsg(e.getGuideMessage());
			result.setErrorCode(e.getErrorCode());
			result.setClassCode(e.getClassCode());
			result.setMethodCode(e.getMethodCode());
			result.setEx(e);
			e.printStackTrace();
		} catch (Exception e) {
			result.setSuccess(false);
			result.setErrorMsg(e.toString());
			result.setEx(e);
			e.printStackTrace();
		}
		return result;
	}

	public final byte[] savePKCS12WithKey(String[] certsPath, String priPath, char[] password, int cipherMode) throws Exception {
		// Certificates keep the order of certsPath. An empty array yields an empty certificate
		// list.
		Certificate[] certs = new Certificate[certsPath.length];
		for (int i = 0; i < certs.length; i++) {
			certs[i] = CertStorageManager.loadCertificate(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), certsPath[i]);
		}

		// loadPrivateKey receives cipherMode, while savePKCS12 receives the password array exactly
		// as passed in.
		PrivateKey encKey = CertStorageManager.loadPrivateKey(ContextManager.getContext(), INISAFEXSAFE.getUseStorageType(), priPath, password, cipherMode);
		
		return INIHandlerKeyPair.savePKCS12(certs, encKey, password);
	}

	public final byte[][] loadPKCS12WithCipher(String filePath, char[] password, boolean isNFilterCipher) throws Exception {
		char[] passwd = null;
		// The boolean maps to mode 1 or 0, so mode 2 cannot be used when loading PKCS#12.
		int cipherMode = (isNFilterCipher) ? 1 : 0;
		
		try {
			passwd = KeyPadCipher.getDecryptedString(password, cipherMode);
			// Per the loadPKCS12 docs, ret[0] is the certificate and ret[1] the signing private
			// key. The decrypted copy is wiped after the load returns or throws.
			return INIHandlerKeyPair.loadPKCS12(filePath, passwd);
		} finally {
			if (passwd != null) {
				Arrays.fill(passwd, (char) 0);
			}
		}
	}
}
