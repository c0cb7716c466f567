package com.lordara.license.policy;

import com.lordara.license.LicenseException;
import com.lordara.license.cons.ConsoleSystem;
import com.lordara.license.cons.OutputHandle;

import java.io.IOException;
import java.util.ArrayList;

/**
 * 콘솔 편집기 도구 모음과 제품 정보 읽기.
 */
public class ConsoleUtil {

	/**
	 * "!" 만 있는 줄로 나뉜 제품 정보들을 읽는다(LicenseEntry 의 형식). 빈 조각은 건너뛴다.
	 */
	public ArrayList parseEntries(String content) throws LicenseException {
		ArrayList entries = new ArrayList();
		String[] parts = content.split("(?m)^!$", -1);
		for (int i = 0; i < parts.length; i++) {
			if (parts[i].trim().length() == 0) continue;
			entries.add(LicenseEntry.parse(parts[i]));
		}
		return entries;
	}

	/** The running console (set by the launcher); the prompts below write and read through it. */
	public static ConsoleSystem system = null;
	public static OutputHandle out = null;

	public static void setSystem(ConsoleSystem sys) {
		system = sys;
		out = sys.getOutputHandle();
	}

	/** Prints the message (nothing for null), then waits for Enter. */
	public static void showMessage(String msg) {
		try {
			if (msg != null) out.println(msg);
			system.getInputHandle().readLine();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** "y" is yes; anything else, or the end of input, is no. */
	public static boolean confirm(String question) {
		String in = readInput(question + " (y/n)");
		return in != null && in.trim().toLowerCase().startsWith("y");
	}

	/** The typed line, or null at the end of input. */
	public static String readInput(String prompt) {
		try {
			out.print(prompt.trim().endsWith(":") ? prompt : prompt + " : ");
			return system.getInputHandle().readLine();
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
	}

	/** Lists the items from 1 and returns the index (from 0) of the one typed, or -1 to cancel. */
	public static int selectIndex(String[] items) {
		try {
			for (int i = 0; i < items.length; i++) out.println("\t -> (" + (i + 1) + ") " + items[i]);
		} catch (IOException e) {
			throw new RuntimeException(e.toString());
		}
		String in = readInput("선택 : ");
		try {
			int idx = Integer.parseInt(in.trim()) - 1;
			return (idx >= 0 && idx < items.length) ? idx : -1;
		} catch (Exception e) {
			return -1;
		}
	}
}
