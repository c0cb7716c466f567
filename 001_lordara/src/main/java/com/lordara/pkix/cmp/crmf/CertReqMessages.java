package com.lordara.pkix.cmp.crmf;

import java.util.Vector;

/**
 * The content of an ir, kur or krr body: the certificate requests in order.
 */
public class CertReqMessages
{
	private final Vector<CertReqMsg> msgs = new Vector<>();

	public void add(CertReqMsg msg)
	{
		msgs.add(msg);
	}

	public org.bouncycastle.asn1.crmf.CertReqMessages toASN1() throws Exception
	{
		org.bouncycastle.asn1.crmf.CertReqMsg[] a = new org.bouncycastle.asn1.crmf.CertReqMsg[msgs.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = msgs.get(i).toASN1();
		return new org.bouncycastle.asn1.crmf.CertReqMessages(a);
	}
}
