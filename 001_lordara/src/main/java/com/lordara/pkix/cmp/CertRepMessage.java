package com.lordara.pkix.cmp;

import java.util.List;

/**
 * The content of an ip, kup or krp body: one CertResponse per request.
 */
public class CertRepMessage
{
	private final List<org.bouncycastle.asn1.cmp.CertResponse> responses;

	CertRepMessage(List<org.bouncycastle.asn1.cmp.CertResponse> responses)
	{
		this.responses = responses;
	}

	public int nOfResponses()
	{
		return responses.size();
	}

	public CertResponse responseAt(int i)
	{
		return new CertResponse(responses.get(i));
	}
}
