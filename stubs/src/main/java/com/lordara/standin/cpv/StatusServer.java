// Part of the stand-in status servers (OCSPGD gateway, VFSVR server): one loopback port, one
// connection a request, answered from a StatusList.
package com.lordara.standin.cpv;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class StatusServer implements Runnable {
	private final ServerSocket server;
	private final int timeout;
	protected final StatusList list;
	private Thread thread;

	protected StatusServer(int port, StatusList list, int timeout) throws IOException {
		this.server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
		this.list = list;
		this.timeout = timeout;
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		thread = new Thread(this, getClass().getSimpleName());
		thread.setDaemon(true);
		thread.start();
	}

	/** Closes the port; it is closed for good once the serving thread has left accept. */
	public void stop() throws IOException, InterruptedException {
		server.close();
		thread.join();
	}

	public void run() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setSoTimeout(timeout);
				serve(s);
			} catch (Exception e) {
				if (!server.isClosed())
					e.printStackTrace();
			}
		}
	}

	/** Reads one request from the connection and writes the reply. */
	protected abstract void serve(Socket s) throws Exception;
}
