package com.lordara.xsafe.cert;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 확장 개인키를 관리한다.<br>
 * <br>
 */
public class ExtendedPrivateKeyManager {

	public ExtendedPrivateKeyManager() {
	}

	/**
	 * 확장 개인키 유무를 판별한다.<br>
	 * <br>
	 * @param extPrivKeyPath 확장 개인키의 경로
	 * @return boolean true : 확장 개인키가 있는 경우<br>
	 *                          false : 확장 개인키가 없는 경우
	 */
	@SuppressWarnings("SameParameterValue")
	public boolean isExtPrivateKey(String extPrivKeyPath) {
		// Only existence is checked. A directory at this path also returns true.
		File file = new File(extPrivKeyPath);
		return file.exists();
	}

	/**
	 * 확장 개인키를 입력한 경로에 저장한다.<br>
	 * <br>
	 * @param extPrivKeyPath 확장 개인키가 저장될 경로
	 * @param extPrivateKey  암호화된 확장 개인키
	 */
	@SuppressWarnings("SameParameterValue")
	public void saveExtPrivateKey(String extPrivKeyPath, byte[] extPrivateKey) throws INIXSAFEException {
		// The path must contain a parent directory. Otherwise getParent() returns null and new
		// File(null) throws NullPointerException.
		File file = new File(extPrivKeyPath);
		String parent = file.getParent();

		File caDir = new File(parent);
		// The result is ignored. If the directory still does not exist, the stream below fails
		// with FileNotFoundException, which is reported as FILE_NOT_FOUND.
		caDir.mkdirs();

		// Replaces any existing file at this path.
		try (FileOutputStream fos = new FileOutputStream(extPrivKeyPath)) {
			fos.write(extPrivateKey);
			fos.flush();
		} catch (FileNotFoundException e) {
			throw new INIXSAFEException("확장 개인키 파일을 생성하지 못하였습니다.", e,
					INIXSAFEException.FILE_NOT_FOUND);

		} catch (IOException e) {
			throw new INIXSAFEException("확장 개인키 파일을 생성하는 중 오류가 발생하였습니다.", e,
					INIXSAFEException.FAIL_TO_IO);
		}
	}

}
