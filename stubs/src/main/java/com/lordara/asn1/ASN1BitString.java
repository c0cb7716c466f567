// Stand-in for the outside ASN.1 toolkit's ASN1BitString (a BIT STRING value for DEREncoder).
package com.lordara.asn1;

public class ASN1BitString
{
    private byte[] bytes = new byte[0];
    private int unusedBits;

    public ASN1BitString()
    {
    }

    public ASN1BitString(int unusedBits, byte[] bytes)
    {
        this.unusedBits = unusedBits;
        setByteArray(bytes);
    }

    public void setByteArray(byte[] bytes)
    {
        this.bytes = (bytes == null) ? new byte[0] : bytes.clone();
    }

    public byte[] getByteArray()
    {
        return bytes.clone();
    }

    public int getUnusedBits()
    {
        return unusedBits;
    }
}
