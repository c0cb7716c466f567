/*
 * Exercises the core utility classes one at a time: URL parsing, string tokenizing, properties
 * loading with grouping and background reload, a second properties classifier, file reading and
 * writing, and the product exception types. Each test builds its inputs in memory or in the JUnit
 * temporary folder. It then asserts on return values, written files or captured output. runMain
 * redirects System.out around a class's main method, and the failure-logging test attaches a
 * java.util.logging handler to the "com.lordara" logger. System.out, the core logger, the added
 * handler and the logging level are put back in finally blocks.
 */
package com.lordara.core.util;

import com.lordara.core.INISAFECore;
import com.lordara.core.data.IniSafeData;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.exception.IniSafeException;
import com.lordara.core.exception.IniSafeRunTimeException;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import static org.junit.Assert.*;

public class CoreUtilTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Calls the static main(String[]) of c by reflection with an empty argument array and returns
	 * what it printed, decoded as UTF-8. An exception from main arrives wrapped in
	 * InvocationTargetException, and System.out is restored either way.
	 */
	private static String runMain(Class<?> c) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			c.getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(old);
		}
		return out.toString("UTF-8");
	}

	@Test
	public void urlDataMainPrintsUrlAndPath() throws Exception {
		String out = runMain(URLData.class);
		String url = "ldap://ds.yessign.or.kr:389/ou=dp4p1,ou=AccreditedCA,o=yessign,c=kr?certificateRevocationList";
		// The expected text is the labelled URL followed by everything after ":389/", which is
		// five characters long, so the second line starts at "ou=". Carriage returns are removed
		// so the check also holds where println ends lines with \r\n.
		assertEquals("output: " + url + "\n" + url.substring(url.indexOf(":389/") + 5) + "\n", out.replace("\r", ""));
	}

	@Test
	public void urlDataParsesAndRejects() throws Exception {
		URLData u = new URLData("http://host:8080/a/b");
		assertEquals("http", u.getProtocol());
		assertEquals("host", u.getHost());
		assertEquals(8080, u.getPort());
		assertEquals("/a/b", u.getFile());
		assertEquals("http://host:8080", u.getURL());
		assertEquals(-1, new URLData("ldap://dir").getPort());
		// The colon in "cn=a:b" lies after the first slash, in the path, so it is not read as a
		// port separator and the host stays "dir".
		assertEquals("dir", new URLData("ldap://dir/cn=a:b").getHost());
		// Each input must be refused: null, nothing before the colon, a single slash, an empty
		// host, an empty port, a port above 65535, and a port that is not a number.
		for (String bad : new String[] { null, ":x", "http:/host", "http://:80", "http://h:", "http://h:70000", "http://h:x" }) {
			try {
				new URLData(bad);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void simpleStringTokenizerMainAndTokens() throws Exception {
		assertEquals("", runMain(SimpleStringTokenizer.class));
		// "a$$b$" splits into "a", "", "b": the doubled delimiter yields an empty token, while the
		// trailing one adds no empty fourth token.
		SimpleStringTokenizer t = new SimpleStringTokenizer("a$$b$", "$");
		List<String> tokens = new ArrayList<String>();
		while (t.hasMoreTokens()) tokens.add(t.nextToken());
		assertEquals(Arrays.asList("a", "", "b"), tokens);
		assertEquals(3, t.countToken());
		// hasTokenth counts from zero, so index 2 is "b" and index 1 is the empty token; index 4
		// lies past the three tokens and throws.
		assertEquals("b", t.hasTokenth(2));
		assertEquals("", t.hasTokenth(1));
		try {
			t.hasTokenth(4);
			fail();
		} catch (Exception expected) {
			assertEquals("count out of bound", expected.getMessage());
		}
		assertEquals("x", new SimpleStringTokenizer("x::y", "::").nextToken());
	}

	private static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes(StandardCharsets.ISO_8859_1));
	}

	@Test
	public void propertiesManagerLoadsSortsConfiguresLoggerAndReloads() throws Exception {
		File f = tmp.newFile("app.properties");
		File backup = tmp.newFolder("backup");
		write(f, "module=one\nSSO.EMAIL=user@mail.example\nSSO.CN=cn\nserver.0.host=127.0.0.1\nserver.0.sequence=0\n"
				+ "server.1.host=127.0.0.2\nserver.1.sequence=1\nserver.1.port=\ninilog4j.level=debug\nproperty_reload_time=100\n");
		// Slot 0 counts confirmFirst calls and slot 1 counts confirmSecond calls; an array is used
		// because the anonymous class can only capture effectively final locals.
		final int[] cycles = new int[2];
		PropertiesManager pm = new PropertiesManager();
		pm.setPropertyFilePath(f.getPath());
		pm.setBackupDirectory(backup.getPath());
		pm.setListAttributesKeyWord(new String[] { "SSO" });
		pm.setGroupAttributyKeyWord("server", "sequence");
		pm.setPropertiesOutCycle(new PropertiesOutCycle() {
			public void confirmFirst() { cycles[0]++; }
			public void confirmSecond() { cycles[1]++; }
		});
		pm.load();
		try {
			assertEquals("one", pm.getSingleProperty("module"));
			assertNull(pm.getSingleProperty("inilog4j.level"));
			assertNull(pm.getSingleProperty("SSO.CN"));
			assertEquals("cn", pm.getListProperty("SSO", "CN"));
			assertArrayEquals(new Object[] { "CN", "EMAIL" }, pm.getSortListProperties("SSO"));
			HashMap g1 = pm.getGroupProperties("1");
			assertEquals("127.0.0.2", g1.get("host"));
			// The empty server.1.port value is left out of its group instead of being stored as
			// "".
			assertFalse(g1.containsKey("port"));
			assertEquals("127.0.0.1", pm.getGroupProperties("0").get("host"));
			assertEquals(Level.FINE, java.util.logging.Logger.getLogger("com.lordara").getLevel());
			assertEquals(1, backup.list().length);

			write(f, "module=two\nproperty_reload_time=100\n");
			// The modification time is moved 10 seconds ahead so the change shows even on file
			// systems with coarse timestamps. The loop then waits up to 100 × 50 ms, that is 5
			// seconds, for the reload to pick it up.
			f.setLastModified(f.lastModified() + 10000);
			for (int i = 0; i < 100 && !"two".equals(pm.getSingleProperty("module")); i++) Thread.sleep(50);
			assertEquals("two", pm.getSingleProperty("module"));
			assertNull(pm.getGroupProperties("0"));
			// Both callbacks must have run at least twice, once for the first load and again for
			// the reload.
			assertTrue(cycles[0] >= 2 && cycles[1] >= 2);
		} finally {
			pm.close();
			// The level is set back to info so the debug level from the file does not stay in
			// force for later tests.
			Properties p = new Properties();
			p.setProperty("inilog4j.level", "info");
			PropertyConfigurator.configure(p);
		}
	}

	@Test
	public void iniConfigClassifiesLikePropertyStore() throws Exception {
		Properties p = new Properties();
		p.setProperty("module", "one");
		p.setProperty("SSO.CN", "cn");
		p.setProperty("SSO.a.b", "basic");
		p.setProperty("server.0.host", "h0");
		p.setProperty("server.0.sequence", "0");
		p.setProperty("server.0.port", "");
		p.setProperty("inilog4j.level", "debug");
		// The value is the UTF-8 bytes of a non-ASCII character held as ISO-8859-1 chars, which is
		// the form Properties has after reading a byte stream; load with "UTF-8" must turn it back
		// into the character.
		p.setProperty("name", new String("가".getBytes("UTF-8"), "ISO-8859-1"));
		IniConfig c = new IniConfig();
		c.setEnumPrefixes(new String[] { "SSO" });
		c.setSectionKeys("server", "sequence");
		// load only takes in the Properties and the charset, and lookups answer only after build,
		// which is why getBasic gives null before it.
		c.load(p, "UTF-8");
		assertNull(c.getBasic("module"));
		c.build();
		assertEquals("one", c.getBasic("module"));
		assertEquals("basic", c.getBasic("SSO.a.b"));
		assertEquals("가", c.getBasic("name"));
		assertNull(c.getBasic("inilog4j.level"));
		assertEquals("cn", c.getEnumValue("SSO", "CN"));
		HashMap g = c.getGroupMap("0");
		assertEquals("h0", g.get("host"));
		assertFalse(g.containsKey("port"));
	}

	@Test
	public void fileHandlerReadsWritesCopiesRenames() throws Exception {
		File a = new File(tmp.getRoot(), "a.bin");
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++) data[i] = (byte) i;
		FileHandler.writeFile(a.getPath(), data);
		assertArrayEquals(data, FileHandler.readFile(a.getPath()));
		FileHandler h = new FileHandler(a.getPath());
		assertArrayEquals(data, h.readAll());
		File b = new File(tmp.getRoot(), "b.bin");
		// b first holds two bytes; doCopy must replace them rather than append for b to equal a
		// afterwards.
		h.write(b.getPath(), new byte[] { 1, 2 });
		h.doCopy(a, b);
		assertArrayEquals(data, h.readAll(b.getPath()));
		File c = new File(tmp.getRoot(), "c.bin");
		h.renameFile(b.getPath(), c.getPath());
		assertFalse(b.exists());
		assertArrayEquals(data, FileHandler.readFile(c.getPath()));
	}

	@Test
	public void fileHandlerFailuresGoToCoreLog() throws Exception {
		final List<String> logged = new ArrayList<String>();
		Handler h = new Handler() {
			public void publish(LogRecord r) { logged.add(r.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		java.util.logging.Logger.getLogger("com.lordara").addHandler(h);
		INISAFECore.setCoreLogger(Logger.getLogger(CoreUtilTest.class));
		String missing = new File(tmp.getRoot(), "none").getPath();
		try {
			FileHandler.readFile(missing);
			fail();
		} catch (INICoreException e) {
			// The static readers wrap failures in INICoreException, whose message starts with the
			// underlying exception's class name.
			assertTrue(e.getMessage().startsWith("FileNotFoundException"));
		} finally {
			INISAFECore.setCoreLogger(null);
			java.util.logging.Logger.getLogger("com.lordara").removeHandler(h);
		}
		assertTrue(logged.get(0).contains(missing));
		try {
			FileHandler.writeFile(tmp.getRoot().getPath(), new byte[1]);
			fail();
		} catch (INICoreException e) {
			assertTrue(e.getMessage().startsWith("IOException"));
		}
		try {
			// The instance readAll does not wrap, so the IOException reaches the caller unchanged.
			new FileHandler().readAll(missing);
			fail();
		} catch (java.io.IOException expected) {
		}
	}

	@Test
	public void iniSafeExceptionsGiveCodesAndTexts() {
		IniSafeData d = new IniSafeData();
		d.setString("k", "v");
		IniSafeException e = new IniSafeException(new RuntimeException("cause"), 42, "msg", d);
		assertEquals(42, e.getErrorCode());
		// With no product name set, the code gets the prefix "INI" and is padded to five digits,
		// so 42 becomes "INI_00042".
		assertEquals("INI_00042", IniSafeException.expressErrorCode(42));
		IniSafeException.initProductName("INISAFESign");
		IniSafeException.initProductVersion("1.0");
		assertEquals("SAFESign_00042", IniSafeException.expressErrorCode(42));
		IniSafeException.initProductShortName("ISS");
		assertEquals("\n#INISAFESign v1.0 [ISS_00042] \n=======================================\n@INISAFE DATA\n{k}=v\n"
				+ "=======================================\n- Error Message : msg\njava.lang.RuntimeException: cause", e.toString());
		IniSafeRunTimeException r = new IniSafeRunTimeException(7, "bad");
		// The names set on IniSafeException do not reach this class: its name and version still
		// print as null, its code uses "INI", and the final line reads null with no cause given.
		assertEquals("#null vnull [INI_00007] \n#Error Message : bad\nnull", r.toString());
		assertEquals(7, r.getErrorCode());
		assertEquals("bad", r.getErrorMessage());
	}
}
