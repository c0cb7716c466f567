/*
 * Keeps an ordered list of strings and reads and writes it as an ASN.1 SEQUENCE OF UTF8String by
 * converting to and from BouncyCastle's PKIFreeText through ASN1Bridge.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.pkix.cmp.util.ASN1Bridge;

import java.util.Vector;

/**
 * PKIFreeText: a SEQUENCE OF UTF8String.
 */
public class PKIFreeText implements ASN1Type
{
	private final Vector<String> texts = new Vector<>();

	public void add(String text)
	{
		texts.add(text);
	}

	public void clear()
	{
		texts.clear();
	}

	public int size()
	{
		return texts.size();
	}

	public String[] getAllTexts()
	{
		return texts.toArray(new String[0]);
	}

	public void encode(ASN1Encoder enc) throws ASN1Exception
	{
		ASN1Bridge.write(enc, new org.bouncycastle.asn1.cmp.PKIFreeText(getAllTexts()));
	}

	public void decode(ASN1Decoder dec) throws ASN1Exception
	{
		org.bouncycastle.asn1.cmp.PKIFreeText t = org.bouncycastle.asn1.cmp.PKIFreeText.getInstance(ASN1Bridge.read(dec));
		// The parse above must succeed before the old texts are dropped, so a failed decode leaves
		// them in place; a successful one replaces them and does not append.
		texts.clear();
		for (int i = 0; i < t.size(); i++)
			texts.add(t.getStringAtUTF8(i).getString());
	}

	/** The texts, one a line. */
	public String toString()
	{
		// PKICMP_YesSign.parseFreeText splits this output on "\n" to read the CA's name=value
		// entries.
		return String.join("\n", texts);
	}
}
