// Stand-in for the outside ASN.1 toolkit's ASN1Exception (encoding and parse errors).
package com.lordara.asn1;

public class ASN1Exception extends Exception
{
    public ASN1Exception()
    {
        super();
    }

    public ASN1Exception(String msg)
    {
        super(msg);
    }
}
