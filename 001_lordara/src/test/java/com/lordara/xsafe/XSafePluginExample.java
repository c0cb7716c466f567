package com.lordara.xsafe;

import com.lordara.standin.cmp.StandInCA;
import com.lordara.xsafe.cert.XSafeFlutterPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

/**
 * The Flutter side's part, under Robolectric: the app's method-channel handler creates the plug-in
 * with the application Context and answers the Dart calls with it. The CA is the stand-in on a
 * loopback port; no licence is installed, so the certificate list stays empty.
 * Run (at the root): mvn -B -q test -Dtest=XSafePluginExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class XSafePluginExample {
	XSafeFlutterPlugin plugin;

	/** What MethodChannel.MethodCallHandler.onMethodCall does: a method name and its arguments in, a result out. */
	Object onMethodCall(String method, Map<String, Object> args) throws Exception {
		switch (method) {
		case "getVersion":
			return plugin.getVersion();
		case "mapCaType":
			return plugin.mapCaType((Integer) args.get("caType"));
		case "issueCertWithCmp":
			return plugin.issueCertWithCmp((Integer) args.get("caType"), (String) args.get("ip"), (Integer) args.get("port"),
					(String) args.get("refNum"), (String) args.get("authCode"), ((String) args.get("password")).toCharArray(), 0);
		case "issueCertWithPkcs10":
			return plugin.issueCertWithPkcs10((String) args.get("subject"), ((String) args.get("password")).toCharArray(),
					(Integer) args.get("keySize"), 0);
		case "getCertInfoList":
			return plugin.getCertInfoList(null, null, null, null, null, null);
		default:
			throw new UnsupportedOperationException(method);
		}
	}

	Object call(String method, Object... keyValues) throws Exception {
		Map<String, Object> args = new HashMap<String, Object>();
		for (int i = 0; i < keyValues.length; i += 2) {
			args.put((String) keyValues[i], keyValues[i + 1]);
		}
		Object result = onMethodCall(method, args);
		String text = String.valueOf(result);
		System.out.println(method + " -> " + (text.length() > 120 ? text.substring(0, 120) + "..." : text));
		return result;
	}

	@Test
	public void run() throws Exception {
		plugin = new XSafeFlutterPlugin(RuntimeEnvironment.getApplication());
		StandInCA ca = new StandInCA("yessign", "1.2.410.200005.1.1.1");
		ca.register("1000000001", "AUTHCODE1", "hong");
		int port = ca.start(0);
		try {
			call("getVersion");
			call("mapCaType", "caType", 3);
			call("issueCertWithCmp", "caType", 3, "ip", "127.0.0.1", "port", port, "refNum", "1000000001",
					"authCode", "AUTHCODE1", "password", "pw1234!!");
			call("issueCertWithPkcs10", "subject", "CN=hong,OU=personal,O=Lordara,C=KR", "password", "pw1234!!", "keySize", 2048);
			call("getCertInfoList");
		} finally {
			ca.stop();
		}
	}
}
