/*
 * Opens client sockets with a shared connect timeout and keeps a table that maps a name to its
 * registered "host:port" text.
 */
package com.lordara.cpv.util;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Hashtable;

/**
 * Opens the sockets of the status clients and keeps the named hosts they register.
 */
public class SocketManager {
	/**
	 * In milliseconds, as passed to Socket.connect; because it is static, a change applies to
	 * every later connection.
	 */
	public static int connectTimeout = 10000;

	private static final Hashtable hosts = new Hashtable();

	public static Socket getSocket(String host, int port) throws IOException {
		Socket socket = new Socket();
		try {
			socket.connect(new InetSocketAddress(host, port), connectTimeout);
		} catch (IOException e) {
			// The socket never reaches the caller when the connect fails, so it is closed here
			// before the exception is rethrown.
			socket.close();
			throw e;
		}
		return socket;
	}

	public static void addHost(String host, int port, String name) {
		hosts.put(name, host + ":" + port);
	}

	public static void removeHost(String name) {
		hosts.remove(name);
	}
}
