package com.lordara.core.e2e;

import com.lordara.core.INISAFECore;
import com.lordara.core.crypto.INICipher;
import com.lordara.pki.util.Base64Util;
import com.lordara.pki.util.Hex;

import java.io.Serializable;
import java.security.NoSuchAlgorithmException;

/**
 * 일종의 치환 암호. 확장 E2E 값의 복호화에는 SEED를 사용한다.
 */
public class IniPluginPermutationTable implements Serializable {
	private static final long serialVersionUID = -4968428517368605385L;
	public static String transformation = "SEED/ECB/NoPadding";
	public char[] alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~"
			.toCharArray();
	public char[] substitutionChars = new char[94];
	public byte[] sessionKey = null;
	public IniPluginLogger logger = null;
	private String instanceTransformation = null;

	public IniPluginPermutationTable(long seed, byte[] e2e_sessionKey) {
		make(seed);
		this.sessionKey = e2e_sessionKey;
	}

	public IniPluginPermutationTable(long seed, byte[] e2e_sessionKey, IniPluginLogger logger) {
		this.sessionKey = e2e_sessionKey;
		this.logger = logger;
		make(seed);
	}

	public IniPluginPermutationTable(long seed, byte[] e2e_sessionKey, String transformation, IniPluginLogger logger) {
		this.sessionKey = e2e_sessionKey;
		this.logger = logger;
		this.instanceTransformation = transformation;
		make(seed);
	}

