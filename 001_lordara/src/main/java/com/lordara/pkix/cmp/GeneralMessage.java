package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1OID;
import com.lordara.pkix.cmp.client.CMPException;
import org.bouncycastle.asn1.cmp.GenMsgContent;

import java.io.IOException;
import java.util.Vector;

/**
 * The content of a genm or genp body: a sequence of InfoTypeAndValue.
 */
public class GeneralMessage
{
	private final Vector<InfoTypeAndValue> items = new Vector<>();

	public GeneralMessage()
	{
	}

	GeneralMessage(GenMsgContent content) throws IOException
	{
		for (org.bouncycastle.asn1.cmp.InfoTypeAndValue itv : content.toInfoTypeAndValueArray())
			items.add(new InfoTypeAndValue(itv));
	}

	public int size()
	{
		return items.size();
	}

	public ASN1OID getTypeIdAt(int i)
	{
		return new ASN1OID(items.get(i).getType());
	}

	/** The DER of the value of entry i; an entry without a value is an error. */
	public byte[] getValueAt(int i) throws CMPException
	{
		byte[] value = items.get(i).getValueAsByteArray();
		if (value == null)
			throw new CMPException(1, "no value for " + items.get(i).getType());
		return value;
	}

	GenMsgContent toASN1() throws IOException
	{
		org.bouncycastle.asn1.cmp.InfoTypeAndValue[] a = new org.bouncycastle.asn1.cmp.InfoTypeAndValue[items.size()];
		for (int i = 0; i < a.length; i++)
			a[i] = items.get(i).toASN1();
		return new GenMsgContent(a);
	}
}
