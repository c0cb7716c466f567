package com.lordara.core.util;

import com.lordara.core.INISAFECore;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileUtil {
	/** 디렉토리와 파일 이름을 잇는다. */
	public static String completeFileName(String directory, String fileName) {
		return new File(directory, fileName).getPath();
	}

	/** 백업 파일 이름: 원래 이름 뒤에 "." 과 시각(yyyyMMddHHmmssSSS)을 붙인다. */
	public static String backupFileName(String fileName) {
		return fileName + "." + new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date());
	}

	/** src 를 dest 로 복사한다. 없는 디렉토리는 만든다. 실패는 Core 로그에 남기고 넘어간다. */
	public static void backupFile(String src, String dest) {
		try {
			File parent = new File(dest).getAbsoluteFile().getParentFile();
			if (parent != null) parent.mkdirs();
			FileHandler.writeFile(dest, FileHandler.readFile(src));
		} catch (Exception e) {
			INISAFECore.CoreLogger(1, "백업 실패 (" + src + " -> " + dest + ")");
			LogUtil.writeStackTrace(INISAFECore.CoreLogger, e);
		}
	}
}
