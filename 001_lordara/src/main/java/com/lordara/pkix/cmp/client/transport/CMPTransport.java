package com.lordara.pkix.cmp.client.transport;

import com.lordara.pkix.cmp.PKIMessage;

import java.io.IOException;

/**
 * The way a client reaches its CA: TcpTransport for cmp://, HttpTransport for http://.
 */
public interface CMPTransport
{
	/** Sends the request and returns the CA's reply. */
	PKIMessage process(PKIMessage request) throws IOException;

	void close();
}
