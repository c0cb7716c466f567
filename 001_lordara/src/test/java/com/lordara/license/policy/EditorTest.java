/*
 * Feeds scripted keystrokes into the licence editor's console panels and checks both the printed
 * text and the entries the panels hold afterwards. Each run call installs a new ConsoleSystem over
 * a byte-array input in ConsoleUtil, then runs the file panel until the script is used up. The
 * panels are built on a test's first run and kept in the files field, so later runs in the same
 * test see the entries earlier runs left. The static preset caches in LicenseFilePanel and
 * LicenseChecker are cleared before each test so that presets load again. The last tests call
 * LicenseChecker directly on parsed entry text.
 */
package com.lordara.license.policy;

import com.lordara.license.cons.ConsoleSystem;
import com.lordara.license.cons.OutputHandle;
import com.sun.net.httpserver.HttpServer;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.*;

/** Drives the licence-file editor's real panels through the console handles. */
public class EditorTest {
	/**
	 * A per-test directory for the licence files the tests write; JUnit deletes it after each
	 * test.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance per test method, so this starts null in each test and then lives
	 * across that test's runs.
	 */
	LicenseFilePanel files;

	@Before
	public void presetsFromTheFile() {
		// Both static preset caches are cleared so each test loads presets afresh instead of
		// seeing what an earlier test or the URL loader left.
		LicenseFilePanel.productInfos = null;
		LicenseChecker.setProducts(null);
	}

