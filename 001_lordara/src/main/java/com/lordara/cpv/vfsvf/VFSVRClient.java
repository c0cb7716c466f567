/*
 * Sends certificates in DER form to a status server over a TCP socket and parses a per-certificate
 * status reply. The static verify overloads turn X509Certificate or PEM input into DER byte arrays
 * and all lead to the byte[][] overload. That overload builds a client, calls initialize to
 * connect, calls requestRAW to send and parse, takes the status array and closes the connection in
 * a finally block. requestRAW stores its parsed results in instance fields that the getters
 * return, so initialize must run before requestRAW, which needs the streams it opens.
 */
package com.lordara.cpv.vfsvf;

import com.lordara.core.INISAFECore;
import com.lordara.cpv.util.SocketManager;
import com.lordara.pki.util.Base64Util;
import com.lordara.pki.util.Hex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class VFSVRClient {

	/**
	 * PEM(Private Enhancced Mail) 형식 BEGIN 구분자
	 */
	static public String pemBegin = "-----BEGIN CERTIFICATE-----";

	/**
	 * PEM(Private Enhancced Mail) 형식 END 구분자
	 */
	static public String pemEnd = "-----END CERTIFICATE-----";

	/**
	 * 온라인 상태 조회 에러 코드
	 */
	static public String OCSP_ERRCODE = "999";

	/**
	 * Host and port come from the constructor; a null host is replaced with the loopback address
	 * in initialize.
	 */
	public String host;
	public int port;
	/**
	 * Null until initialize succeeds; close releases them.
	 */
	public Socket socket;
	public java.io.DataInputStream input;
	public java.io.DataOutputStream output;

	/**
	 * Set only once requestRAW has parsed a whole response, so they stay null, or keep earlier
	 * values, after a failed exchange.
	 */
	public String resCode = null;
	public String resMessage = null;
	/**
	 * One entry per response record, in record order; revokedDate and revokeReason entries stay
	 * null for records of two bytes or fewer.
	 */
	public String status[] = null;
	public String revokedDate[] = null;
	public String revokeReason[] = null;

	public static String verify(String puburl, String pubdn,
			String svrListLocalIP, int svrListPort, byte derArray[])
			throws VFSVRException {
		// A single certificate is sent as a one-element batch, and the first status of the result
		// is returned.
		String verifyArray[] = verify(puburl, pubdn, svrListLocalIP,
				svrListPort, new byte[][] { derArray });

		if (verifyArray == null) {
			return null;
		} else {
			return verifyArray[0];
		}
	}

	public static String verify(String puburl, String pubdn,
			String svrListLocalIP, int svrListPort, X509Certificate cert)
			throws VFSVRException {
		// An encoding failure becomes ERR_X509CERT, so callers only handle VFSVRException.
		try {
			return verify(puburl, pubdn, svrListLocalIP, svrListPort,
					cert.getEncoded());
		} catch (CertificateEncodingException e) {
			throw new VFSVRException(VFSVRCode.ERR_X509CERT,
					"OCSPCD(verify) X509Certificate.getEncoded: "
							+ e.getMessage());
		}
	}

	public static String verify(String puburl, String pubdn,
			String svrListLocalIP, int svrListPort, String pemData)
			throws VFSVRException {
		// The PEM text is decoded by PEMtoDER before the DER overload is called.
		return verify(puburl, pubdn, svrListLocalIP, svrListPort,
				PEMtoDER(pemData));
	}

	public static String[] verify(String puburl, String pubdn,
			String svrListLocalIP, int svrListPort,
			X509Certificate[] certArray) throws VFSVRException {
		byte[][] derArray = new byte[certArray.length][];

		// The first certificate that fails to encode aborts the whole batch, and nothing is sent.
		for (int i = 0; i < derArray.length; i++) {
			try {
				derArray[i] = certArray[i].getEncoded();
			} catch (CertificateEncodingException e) {
				throw new VFSVRException(VFSVRCode.ERR_X509CERT,
						"OCSPCD(verify) X509Certificate.getEncoded: "
								+ e.getMessage());
			}
		}

		String verifyArray[] = verify(puburl, pubdn, svrListLocalIP,
				svrListPort, derArray);

		if (verifyArray == null) {
			return null;
		} else {
			return verifyArray;
		}
	}

	public static String[] verify(String puburl, String pubdn,
			String svrListLocalIP, int svrListPort, String[] pemArray)
			throws VFSVRException {
		byte[][] derArray = new byte[pemArray.length][];

		for (int i = 0; i < derArray.length; i++) {
			derArray[i] = PEMtoDER(pemArray[i]);
		}

		return verify(puburl, pubdn, svrListLocalIP, svrListPort, derArray);
	}

	public static String[] verify(String puburl, String pubdn,
			String svrListLocalIP, int svrListPort, byte[][] derArray)
			throws VFSVRException {
		VFSVRClient client = null;

		try {
			// A fresh connection is opened for each call and is not reused.
			client = new VFSVRClient(puburl, pubdn, svrListLocalIP, svrListPort);
			client.initialize();
			client.requestRAW(derArray);

			client.getResCode();

			String status[] = client.getStatus();

			client.getRevokedDate();

			client.getRevokeReason();
			return status;
		} catch (NullPointerException nex) {
			throw new VFSVRException(VFSVRCode.ERR_NULLPOINTER,
					"OCSPCD(verify): " + nex.getMessage());
		} catch (VFSVRException ex) {
			throw ex;
		} finally {
			// Errors from close are swallowed so they cannot replace the returned status or the
			// exception already being thrown.
			try {
				client.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Only svrListLocalIP and svrListPort are kept; puburl and pubdn are not stored.
	 */
	public VFSVRClient(String puburl, String pubdn, String svrListLocalIP,
			int svrListPort) {
		socket = null;

		host = svrListLocalIP;
		port = svrListPort;
	}

	public String getResCode() {
		return resCode;
	}

	public String[] getStatus() {
		return status;
	}

	public String[] getRevokedDate() {
		return revokedDate;
	}

	public String[] getRevokeReason() {
		return revokeReason;
	}

	public void setClientInfo(String moduleName, String moduleVersion) {
	}

	public void initialize() throws VFSVRException {
		if (host == null) {
			host = "127.0.0.1";
		}

		// VFSVR 서버와 연결을 맺는다.
		try {
			INISAFECore.CoreLogger(4, "a) VFSVR 서버(" + host + ":" + port + ")로 연결을 시도합니다.");
	
			socket = SocketManager.getSocket(host, port);
			INISAFECore.CoreLogger(4, "b) VFSVR 서버로 연결되었습니다.");
	
		} catch (java.io.IOException e) {
			INISAFECore.CoreLogger(4, "a) VFSVR 서버(" + host + ":" + port + ")로 연결에 실패했습니다.");
			throw new VFSVRException(VFSVRCode.ERR_Socket,
					"OCSPCD(initialize) Socket: " + e.getMessage());
		}

		try {
			// A 20-second read timeout makes a stalled readInt or read fail with an IOException,
			// which requestRAW reports as ERR_SocketResponse.
			socket.setSoTimeout(20 * 1000);	/* 밀리초 */
	
			this.input = new DataInputStream(socket.getInputStream());
			this.output = new DataOutputStream(socket.getOutputStream());
		} catch (java.io.IOException e) {
			throw new VFSVRException(VFSVRCode.ERR_SocketIO,
					"OCSPCD(initialize) Sockte IO: " + e.getMessage());
		}
	}

	public void close() throws VFSVRException {
		try {
			// VFSVR 서버와 연결을 종료한다.
			INISAFECore.CoreLogger(4, "g) VFSVR 서버와 연결을 종료합니다.");
	
			// Streams close before the socket; the first IOException becomes ERR_SocketIO, and the
			// finally block still tries every close quietly.
			if (output != null)
				output.close();
			if (input != null)
				input.close();
			if (socket != null)
				socket.close();
		} catch (IOException ex) {
			throw new VFSVRException(VFSVRCode.ERR_SocketIO,
					"OCSPCD(close) Socket IO: " + ex.getMessage());
		} finally {
			try {
				if (output != null)
					output.close();
			} catch (Exception ex2) {
			}
			try {
				if (input != null)
					input.close();
			} catch (Exception ex2) {
			}
			try {
				if (socket != null)
					socket.close();
			} catch (Exception ex2) {
			}
		}
	}

	public void requestRAW(byte certDers[][]) throws VFSVRException {
		try {
			// 서버로 인증서 상태 조회 요청 전문을 생성한다.
			INISAFECore.CoreLogger(4, "c) 인증서 상태 조회 요청(OCSP Request) 전문을 생성합니다.");
	
			// The length field counts everything written after it: 8 bytes for the zero word and
			// the count, plus 4 bytes and the data for each certificate. For two certificates of
			// 1000 and 1200 bytes, len = 8 + 1004 + 1204 = 2216.
			int len = 8;
			int certLengthArray[] = new int[certDers.length];
			for (int i = 0; i < certLengthArray.length; i++) {
				// A null element throws NullPointerException here; the IOException handler does
				// not catch it.
				certLengthArray[i] = certDers[i].length;
				len += 4 + certLengthArray[i];
			}
	
			this.output.writeInt(len);
			this.output.writeInt(0);
			this.output.writeInt(certLengthArray.length);
	
			for (int i = 0; i < certLengthArray.length; i++) {
				INISAFECore.CoreLogger(4, "CertLeng : " + certLengthArray[i]);
				INISAFECore.CoreLogger(4, "certDers : " + Hex.dumpHex(certDers[i]));
				this.output.writeInt(certLengthArray[i]);
				this.output.write(certDers[i]);
			}
	
			// 생성된 요청 전문을 전송한다.
			INISAFECore.CoreLogger(4, "d) VFSVR 서버로 인증서 조회 요청을 보냅니다.");
			// Nothing reaches the server until this flush, since every write goes through the
			// DataOutputStream.
			this.output.flush();
		} catch (IOException ex) {
			throw new VFSVRException(VFSVRCode.ERR_SocketRequest,
					"OCSPCD(requestRAW) Socket Request: " + ex.getMessage());
		}

		try {
			String resCode;
			String resMessage;
			int recordCount;
			int[] recordLength;
			String[] status;
			String[] revokedDate;
			String[] revokeReason;

			INISAFECore.CoreLogger(4, "e) VFSVR 서버로 부터 인증서 조회 응답을 받습니다.");
			
			// The response is framed the same way: a 4-byte body length, then the body.
			int len = input.readInt(); // 길이
			if (len < 0)
				throw new IOException("레코드 길이가 너무 긺");
			ByteArrayOutputStream bufStream = new ByteArrayOutputStream();
			byte[] tmpbuf = new byte[4];
			int total = 0;
			int bytes = 0;
			// The body is read in chunks of at most 4 bytes. An early end of stream stops the
			// loop, and buf is then shorter than len, so later reads from it reach EOF and fail
			// with an IOException.
			while (total < len) {
				bytes = input.read(tmpbuf, 0,
						Math.min(tmpbuf.length, len - total));
				if (bytes <= 0)
					break;
				bufStream.write(tmpbuf, 0, bytes);
				total += bytes;
			}
			byte[] buf = bufStream.toByteArray();
	
			DataInputStream in = null;
			in = new DataInputStream(new ByteArrayInputStream(buf));
	
			// The body holds a 3-byte code, an int message length and the message, then an int
			// record count and the records.
			tmpbuf = new byte[3];
			in.read(tmpbuf);
			resCode = new String(tmpbuf);
			INISAFECore.CoreLogger(4, ">> 응답 코드 : " + resCode);
	
				
			// 응답 메시지의 길이
			len = in.readInt();
			INISAFECore.CoreLogger(4, ">> 응답 메시지 길이 : " + len);
			// The message length is checked against the bytes left before the array is allocated.
			if (len < 0 || len > in.available())
				throw new VFSVRException("응답메시지가 너무 긺");
			// 응답 메시지
			tmpbuf = new byte[len];
			in.read(tmpbuf);
			resMessage = new String(tmpbuf);
			INISAFECore.CoreLogger(4, ">> 응답 메시지  : " + resMessage);
	
			// 레코드 건수
			recordCount = in.readInt();
			INISAFECore.CoreLogger(4, ">> 레코드 수  : " + recordCount);
			// Each record needs at least its own 4-byte length field, so 40 remaining bytes allow
			// at most 10 records.
			if (recordCount < 0 || recordCount > in.available() / 4)
				throw new VFSVRException("레코드 수가 너무 긺");
	
			// 레코드 데이터
			recordLength = new int[recordCount];
			status = new String[recordCount];
			revokedDate = new String[recordCount];
			revokeReason = new String[recordCount];
	
			for (int i = 0; i < recordCount; i++) {
				// 다음 레코드 데이터의 길이
				recordLength[i] = in.readInt();
				
				// A record length of 0 or less leaves that entry's status null.
				if (recordLength[i] > 0) {
					tmpbuf = new byte[2];
					in.read(tmpbuf);
					status[i] = new String(tmpbuf);
					INISAFECore.CoreLogger(4, ">> " + (i + 1)
							+ "번 인증서 상태 : " + status[i]);
	
					// Any length above 2 makes the code read a 14-byte revocation date, even when
					// the declared length is shorter than 16.
					if (recordLength[i] > 2) {
						tmpbuf = new byte[14];
						in.read(tmpbuf);
						revokedDate[i] = new String(tmpbuf);
						INISAFECore.CoreLogger(4, ">> " + (i + 1)
								+ "번 인증서 폐기 시간 : " + revokedDate[i]);
	
						// For a record length of 20 this gives 20 - 2 - 14 = 4 reason bytes.
						// Lengths from 3 to 15 give a negative value, and no reason is read.
						int newLen = recordLength[i] - 2 - 14;
						if (newLen >= 0 && newLen <= in.available()) {
							tmpbuf = new byte[newLen];
							in.read(tmpbuf);
							revokeReason[i] = new String(tmpbuf);
							INISAFECore.CoreLogger(4, ">> " + (i + 1)
									+ "번 인증서 폐기 사유 : " + revokeReason[i]);
						}
					}
				}
			}
	
			// The fields are assigned only after the whole body parses, so the getters never see
			// partial results.
			this.resCode = resCode;
			this.resMessage = resMessage;
			this.status = status;
			this.revokedDate = revokedDate;
			this.revokeReason = revokeReason;
	
		} catch (IOException ex) {
			throw new VFSVRException(VFSVRCode.ERR_SocketResponse,
					"OCSPCD(requestRAW) Socket Response: " + ex.getMessage());
		} finally {
			INISAFECore.CoreLogger(4, "f) 인증서 조회 응답을 분석을 종료합니다.");
		}
		// This reads the field stored above. A code other than "000" is thrown with the server's
		// code and message, although the parsed fields stay set.
		if (!resCode.equals("000")) {
			throw new VFSVRException(resCode, resMessage);
		}
	}

	/**
	 * PEM(Private Enhancced Mail) 형식을 내부적인 DER(Distinguished Encoding Rules)
	 * 형식으로 데이터를 변환한다. PEM 형식은 Base64 인코딩이고, DER 형식은 바이너리(binary) 형식이다.
	 * 
	 * @param pemData
	 *            PEM 형식 문자열
	 * @return DER 형식 데이터
	 * @exception VFSVRException
	 */
	public static byte[] PEMtoDER(String pemData) throws VFSVRException {
		byte[] derData = null;

		try {
			// PEM BEGIN 구분자가 있으면 제거
			if (VFSVRClient.pemBegin.equals(pemData.substring(0,
					VFSVRClient.pemBegin.length()))) {
				pemData = pemData.substring(VFSVRClient.pemBegin.length() + 1,
						pemData.indexOf(VFSVRClient.pemEnd) - 1);
			}

			// PEM 형식 Base64 디코딩
			ByteArrayOutputStream os = null;
			os = new ByteArrayOutputStream();
			// getBytes uses the platform default charset.
			Base64Util.decode(new ByteArrayInputStream(pemData.getBytes()), os);

			derData = os.toByteArray();
		} catch (IOException ex) {
			throw new VFSVRException(VFSVRCode.ERR_PEMtoDER,
					"OCSPCD(PEMtoDER): " + ex.getMessage());

		}
		return derData;
	}

	/**
	 * DER(Distinguished Encoding Rules) 형식을 외부 인터페이스인 PEM(Private Enhancced
	 * Mail) 형식으로 데이터를 변환한다. DER 형식은 바이너리(binary) 형식이고, PEM 형식은 Base64
	 * 인코딩이다.
	 * 
	 * @param derData
	 *            DER 형식 데이터
	 * @return PEM 형식 문자열
	 * @throws VFSVRException
	 */
	public static String DERtoPEM(byte[] derData) throws VFSVRException {
		String pemData = null;

		try {
			// 입력 데이터를 Base64Util.encode 로 변환
			ByteArrayOutputStream os = null;
			os = new ByteArrayOutputStream();
			os.write(Base64Util.encode(derData));

			// PEM BEGIN 구분자가 없으면 붙임
			pemData = new String(os.toByteArray());
			// The encoded text is wrapped in markers unless it already starts with the BEGIN
			// marker; a newline follows BEGIN, and pemEnd is appended straight after the encoded
			// text.
			if (!pemBegin.equals(pemData.substring(0, pemBegin.length()))) {
				pemData = pemBegin + "\n" + pemData + pemEnd;
			}
		} catch (IOException ex) {
			throw new VFSVRException(VFSVRCode.ERR_DERtoPEM,
					"OCSPCD(PEMtoDER): " + ex.getMessage());
		}
		return pemData;
	}
}
