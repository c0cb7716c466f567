// Stand-in for the time server the plug-in's server-time managers read: answers every GET or POST
// on a loopback port with the current time as text (yyyyMMddHHmmss, UTC).
package com.lordara.standin.time;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class TimeServer {
	private final HttpServer server;

	public TimeServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			byte[] body = format.format(new Date()).getBytes(StandardCharsets.US_ASCII);
			exchange.getResponseHeaders().set("Content-Type", "text/plain");
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
			exchange.close();
		});
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public TimeServer start() {
		server.start();
		return this;
	}

	public void stop() {
		server.stop(0);
	}

	/** Usage: TimeServer port */
	public static void main(String[] args) throws Exception {
		TimeServer ts = new TimeServer(Integer.parseInt(args[0])).start();
		System.out.println("Time server on http://127.0.0.1:" + ts.getPort() + "/");
	}
}