	/**
	 * seed 값에 따라 치환을 위한 셋트를 만든다.
	 * 
	 * @param seed 치환셋트를 만들기 위한 난수생성에 사용되는 난수
	 */
	public void make(long seed) {
		IniPluginE2ERandom rand = new IniPluginE2ERandom();
		rand.init(seed);

		int limit = 4;
		int[] status = new int[limit];
		status[0] = 10; // 0~9
		status[1] = 26; // A~Z
		status[2] = 26; // a~z
		status[3] = 32; // etc

		String alphabet = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}~";
		int arraymoves = 0;
		for (int i = 0; i < limit; i++) {
			// 반복 횟수는 줄어들기 전의 그룹 크기로 고정한다
			int count = status[i];
			for (int j = 0; j < count; j++) {
				int loop = rand.next() % status[i];

				substitutionChars[arraymoves++] = alphabet.charAt(loop);
				status[i]--;

				alphabet = alphabet.substring(0, loop) + alphabet.substring(loop + 1);
			}
		}
		if (logger != null && IniPluginLogger.isDebug()) {
			IniPluginLogger.debug("", "", "Plugin", "원본셋 : " + new String(this.alphabet));
			IniPluginLogger.debug("", "", "Plugin", "치환셋 : " + new String(substitutionChars));
		}
	}

	/**
	 * 문자열을 치환셋트에 따라 치환한다. 내부적으로 암호화할때 사용하는 메쏘드.
	 */
	public String encode(String msg) {
		if (msg == null || msg.length() == 0)
			return msg;

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < msg.length(); i++) {
			int index = 0;
			for (index = 0; index < alphabet.length; index++) { // search convert string
				if (alphabet[index] == msg.charAt(i)) {
					result.append(substitutionChars[index]);
					break;
				}
			}

			// 공백 문자는 그대로 둔다
			if (msg.charAt(i) == ' ') {
				IniPluginLogger.debug("", "", "Plugin", "enter space key by user..");
				result.append(' ');
			} else if (index == alphabet.length) {
				result.append('\0');
			}
		}

		return result.toString();
	}

	/**
	 * 문자열을 E2E로 보호할 부분만을 선택해서 암호화한다.
	 * 
	 * @param msg
	 * @param s
	 *            시작 위치, -1이면 처음부터
	 * @param e
	 *            끝 위치, -1이면 끝까지
	 */
	public String encode(String msg, int s, int e) {
		if (msg == null || msg.length() == 0)
			return msg;

		int startIndex = s == -1 ? 0 : s;
		int endIndex = e == -1 ? msg.length() - 1 : e;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < msg.length(); i++) {
			if (i < startIndex || i > endIndex) {
				result.append(msg.charAt(i));
				continue;
			}
			int index = 0;
			for (index = 0; index < alphabet.length; index++) { // search convert string
				if (alphabet[index] == msg.charAt(i)) {
					result.append(substitutionChars[index]);
					break;
				}
			}

			// 공백 문자는 그대로 둔다
			if (msg.charAt(i) == ' ') {
				IniPluginLogger.debug("", "", "Plugin", "enter space key by user..");
				result.append(' ');
			} else if (index == alphabet.length) {
				result.append('\0');
			}

		}

		return result.toString();
	}

	/**
	 * 문자열을 치환셋트에 따라 치환하여 복호화한다. 내부적으로 복호화할 때 사용하는 메쏘드.
	 */
	public String decode(String msg) {
		if (msg == null || msg.length() == 0)
			return msg;

		StringBuffer result = new StringBuffer();
		for (int i = 0; i < msg.length(); i++) {
			int index = 0;
			for (index = 0; index < substitutionChars.length; index++) {
				if (substitutionChars[index] == msg.charAt(i)) {
					result.append(alphabet[index]);
					break;
				}
			}

			// 공백 문자는 그대로 둔다
			if (msg.charAt(i) == ' ') {
				IniPluginLogger.debug("", "", "Plugin", "enter space key by user..");
				result.append(' ');
			} else if (index == alphabet.length) {
				result.append('\0');
			}
		}

		return result.toString();
	}

	/**
	 * 문자열을 E2E로 보호할 부분만을 선택해서 복호화한다.
	 * 
	 * @param msg
	 * @param s
	 *            시작 위치, -1이면 처음부터
	 * @param e
	 *            끝 위치, -1이면 끝까지
	 */
	public String decode(String msg, int s, int e) {
		if (msg == null || msg.length() == 0)
			return msg;

		int startIndex = s == -1 ? 0 : s;
		int endIndex = e == -1 ? msg.length() - 1 : e;
		StringBuffer result = new StringBuffer();
		for (int i = 0; i < msg.length(); i++) {
			if (i < startIndex || i > endIndex) {
				result.append(msg.charAt(i));
				continue;
			}
			int index = 0;
			for (index = 0; index < substitutionChars.length; index++) {
				if (substitutionChars[index] == msg.charAt(i)) {
					result.append(alphabet[index]);
					break;
				}
			}

			// 공백 문자는 그대로 둔다
			if (msg.charAt(i) == ' ') {
				IniPluginLogger.debug("", "", "Plugin", "enter space key by user..");
				result.append(' ');
			} else if (index == alphabet.length) {
				result.append('\0');
			}
		}
		return result.toString();
	}

	/**
	 * 확장 E2E값을 복호화한다.
	 * 
	 * @param enc_value 24자 단위의 Base64 암호문을 이어 붙인 값
	 * @return 복호화된 문자열, 길이가 올바르지 않으면 null
	 */
	public String ext_decrypt(String enc_value) {
		IniPluginLogger.debug("", "", "plugin", "#############막 들어온 enc ::  " + enc_value);
		INISAFECore.CoreLogger(4, "#############막 들어온 enc ::  " + enc_value);

		if (enc_value == null)
			return null;

		// 확장 E2E 값의 길이가 올바를 경우에만 복호화를 시도한다.
		// (확장 E2E 값의 길이는 항상 24의 배수 이어야 한다.)
		if (enc_value.length() > 0 & enc_value.length() % 24 > 0) {
			IniPluginLogger.error("", "", "1plugin", "확장 E2E 값의 길이가 올바르지 않아 복호화를 시도할 수 없습니다.(24의 배수가 되어야 함.) 길이 정보 : " + enc_value.length());
			IniPluginLogger.error("", "", "2plugin", "전체 암호 메시지 : " + enc_value);
			return null; // E2E 값 전체 복호화를 시도하지 않는다.
		}

		IniPluginLogger.debug("", "", "plugin", "enc value in ext_decrypt ::  " + enc_value);

		String transformation = instanceTransformation != null ? instanceTransformation : IniPluginPermutationTable.transformation;
		String tempStr = "";
		int i = 0;
		int index = 0;

		StringBuffer result = new StringBuffer();

		// 전체를 디코딩 하지 않고, 24 바이트 단위로 자른다.
		// result 값에 복호화된 문자를 합치고, enc_value 값의 길이 분만큼 루프를 돈다.
		for (i = 0; i < enc_value.length();) {
			tempStr = enc_value.substring(i, i + 24);
			i = i + 24;

			IniPluginLogger.debug("", "", "plugin", "tempStr 24byte로 자른 값 ::  " + tempStr);

			byte[] temp2 = null;
			byte[] encrypt_value_dec = null;

			try {
				// Base64 디코딩
				temp2 = Base64Util.decode(tempStr.getBytes());
			} catch (Exception e) {
				IniPluginLogger.error("", "", "3plugin", "확장 E2E 값 중 " + index + " 번째 암호문의 Base64 Decoding 에 실패했습니다.");
				IniPluginLogger.error("", "", "4plugin", "현재 암호 메시지 : " + tempStr);
				return result.toString();
			}

			try {
				try {
					INICipher cipher = new INICipher();
					encrypt_value_dec = cipher.Symmetric_decrypt(sessionKey, "dummyvalude".getBytes(), transformation, "SEED", temp2, "Lordara");

					IniPluginLogger.debug("", "", "dec_plugin", "dec[1] :: " + encrypt_value_dec[1]);

					// 복호화 결과의 두 번째 바이트는 블록 순번, 첫 번째 바이트는 문자
					if (encrypt_value_dec[1] != index) {
						IniPluginLogger.error("", "", "4plugin", "확장 E2E 값 중 " + index + " 번째 암호문의 index 가 올바르지 않습니다. 복호화 결과 : " + Hex.dumpHex(encrypt_value_dec, ' '));
						return result.toString();
					}

					result.append((char) encrypt_value_dec[0]);
					index++;

					continue;
				} catch (NoSuchAlgorithmException algoExcep) {
					IniPluginLogger.error("", "", "plugin",
							"[" + transformation + "] 알고리즘을 찾을 수 없습니다.");
					return result.toString();
				} catch (Exception e) {
					IniPluginLogger.error("", "", "5plugin", "확장 E2E 값을 복호화 하던 도중 오류가 발생했습니다.");
					IniPluginLogger.error("", "", "6plugin", "전체 암호 메시지 : " + enc_value);
					IniPluginLogger.error("", "", "7plugin", "암호 알고리즘 : [" + transformation + "]");
					IniPluginLogger.error("", "", "8plugin", "현재 암호 메시지 : " + tempStr);
					return result.toString();
				}
			} catch (Exception e) {
				// 오류 기록 도중 다시 예외가 난 경우
				IniPluginLogger.error("", "", "plugin", "확장 E2E 값 중 " + index + " 번째 암호문을 복호화 하는 도중 오류가 발생했습니다");
				IniPluginLogger.error("", "", "plugin", "암호 알고리즘 : [" + transformation + "]");
				IniPluginLogger.error("", "", "plugin", "전체 암호 메시지 : " + enc_value);
				IniPluginLogger.error("", "", "plugin", "현재 암호 메시지 : " + tempStr);
				return result.toString();
			}
		}

		IniPluginLogger.debug("", "", "##ext_decrypt", "복호화 결과 길이 ::  " + result.length());

		return result.toString();

	}

}
