/*
 * Adapts the net package's HTTP CMP transport to the client CMPTransport interface: each request
 * gives one reply or an IOException.
 */
package com.lordara.pkix.cmp.client.transport;

import com.lordara.net.HttpCmpTransport;
import com.lordara.pkix.cmp.PKIMessage;

import java.io.IOException;
import java.net.URL;

/**
 * CMP over HTTP (http://host:port/caName), handed on to net.HttpCmpTransport.
 */
public class HttpTransport implements CMPTransport
{
	private final com.lordara.net.CMPTransport http;

	public HttpTransport(URL url)
	{
		this.http = new HttpCmpTransport(url);
	}

	public PKIMessage process(PKIMessage request) throws IOException
	{
		// A nonzero result means the CA sent no PKIMessage, and its HTTP status goes into the
		// exception.
		if (http.request(request) != 0)
			throw new IOException("CA answered HTTP status " + http.getStatusCode() + " without a PKIMessage");
		return http.getPKIMessage();
	}

	public void close()
	{
		http.close();
	}
}