	/** Runs the editor on the scripted input until it ends; returns what it printed. */
	String run(String script) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConsoleSystem sys = new ConsoleSystem(new ByteArrayInputStream(script.getBytes()), out);
		// Every run swaps in a new console system, while the panels built on the first run stay in
		// place.
		ConsoleUtil.setSystem(sys);
		if (files == null) {
			files = new LicenseFilePanel();
			// The edit panel is built but not kept; the tests reach it only through the menu.
			new ProductEditPanel();
		}
		sys.setPanel(files);
		// The tests rely on run returning once the scripted input ends.
		sys.run();
		return out.toString();
	}

	LicenseEntry entry(int i) {
		// The cast is needed because products holds untyped elements.
		return (LicenseEntry) files.products.get(i);
	}

	@Test
	public void startsAndHelpListsTheEntries() throws Exception {
		String out = run("h\n\n");
		// The header shows an empty file name because nothing has been opened yet.
		assertTrue(out.startsWith("\n[라이센스 파일 관리]\n라이센스 파일 : \n공통부 입력\n"));
		assertTrue(out.contains("(1) 라이센스 파일") && out.contains("(7) 라이센스 파일 생성"));
	}

	@Test
	public void newAndOpenFile() throws Exception {
		String lic = "<version>2.1</version>\n<licensed-products>product=COMMON\ndomain=example.com\n!\n"
		             + "product=INISAFESign(J)\n!\n</licensed-products>\n<signature>AAAA</signature>\n";
		File bad = tmp.newFile("bad.lic");
		Files.write(bad.toPath(), lic.getBytes());
		String missing = new File(tmp.getRoot(), "none.lic").getPath();

		// Each 1 then 2 asks to open a file: a blank path falls back to lordara.lic in the working
		// directory, then a missing path is tried, then the badly signed file, where y continues
		// reading and n then declines.
		String out = run("1\n2\n\n\n1\n2\n" + missing + "\n\n1\n2\n" + bad + "\ny\nn\n");
		assertTrue(out.contains(new File("lordara.lic").getAbsolutePath() + " 는 존재하지 않습니다"));
		assertTrue(out.contains(missing + " 는 존재하지 않습니다"));
		assertTrue(out.contains("전자서명이 올바르지 않습니다. 계속 읽으시겠습니까?"));
		// Declining at the second prompt leaves the product list empty.
		assertEquals(0, files.products.size());

		// Answering y at both prompts reads the file despite the signature, and the header then
		// shows the opened path.
		out = run("1\n2\n" + bad + "\ny\ny\n\n");
		assertTrue(out.contains("정상적으로 정보를 읽어들였습니다"));
		assertTrue(out.endsWith("라이센스 파일 : 파일 열기 : " + bad.getAbsolutePath()
		                        + "\n공통부 입력\n제품 라이센스 정보 추가\n제품 라이센스 정보 삭제\n제품 라이센스 정보 편집\n미리 보기\n라이센스 파일 생성\ninput (h : help) : "));
		assertEquals("INISAFESign(J)", entry(1).getProduct());

		// 1 then 1 starts a new file, which clears the loaded entries.
		run("1\n1\n");
		assertEquals(0, files.products.size());
	}

	@Test
	public void editCommonAddEditAndDeleteProducts() throws Exception {
		// COMMON; a preset with a period; a typed product with host IPs; an edit that is cancelled
		String out = run("2\n2\nexample.com\n5\n3\n14\n"
		                 + "3\n2\n7\n4\n8\n2024.01.01\n9\n2099.12.31\n14\n"
		                 + "3\n4\nMine\n1\nSign now!\n6\n10.0.0.1, 10.0.0.2#web\n5\n4\n14\n"
		                 + "5\n3\n2\nother.com\n15\n4\n1\n\n5\n1\n\n");
		// The add menu lists the presets read from the file and ends with a choice for typing a
		// product name.
		assertTrue(out.contains("추가할 제품을 선택하십시오\n\t -> (1) COMMON\n\t -> (2) INISAFESign(J)\n\t -> (3) INISAFEXSafe\n\t -> (4) (제품명 직접입력)"));
		assertTrue(out.contains("공통부는 삭제할 수 없습니다"));
		assertTrue(out.contains("\"메뉴의 \"공통부 입력\"을 선택하십시오."));
		assertEquals(3, files.products.size());
		// host.ip.mode=1 appears although it was never typed, so a new entry carries it by
		// default.
		assertEquals("product=COMMON\ndomain=example.com\nhost.ip.mode=1\n", entry(0).toString());
		// The comma-separated IPs become one host.ip line each, with the #web suffix kept.
		assertEquals("product=Mine\nservice=Sign now!\nhost.ip.mode=2\nhost.ip=10.0.0.1\nhost.ip=10.0.0.2#web\n", entry(2).toString());

		// the entries as the editor saves them read back the same, each product completed by COMMON
		StringBuffer buf = new StringBuffer();
		// Each entry is followed by the ! separator, the form the licence text itself uses.
		for (int i = 0; i < 3; i++) buf.append(entry(i)).append("!\n");
		LicenseManager_v20 m = new LicenseManager_v20(buf.toString());
		LicenseEntry sign = (LicenseEntry) m.entriesByProduct.get("INISAFESign(J)");
		// The preset gains domain and host.ip.mode from COMMON, and the typed dates gain
		// start-of-day and end-of-day times.
		assertEquals("product=INISAFESign(J)\ndomain=example.com\nhost.ip.mode=1\nperiod.mode=2\n"
		             + "period.start=2024.01.01 00:00:00\nperiod.end=2099.12.31 23:59:59\n", sign.toString());
		// doVerify must not throw, because the period runs from 2024 to 2099 and so covers the
		// current date.
		m.createVerifier("INISAFESign(J)").doVerify();

		// 4 asks to delete: entry 3 goes with y, then deleting entry 2 is answered n, so two
		// entries remain.
		run("4\n3\ny\n4\n2\nn\n");
		assertEquals(2, files.products.size());
		assertEquals("INISAFESign(J)", entry(1).getProduct());
	}

	@Test
	public void previewShowsTheEffectivePolicyAndTheRawText() throws Exception {
		// The first 6 then 1 previews with no entries yet and gets the no-mapping message; after
		// COMMON and a typed product, 6 1 shows the effective policy and 6 2 shows the raw text.
		String out = run("6\n1\n\n2\n2\nexample.com\n14\n3\n4\nMine\n6\n10.0.0.1\n5\n4\n14\n6\n1\n\n6\n2\n\n");
		assertTrue(out.contains("맵핑되어 있는 정보가 없습니다."));
		// The product's service prints as null because none was typed.
		assertTrue(out.contains(" * 도메인 : example.com\n * 라이센스 제품 목록 : \n\t-Mine : null\n\t\t-IP 검증 수준 : 차단\n"
		                        + "\t\t\t-허용호스트IP : 10.0.0.1\n\t\t-API 허용 수준 : 검증안함\n"));
		assertTrue(out.contains("선택 : product=COMMON\ndomain=example.com\nproduct=Mine\nhost.ip.mode=2\nhost.ip=10.0.0.1\n"));
	}

	@Test
	public void createShowsTheChallengeAndRefusesTheCode() throws Exception {
		String out = run("3\n4\nMine\n14\n7\n123456\n\n");
		// The challenge is six digits with no leading zero.
		assertTrue(out.matches("(?s).*Challenge : [1-9][0-9]{5}\nH\\.SECRET : Invalid code\n.*"));
		// The check looks in the working directory, under the default file name the editor also
		// tried on open.
		assertFalse(new File("lordara.lic").exists());
	}

	@Test
	public void presetsComeFromTheProductsUrlElseTheFile() throws Exception {
		// Port 0 asks the operating system for a free port, which is read back from getAddress
		// below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/products", x -> {
			byte[] b = "product=COMMON\n!\nproduct=FromServer\n!\n".getBytes();
			x.sendResponseHeaders(200, b.length);
			x.getResponseBody().write(b);
			x.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/products";
		// System streams are saved because main reads and prints through them; the finally block
		// puts them back.
		InputStream in = System.in;
		PrintStream out = System.out;
		try {
			// the launcher, given the URL, starts the loader and ends with its input
			System.setIn(new ByteArrayInputStream(new byte[0]));
			System.setOut(new PrintStream(new ByteArrayOutputStream()));
			LicenseEditor.main(new String[] { url });
			// main starts the loader thread with the URL, and joining waits until it has fetched
			// the products.
			LicenseChecker.cacheThread.join();
			assertEquals("FromServer", ((LicenseEntry) LicenseChecker.loadProducts().get(1)).getProduct());
		} finally {
			System.setIn(in);
			System.setOut(out);
			server.stop(0);
		}
		// With the cache cleared and no URL given, the loader falls back to the presets file,
		// whose third entry is checked.
		LicenseChecker.setProducts(null);
		LicenseChecker.startCacheLoader();
		LicenseChecker.cacheThread.join();
		assertEquals("INISAFEXSafe", ((LicenseEntry) LicenseChecker.cachedProducts.get(2)).getProduct());
	}

	/**
	 * expect is a bit mask over the three results: bit 0 for checkCommonPresent, bit 1 for
	 * checkConflicts and bit 2 for validateAll; for example 6 expects false, true, true.
	 */
	String check(String entries, int expect) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		LicenseChecker c = new LicenseChecker(new ConsoleUtil().parseEntries(entries), new OutputHandle(out));
		// The three checks write to the same output, so its text gathers all their reports.
		boolean[] results = { c.checkCommonPresent(), c.checkConflicts(), c.validateAll() };
		// The output text serves as the assert message, so a failure shows the reports.
		for (int i = 0; i < 3; i++) assertEquals(out.toString(), (expect & (1 << i)) != 0, results[i]);
		return out.toString();
	}

	@Test
	public void checkerReportsOnTheEntries() throws Exception {
		// Without COMMON only the first check fails (6 is binary 110).
		assertTrue(check("product=A\ngrant=x\ndomain=d\n!\n", 6).contains("[필수] 공통부 입력이 누락되었습니다."));

		// 5 expects the conflict check to fail: the two B entries have nothing to tell them apart,
		// and the two C entries share 10.0.0.2.
		String out = check("product=COMMON\ndomain=d\n!\nproduct=A\n!\nproduct=B\ngrant=x\n!\nproduct=B\ngrant=y\n!\n"
		                   + "product=C\nhost.ip.mode=2\nhost.ip=10.0.0.1|10.0.0.2\n!\n"
		                   + "product=C\nhost.ip.mode=2\nhost.ip=10.0.0.2#b\n!\n", 5);
		assertTrue(out.contains("[오류(정책준수)] 제품(A)의 제한 정책이 없고"));
		assertTrue(out.contains("[오류(치명적)] 동일 제품(B)에 맵핑할 대상이 모호합니다. \n\t=> 호스트IP검증레벨이"));
		assertTrue(out.contains("동일 제품에 등록된 IP가 같습니다 - \"10.0.0.2\""));
		assertFalse(out.contains("\"10.0.0.1\""));
		assertTrue(out.contains("[권장] A(null)의 서비스(용도)명 입력이 누락") && out.contains("[권장] A(null)의 검증주기 입력이 누락"));

		// 3 expects validation to fail: D sets blocking modes with no hosts, end date or APIs, and
		// nothing gives a domain; service and check.period are set, so no recommendations appear.
		out = check("product=COMMON\n!\nproduct=D\nservice=s\ngrant=g\ncheck.period=once\nhost.ip.mode=2\nperiod.mode=2\n"
		            + "period.start=2024.01.01 00:00:00\napi.mode=2\n!\n", 3);
		assertTrue(out.contains("[필수] D의 도메인명 입력이 누락되었습니다."));
		assertTrue(out.contains("D(s)의 호스트IP검증레벨을 [차단]으로 설정하였지만 등록된 호스트IP 값이 없습니다."));
		assertTrue(out.contains("D(s)의 유효기간검증레벨을 [차단]으로 설정하였지만 설정된 유효기간[종료]일이 없습니다."));
		assertTrue(out.contains("D(s)의 API검증레벨을 [차단]으로 설정하였지만 설정된 등록된 API가 없습니다."));
		assertFalse(out.contains("[권장]"));

		// a period that has ended is reported but passes
		out = check("product=COMMON\ndomain=d\nservice=s\ncheck.period=once\n!\nproduct=E\nperiod.mode=2\n"
		            + "period.start=2020.01.01 00:00:00\nperiod.end=2020.12.31 00:00:00\n!\n", 7);
		assertTrue(out.contains("E(s)의 유효기간검증레벨을 [차단]으로 설정하였지만 설정된 유효기간은 현재 시스템날짜에 유효하지 않습니다."));
	}
}
