// Stand-in for the outside ASN.1 toolkit's general-name interface: the value of a GeneralName.
package com.lordara.asn1.useful;

/**
 * getType() gives the RFC 5280 GeneralName tag. constrains(x) gives -1 when x is of another
 * type, 0 when both are equal, 1 when this name lies within x, 2 when x lies within this name,
 * 3 otherwise.
 */
public interface GeneralNameInterface
{
    int NAME_DIFF_TYPE = -1;
    int NAME_MATCH = 0;
    int NAME_WITHIN = 1;
    int NAME_WIDENS = 2;
    int NAME_SAME_TYPE = 3;

    int getType();

    int constrains(GeneralNameInterface x);
}
