// Stand-in for the VFSVR (OCSPCD) certificate status server: speaks the binary protocol of
// com.lordara.cpv.vfsvf.VFSVRClient on a loopback port and answers from a StatusList.
package com.lordara.standin.cpv;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Request (big-endian): int length, int 0, int count, then count x {int length, certificate DER}.
 * Reply: int length, then a 3-digit code ("000" ok, "301" a certificate that does not parse), int
 * message length, the message, int count, and per certificate {int 2, 2-digit status: 10 valid, 30
 * revoked, 40 suspended}.
 */
public class VFSVRServer extends StatusServer {
	public VFSVRServer(int port, StatusList list) throws IOException {
		super(port, list, 20000);
	}

	@Override
	protected void serve(Socket s) throws IOException {
		DataInputStream in = new DataInputStream(s.getInputStream());
		in.readInt();
		in.readInt();
		byte[][] ders = new byte[in.readInt()][];
		for (int i = 0; i < ders.length; i++) {
			ders[i] = new byte[in.readInt()];
			in.readFully(ders[i]);
		}
		byte[] reply = answer(ders);
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		out.writeInt(reply.length);
		out.write(reply);
		out.flush();
	}

	byte[] answer(byte[][] ders) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(buf);
		String[] status = new String[ders.length];
		String message = "OK";
		String code = "000";
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			for (int i = 0; i < ders.length; i++) {
				X509Certificate cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(ders[i]));
				status[i] = list.status(cert.getSerialNumber());
			}
		} catch (Exception e) {
			code = "301";
			message = "Invalid certificate: " + e.getMessage();
			status = new String[0];
		}
		out.write(code.getBytes("US-ASCII"));
		out.writeInt(message.length());
		out.write(message.getBytes("US-ASCII"));
		out.writeInt(status.length);
		for (String st : status) {
			out.writeInt(2);
			out.write(st.getBytes("US-ASCII"));
		}
		return buf.toByteArray();
	}

	/** Usage: VFSVRServer port statusListFile */
	public static void main(String[] args) throws Exception {
		VFSVRServer srv = new VFSVRServer(Integer.parseInt(args[0]), StatusList.load(args[1]));
		System.out.println("VFSVR server on 127.0.0.1:" + srv.getPort());
		srv.run();
	}
}
