package com.lordara.pkix.cmp.client.transport;

import com.lordara.pkix.cmp.PKIMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * CMP over TCP (cmp://host:port) in the RFC 2510 form: a 4-byte length of the rest, a type byte
 * (0 = a DER PKIMessage, 5 = final message, 6 = error text), then the value. The connection stays
 * open for the next message of the exchange until close().
 */
public class TcpTransport implements CMPTransport
{
	private final String host;
	private final int port;
	private Socket socket;

	public TcpTransport(String host, int port)
	{
		this.host = host;
		this.port = port;
	}

	public PKIMessage process(PKIMessage request) throws IOException
	{
		byte[] der;
		try {
			der = request.getEncoded();
		} catch (Exception e) {
			throw new IOException("Failed to encode PKIMessage[" + e + "]");
		}
		if (socket == null) {
			socket = new Socket(host, port);
			socket.setSoTimeout(60000);
		}
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		out.writeInt(der.length + 1);
		out.writeByte(0);
		out.write(der);
		out.flush();

		DataInputStream in = new DataInputStream(socket.getInputStream());
		int length = in.readInt();
		int type = in.readUnsignedByte();
		byte[] value = new byte[length - 1];
		in.readFully(value);
		if (type == 6)
			throw new IOException("CA error: " + new String(value, "UTF-8"));
		if (type != 0 && type != 5)
			throw new IOException("unsupported TCP message type " + type);
		try {
			return new PKIMessage(value);
		} catch (Exception e) {
			throw new IOException("Failed to decode PKIMessage from server[" + e + "]");
		}
	}

	public void close()
	{
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
	}
}
