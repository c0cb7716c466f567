// Stand-in for the OCSPGD certificate status gateway: speaks the text protocol of
// com.lordara.cpv.manager.impl.OCSPGDCertStatusManager on a loopback port and answers from a
// StatusList.
package com.lordara.standin.cpv;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.math.BigInteger;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Requests: "50" (status) or "80" (user query), a 14-digit time, "0001", the body length in 4
 * digits, then "RACode$SHTTPServer$issuerDN$akiHex$serialHex$ocspUrl$[policy$]". Replies: the same
 * 24-character header, a 3-digit code ("000" ok), one space, then '$'-closed fields: for "50" eleven
 * fields with the status (10, 30, 40) in the sixth, for "80" the code, the owner's ssn and user id.
 * The connection is closed after each reply.
 */
public class OCSPGDGateway extends StatusServer {
	public OCSPGDGateway(int port, StatusList list) throws IOException {
		super(port, list, 15000);
	}

	@Override
	protected void serve(Socket s) throws IOException {
		Reader in = new InputStreamReader(s.getInputStream());
		String header = read(in, 24);
		String body = read(in, Integer.parseInt(header.substring(20, 24)));
		OutputStream out = s.getOutputStream();
		out.write(answer(header.substring(0, 2), body).getBytes());
		out.flush();
	}

	private static String read(Reader in, int n) throws IOException {
		char[] buf = new char[n];
		for (int off = 0; off < n;) {
			int r = in.read(buf, off, n - off);
			if (r < 0)
				throw new IOException("request cut short");
			off += r;
		}
		return new String(buf);
	}

	String answer(String type, String body) {
		String[] f = body.split("\\$", -1);
		String code = "000";
		StringBuilder fields = new StringBuilder();
		if (f.length < 6) {
			code = "900";
		} else {
			BigInteger serial = new BigInteger(f[4], 16);
			if (type.equals("80")) {
				String[] user = list.user(serial);
				if (user == null)
					code = "404";
				else
					fields.append("000$").append(user[0]).append('$').append(user[1]).append('$');
			} else {
				String[] reply = { f[0], "OCSPGD", f[2], f[3], f[4], list.status(serial), "", "", "", "", "" };
				for (String v : reply)
					fields.append(v).append('$');
			}
		}
		String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date());
		return type + stamp + "0001" + String.format("%04d", fields.length()) + code + " " + fields;
	}

	/** Usage: OCSPGDGateway port statusListFile */
	public static void main(String[] args) throws Exception {
		OCSPGDGateway gw = new OCSPGDGateway(Integer.parseInt(args[0]), StatusList.load(args[1]));
		System.out.println("OCSPGD gateway on 127.0.0.1:" + gw.getPort());
		gw.run();
	}
}
