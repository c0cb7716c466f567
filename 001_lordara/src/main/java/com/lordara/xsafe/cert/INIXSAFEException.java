package com.lordara.xsafe.cert;

/**
 * 사용관련 Exception 처리를 한다.<br>
 * <br>
 */
@SuppressWarnings("SameParameterValue")
public class INIXSAFEException extends Exception {

	/*
	 **** 1000번대 에러코드는 PC와 모바일 Signature에서 사용되는 에러 코드임을 의미한다. ****
	 */

	/**
	 * 암호화가 실패하였음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_ENCRYPT = "1000";

	/**
	 * 복호가 실패하였음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_DECRYPT = "1001";

	/**
	 * 인증서 DER EN 코딩 실패이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_CERT_ENCODE = "1002";

	/**
	 * R부분 DER EN 코딩 실패이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_R_ENCODE = "1003";

	/**
	 * 인증서에서 VID랜덤을 가져오지 못함을 의미한다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_GET_VID_RANDOM = "1004";

	/**
	 * 인증서에 VID랜덤을 추가하지 못함을 의미한다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_ADD_VID_RANDOM = "1005";

	/**
	 * RDN객체에 속성을 추가하는데 실패하였음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_ADD_ATTRIBUTE = "1006";

	/*
	 **** 2000번대 에러코드는 PC Signature모듈에서만 사용되는 에러 코드임을 의미한다. ****
	 */

	/**
	 * 인증서 저장에 실패하였음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_SAVE_CERT = "2001";


	/**
	 * 인증서 정보를 취하는데 실패하였음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_GET_CERT = "2002";

	/**
	 * 설정된 경로에서 File을 찾을 수 없음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FILE_NOT_FOUND = "2003";

	/**
	 * encInfo.xml파일에서 문제가 생겼을 경우 발생하는 에러이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_READ_ENCINFO = "2004";

	/**
	 * 파일 입출력 문제나 읽기 권한이 없는 경우 발생되는 에러이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_IO = "2005";

	/**
	 * 프로파이사이 설정한 관련 경로가 지정되지 않은 경우 발생되는 에러이다.<br>
	 * <br>
	 */
	public static final String NO_FILE_PATH = "2006";

	/*
	 **** 3000번대 에러코드는 PKCS#7관련, 기타에서 사용되는 에러 코드임을 의미한다. ****
	 */

	/**
	 * Signature 기능에서 필요한 파라미터가 NULL인 경우 발생되는 에러이다.<br>
	 * <br>
	 */
	public static final String NULL_PARAMETER = "3000";

	/**
	 * hash값 생성이 실패하였음을 나타낸다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_HASH = "3001";

	/**
	 * 이미 존재하는 세션키 이름 입력시 발생하는 에러이다.<br>
	 * <br>
	 */
	public static final String DUPLICATED_SESSIONKEY_ID = "3002";

	/**
	 * Signature 기능에서 필요한 파라미터의 값이 옳바르지 않은 경우 발생되는 에러이다.<br>
	 * <br>
	 */
	public static final String INVALID_PARAMETER = "3003";

	/**
	 * 난수 생성 실패한 경우이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_GET_RANDOM = "3004";

	/**
	 * Attribute값을 찾지 못한 경우 발생되는 에러이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_FIND_VALUE = "3005";

	/**
	 * EnvelopedData 암호화 실패한 경우이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_ENC_ENVELOPED_DATA = "3006";

	/**
	 * nFilter 복호화를 해야하는 데이터를 잘못 선택했을 시 발생한다.
	 */
	public static final String FAIL_TO_NFILTER_DECRYPT = "3007";

	/*
	 **** 4000번대 에러코드는 새로 개발한 cert 라이브러리 관련 에러 코드임을 의미한다. ****
	 */

	/**
	 * 입력한 password가 맞지 않음을 나타낸다.<br>
	 * <br>
	 */
	public static final String NOT_MATCHED_PASSWORD = "4000";

