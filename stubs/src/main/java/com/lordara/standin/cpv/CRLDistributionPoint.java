// Stand-in for a CRL distribution point: serves the CRL files of a folder over HTTP on a loopback
// port (GET /<file name>).
package com.lordara.standin.cpv;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Serves a folder's files over loopback HTTP; only the last name of the request path is used, so
 * subfolders are unreachable, and anything not a regular file gets 404.
 */
public class CRLDistributionPoint {
	private final HttpServer server;

	public CRLDistributionPoint(int port, final File dir) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			File file = new File(dir, new File(exchange.getRequestURI().getPath()).getName());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				byte[] data = Files.readAllBytes(file.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/pkix-crl");
				exchange.sendResponseHeaders(200, data.length);
				try (OutputStream out = exchange.getResponseBody()) {
					out.write(data);
				}
			}
			exchange.close();
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public CRLDistributionPoint start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Usage: CRLDistributionPoint port crlFolder */
	public static void main(String[] args) throws Exception {
		CRLDistributionPoint dp = new CRLDistributionPoint(Integer.parseInt(args[0]), new File(args[1])).start();
		System.out.println("CRL distribution point on http://127.0.0.1:" + dp.getPort() + "/");
	}
}
