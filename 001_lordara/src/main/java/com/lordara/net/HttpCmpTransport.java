/*
 * Sends one CMP request over HTTP and keeps the decoded reply. request POSTs the encoded
 * PKIMessage with content type application/pkixcmp and checks the reply status and content type.
 * It then reads the body and decodes it into response. statusCode and response are cleared at the
 * start of each request, so getStatusCode and getPKIMessage report only the latest call, and
 * response stays null after any failure.
 */
package com.lordara.net;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.ASN1Object;
import com.lordara.pkix.cmp.PKIMessage;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpCmpTransport implements CMPTransport {

	public URL url;

	public int statusCode;

	public PKIMessage response;

	public HttpCmpTransport(URL url) {
		this.url = url;
	}

	/**
	 * Returns 0 when a reply was decoded and 1 when the status is not 200 or the reply type
	 * differs, printing the reason to stderr; throws IOException on network errors or when the
	 * reply is not a valid PKIMessage.
	 */
	public int request(PKIMessage pm) throws IOException {
		HttpURLConnection connection = null;
		DataOutputStream dout = null;
		InputStream in = null;

		response = null;
		statusCode = 0;

		try {
			connection = (HttpURLConnection)url.openConnection();
			connection.setDoOutput(true);
			connection.setDoInput(true);
			connection.setUseCaches(false);
			connection.setAllowUserInteraction(false);

			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-type", "application/pkixcmp");
			connection.setRequestProperty("Connection", "Keep-Alive");


			dout = new DataOutputStream(connection.getOutputStream());

			dout.write(((ASN1Object) pm).getEncoded());
			dout.flush();

			statusCode = connection.getResponseCode();

			String mime = connection.getHeaderField("Content-type");

			if (statusCode != 200) {
				System.err.println("Status : " + statusCode);
				return 1;
			}
			// The content type must match exactly, so a value carrying extra parameters is
			// rejected.
			if (!"application/pkixcmp".equals(mime)) {
				System.err.println("MIME : " + mime);
				return 1;
			}

			in = connection.getInputStream();

			System.err.println("Available : " + in.available());

			// Exactly Content-Length bytes are read in chunks of at most 4096, 10000 bytes as
			// 4096, 4096 and 1808; a missing header reads until end of stream, and an early end
			// of stream with a known length throws.
			int size = connection.getHeaderFieldInt("Content-Length", -1);
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int readSize = 0;
			while (size != 0) {
				if ((readSize = in.read(chunk, 0, size < 0 ? chunk.length : Math.min(size, chunk.length))) < 0) {
					if (size < 0) {
						break;
					}
					throw new IOException("Can't read complete response");
				}

				bout.write(chunk, 0, readSize);
				if (size > 0) {
					size -= readSize;
				}
			}
			byte[] buf = bout.toByteArray();

			response = new PKIMessage(buf);

			return 0;

		} catch (IOException ioe) {
			// I/O errors pass through unchanged, and ASN.1 errors are turned into IOException, so
			// callers handle a single exception type.
			throw ioe;
		} catch (ASN1Exception ae) {
			throw new IOException("Failed to encode/decode PKIMessage from server");

		} finally {
			// Close failures are ignored so they cannot replace the return value or an exception
			// already being thrown.
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
			if (dout != null) {
				try {
					dout.close();
				} catch (Exception e) {
				}
			}
		}
	}

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getMessage() {
		return null;
	}

	public PKIMessage getPKIMessage() {
		return response;
	}

	public void close() {
	}

	/**
	 * The copy shares only the URL; its status code and response start empty.
	 */
	public Object clone() {
		return new HttpCmpTransport(url);
	}
}