	/**
	 * 개인키 복호화나 서명생성 또는 개인키로 서명값을 복호화시키 과정에 사용되는 알고리즘을 찾을 수 없는 경우 발생된다.<br>
	 * <br>
	 */
	public static final String NO_ALGORITHM = "4001";

	/**
	 * JVM에 필요한 JCE 라이브러리 등이 없는 경우 발생된다.<br>
	 * <br>
	 */
	public static final String NO_PROVIDER = "4002";

	/**
	 * 유입된 pfx 파일이 KeyStore 규격에 맞지 않는 PKCS#12 정보인 경우 발생된다.<br>
	 * <br>
	 */
	public static final String INVALID_PKCS12_FORMAT = "4003";

	/**
	 * 개인키 복호화 이후에 얻은 ASN.1 구조가 KeyStore 규격에 맞지 않는 ASN.1 정보인 경우
	 * 발생된다.<br>
	 * <br>
	 */
	public static final String INVALID_ASN1_FORMAT = "4004";

	/**
	 * Base64 Encoding 에러 이다<br>
	 * <br>
	 */
	public static final String FAIL_TO_BASE64_ENCODE = "4005";

	/**
	 * Base64 Decoding 에러 이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_BASE64_DECODE = "4006";

	/**
	 * Platform 서명용 Private Key의 passsword를 변경하다 출력 하는 에러 이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_SIGNCERT_CHANGE_PASSWORD = "4007";

	/**
	 * 키관리용 Private Key의 passsword를 변경하다 출력 하는 에러 이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_KMCERT_CHANGE_PASSWORD = "4008";

	/**
	 * encInfo에 저장된 Private Key의 passsword를 변경하다 출력 하는 에러 이다.<br>
	 * <br>
	 */
	public static final String FAIL_TO_GPKI_ENCCERT_CHANGE_PASSWORD = "4009";

	/**
	 * Private의 Password와 Sign용 Cert의 key정보가 맞지 않을 시
	 */
	public static final String NOT_MATCHED_PASSWORD_SIGNPRI_KEY = "4010";
	/**
	 * Private의 Password와 Encrypt cert의 key정보가 맞지 않을 시
	 */
	public static final String NOT_MATCHED_PASSWORD_KMPRI_KEY = "4011";
	/*
	 **** 5000번대 에러코드는 특수문자 처리 관련에서 발생하는 에러 코드임을 의미한다. ****
	 */

	/**
	 * <U+FFFD> 문자열을 허용하지 않는 기능에 대하여 해당 문자열이 들어왔을 시 발생하는 에러
	 */
	public static final String SPECIAL_CHARACTER_INVALID_ARGUMENT_ERROR = "5000";

	/*
	 **** 6000번대 에러코드는 Android에서 발생하는 에러 코드임을 의미한다. 특히, 6100번대는
	 * AndroidKeyManager에서의 에러, 6200번대는 화이트박스에서의 에러이다. ****
	 */

