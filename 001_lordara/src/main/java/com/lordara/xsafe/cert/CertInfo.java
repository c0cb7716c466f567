package com.lordara.xsafe.cert;

import org.jetbrains.annotations.NotNull;

/**
 * Holds one certificate's details in public fields. It is filled piecewise, through the short
 * constructor or through set(), so no field is guaranteed to be non-null.
 */
public class CertInfo {

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 Expired인증서를 건너 뛰도록 한다.<br>
	 * <br>
	 * */
	public static final String FILTER_EXPIRED = "EXPIRED";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 Issuer CN값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_ISSUER_CN = "ISSUER_CN";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 Issuer DN값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_ISSUER_DN = "ISSUER_DN";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 OID값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_OID = "OID";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 OID 별칭값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_OID_ALIAS = "OID_ALIAS";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 Serial Number값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_SERIAL_NUMBER = "SERIAL_NUMBER";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 Serial Number Hex값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_SERIAL_NUMBER_HEX = "SERIAL_NUMBER_HEX";

	/**
	 * 인증서 정보를 필터링할 때 필터링 값으로 Subject DN값을 이용한다.<br>
	 * <br>
	 * */
	public static final String FILTER_SUBJECT_DN = "SUBJECT_DN";

	/**
	 * 인증서가 외부 저장장치에 존재함을 의미한다.<br>
	 * <br>
	 *
	 */
	public static final int EXTERNAL_STORAGE = 0;
	/**
	 * 인증서가 내부 장치에 존재함을 의미한다.<br>
	 * <br>
	 *
	 */
	public static final int INTERNAL_STORAGE = 1;
	/**
	 * 인증서가 화이트박스에 존재함을 의미한다.<br>
	 * <br>
	 *
	 */
	public static final int ATON_WHITEBOX_STORAGE = 2;

	public String type;
	public String issuer;
	/**
	 * After set() this is always "1" or "0". The eight-argument constructor stores whatever string
	 * it is given.
	 */
	public String expire ;
	public String user ;
	public String path ;

	// Signature 관련 멤버 변수 ///////////////////
	@SuppressWarnings("WeakerAccess")
	public String certPath;
	@SuppressWarnings("WeakerAccess")
	public String priPath;

	public String certId;
	public String expireDate;
	public boolean expired;
	public String beforeDate;
	public String serialNumber;
	public String serialNumberHex;
	public String oid;
	public String subjectDn;
	public String issuerDn;
	public int index;
	/**
	 * Expected to be EXTERNAL_STORAGE, INTERNAL_STORAGE or ATON_WHITEBOX_STORAGE. An unset value
	 * is 0, which reads as EXTERNAL_STORAGE.
	 */
	public int storage;

	/**
	 * Always holds the same value as priPath.
	 */
	@SuppressWarnings("unused")
	public String privKeyPath;


	public CertInfo() {
	}

	/**
	 * Leaves certId, expireDate, beforeDate, serial numbers, oid and DNs null, expired false and
	 * storage 0. toString() on such an object reports expire=null&expired=0.
	 */
	public CertInfo(int _index, String _user, String _issuer, String _type, String _expire, String _path,
					String _certPath, String _priPath) {
		super();
		index = _index;
		user = _user;
		issuer = _issuer;
		type = _type;
		expire = _expire;

		path = _path;
		certPath = _certPath;
		priPath = _priPath;
		// Copied once only. Assigning priPath directly afterwards does not update privKeyPath.
		privKeyPath = priPath;
	}

	public CertInfo(int _index, String certId, String _user, String _issuer, String _type,
					boolean _expired, String _expireDate, String _beforeDate, String serialNumber,
					String serialNumberHex, String _path, String _certPath, String _priPath,
					String oid, String subjectDn, String issuerDn, int storage) {

		set(_index, certId, _user, _issuer, _type, _expired, _expireDate, _beforeDate, serialNumber,
				serialNumberHex, _path, _certPath, _priPath, oid, subjectDn, issuerDn, storage);
	}

	/**
	 * Overwrites every field. expire is derived from _expired rather than passed in.
	 */
	public void set(int _index, String certId, String _user, String _issuer, String _type,
					boolean _expired, String _expireDate, String _beforeDate, String _serialNumber,
					String _serialNumberHex, String _path, String _certPath, String _priPath,
					String oid, String subjectDn, String issuerDn, int storage) {
		index = _index;
		this.certId = certId;
		this.user = _user;
		this.issuer = _issuer;
		this.type = _type;
		this.expireDate = _expireDate;
		this.expired = _expired;

		// _expired true gives expire "1", and false gives "0".
		String expFlag = "1";
		if(expired == false)
			expFlag = "0";

		this.expire = expFlag;
		this.beforeDate = _beforeDate;
		this.serialNumber = _serialNumber;
		this.serialNumberHex = _serialNumberHex;
		this.oid = oid;

		this.path = _path;
		this.certPath = _certPath;
		this.priPath = _priPath;
		this.privKeyPath = this.priPath;

		this.subjectDn = subjectDn;
		this.issuerDn = issuerDn;
		this.storage = storage;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	@Override
	@Deprecated
	@NotNull
	public String toString() {
		String expFlag = "1";
		if(!expired) {
			expFlag = "0";
		}

		// Values are joined without encoding, so an '&' or '=' inside a name cannot be told apart
		// from the separators. A null field prints as "null". Note that the key expire carries
		// expireDate, and expired carries the 0/1 flag. Example:
		// index=2&user=A&issuer=B&type=C&expire=D&expired=1&beforeDate=E&serialNumber=F.
		return ("index=" + index + "&user=" + user + "&issuer=" + issuer + "&type=" + type
				+ "&expire=" + expireDate + "&expired=" + expFlag + "&beforeDate=" + beforeDate
				+ "&serialNumber=" + serialNumber);
	}


}
