package com.lordara.pkix.cmp.info;

/**
 * The content of a header's general info entry: its type OID and the DER of its value.
 */
public interface InfoTypeAndValueContent
{
	String getInfoType();

	byte[] getEncoded();
}