	/**
	 * AndroidKeyManager의 메소드 실행에서 발생할 수 있는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_KEY_MANGER = "6000";

	/**
	 * KeyStore에 접근할 수 없어서 서명키 생성 및 관련 기능을 사용할 수 없을 시 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_ANDROID_KEYSTORE = "6100";

	/**
	 * 지문이 등록되거나 기기의 록화면 설정이 변경될 경우 KeyStore에 저장된 키가 보호된다. 이 때, 키를 사용하면
	 * 에러가 발생한다. 기기 환경 설정에서 지문을 제거하거나 기기 재설치를 통해 해결할 수 있다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_KEY_INVALIDATED_BY_BIOMETRIC_ENROLLMENT = "6101";

	/**
	 * 화이트박스가 암호화는 정상적으로 진행되나 복호화가 되지 않을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_WHITE_BOX = "6200";

	/**
	 * 내부 저장소에 디렉토리가 생성되지 않을 경우 또는 인증서를 저장할 수 없는 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String CANNOT_SAVE_TO_INTERNAL_STORAGE = "6301";

	/**
	 * 인증서 불러오기에 실패했을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_TO_LOAD_CERT = "6302";

	/**
	 * 전달된 인증서 정보 객체가 없을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String NO_CERT_INFO = "6303";

	/**
	 * 인증서의 암호를 변경하는데 실패했을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_TO_CHANGE_PASSWORD = "6304";
	/**
	 * 유효하지 않은 인증서 저장소의 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String INVALID_STORAGE_TYPE = "6305";
	/**
	 * 서명 시 사용되는 외부 저장소에 대해 읽기 권한이 부여되지 않았을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String READ_PERMISSION_NOT_GRANTED = "6306";

	/**
	 * 외부 저장소의 인증서를 내부 저장소에 백업하는데 실패했을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_TO_BACKUP = "6307";

	/**
	 * 서명 시 사용되는 외부 저장소에 대해 쓰기 권한이 부여되지 않았을 경우 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String WRITE_PERMISSION_NOT_GRANTED = "6308";


	/*
	 **** 9000/9900번대 에러코드는 기타에서 발생하는 에러 코드임을 의미한다. ****
	 */

	/**
	 * 라이선스 만료 및 Key길이 오류에 발생하는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String FAIL_TO_VERIFY_LICENSE = "9001";

	/**
	 * 정의되지 않은 알 수 없는 문제일 때 발생되는 에러이다.
	 */
	@SuppressWarnings("WeakerAccess")
	public static final String UNKNOWN_ERROR = "9999";

	/**
	 * Stays "" for constructors without a code, so callers can compare codes without a null check.
	 * Codes are strings grouped by thousands: 1000s shared signing, 2000s PC signing, 3000s PKCS#7
	 * and misc, 4000s cert library, 5000s special characters, 6000s Android, 9000s other. Compare
	 * them with equals, not by number.
	 */
	public String errorCode = "";
	/**
	 * Null after the no-argument, message-only and message-with-cause constructors. Only the
	 * code-carrying and cause-only constructors fill it.
	 */
	public String errorMessage;

	@Deprecated
	public INIXSAFEException() {
		super();
	}

	public INIXSAFEException(String msg) {
		super(msg);
	}

	public INIXSAFEException(String msg, Throwable cause) {
		super(msg, cause);
	}

	public INIXSAFEException(String msg, String errCode) {
		super(msg);
		// Here errorMessage equals getMessage().
		this.errorMessage = msg;
		this.errorCode = errCode;
	}

	public INIXSAFEException(String msg, Throwable cause, String errCode) {
		super(msg, cause);
		// Unlike getMessage(), this also carries the cause. For example, msg "A" with a
		// FileNotFoundException whose message is "x" gives "A\njava.io.FileNotFoundException: x".
		this.errorMessage = msg + "\n" + cause;
		this.errorCode = errCode;
	}

	/**
	 * cause must not be null, because cause.toString() below would throw NullPointerException.
	 * errorCode stays "", and getMessage() also returns cause.toString().
	 */
	public INIXSAFEException(Throwable cause) {
		super(cause);
		this.errorMessage = cause.toString();
	}

	/**
	 * Returns "" when no code was given, unless setErrorCode assigned another value.
	 */
	public String getErrorCode() {
		return errorCode;
	}

	@Deprecated
	public void setErrorCode(String code) {
		// Accepts null, which replaces the "" default that getErrorCode() callers may rely on.
		this.errorCode = code;
	}

	@Deprecated
	public String getErrorMessage() {
		return errorMessage;
	}

	@Deprecated
	public void setErrorMessage(String msg) {
		// Changes only this field. getMessage() keeps the message from construction.
		this.errorMessage = msg;
	}

}
