package com.lordara.net;

import com.lordara.pkix.cmp.PKIMessage;

import java.io.IOException;

/**
 * One request and reply with a CA over a network transport (HttpCmpTransport for HTTP).
 */
public interface CMPTransport extends Cloneable
{
	/** Sends the message and reads the reply; 0 when a reply was read, else non-zero. */
	int request(PKIMessage pm) throws IOException;

	int getStatusCode();

	String getMessage();

	PKIMessage getPKIMessage();

	void close();

	Object clone();
}
