package com.lordara.pkix.cmp.client.util;

import java.net.URISyntaxException;

/**
 * The address of a CA: scheme (cmp for TCP, http), host, port and path, e.g. cmp://127.0.0.1:4829
 * or http://127.0.0.1:8080/LordaraCA.
 */
public class URI
{
	private final java.net.URI uri;

	public URI(String uri) throws URISyntaxException
	{
		this.uri = new java.net.URI(uri);
		if (this.uri.getScheme() == null || this.uri.getHost() == null || this.uri.getPort() < 0)
			throw new URISyntaxException(uri, "scheme://host:port expected");
	}

	public String getScheme()
	{
		return uri.getScheme();
	}

	public String getHost()
	{
		return uri.getHost();
	}

	public int getPort()
	{
		return uri.getPort();
	}

	public String toString()
	{
		return uri.toString();
	}
}
