// Stand-in for the outside ASN.1 toolkit's AlgorithmID: an AlgorithmIdentifier with JCA names, over BouncyCastle.
package com.lordara.asn1.useful;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.operator.DefaultAlgorithmNameFinder;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;

/**
 * The algorithm is given by a dotted OID or a name (case-insensitive). getAlgName() gives the
 * name JCA getInstance takes. A parameter set or decoded is always encoded; without one, the RSA
 * and digest algorithms encode NULL unless omitParameter(true) was called.
 */
public class AlgorithmID implements ASN1Type, Cloneable
{
    private static final Map<String, String> oidByName = new HashMap<String, String>();
    private static final Map<String, String> nameByOID = new HashMap<String, String>();

    private static void add(String oid, String... names)
    {
        nameByOID.put(oid, names[0]);
        for (int i = 0; i < names.length; i++)
            oidByName.put(names[i].toUpperCase(), oid);
    }

    static {
        add("1.3.14.3.2.26", "SHA1", "SHA-1", "SHA");
        add("2.16.840.1.101.3.4.2.4", "SHA224", "SHA-224");
        add("2.16.840.1.101.3.4.2.1", "SHA256", "SHA-256");
        add("2.16.840.1.101.3.4.2.2", "SHA384", "SHA-384");
        add("2.16.840.1.101.3.4.2.3", "SHA512", "SHA-512");
        add("1.2.840.113549.2.5", "MD5");
        add("1.2.840.113549.1.1.1", "RSA", "rsaEncryption");
        add("1.2.840.113549.1.1.4", "MD5withRSA");
        add("1.2.840.113549.1.1.5", "SHA1withRSA", "SHA1withRSAEncryption");
        add("1.2.840.113549.1.1.14", "SHA224withRSA");
        add("1.2.840.113549.1.1.11", "SHA256withRSA", "SHA256withRSAEncryption");
        add("1.2.840.113549.1.1.12", "SHA384withRSA", "SHA384withRSAEncryption");
        add("1.2.840.113549.1.1.13", "SHA512withRSA", "SHA512withRSAEncryption");
        add("1.2.840.113549.1.1.10", "RSASSA-PSS", "PSS");
        add("1.2.840.113549.1.1.7", "RSA-OAEP", "OAEP");
        add("1.2.840.10045.2.1", "EC");
        add("1.2.840.10045.4.1", "SHA1withECDSA");
        add("1.2.840.10045.4.3.2", "SHA256withECDSA");
        add("1.2.840.10040.4.1", "DSA");
        add("1.2.840.10040.4.3", "SHA1withDSA");
        add("1.2.410.200004.1.1", "KCDSA");
        add("1.2.410.200004.1.4", "SEED", "SEEDcbc", "SEED/CBC");
        add("1.2.410.200004.1.15", "PBEWithSHA1AndSEED", "seedCBCWithSHA1");
        add("1.2.840.113549.3.7", "DESede", "DES-EDE3-CBC", "3DES");
        add("2.16.840.1.101.3.4.1.2", "AES", "AES128", "AES-128-CBC");
        add("2.16.840.1.101.3.4.1.42", "AES256", "AES-256-CBC");
        add("1.2.840.113549.1.12.1.1", "PBEWithSHAAnd128BitRC4");
        add("1.2.840.113549.1.12.1.2", "PBEWithSHAAnd40BitRC4");
        add("1.2.840.113549.1.12.1.3", "PBEWithSHAAnd3-KeyTripleDES-CBC");
        add("1.2.840.113549.1.12.1.4", "PBEWithSHAAnd2-KeyTripleDES-CBC");
        add("1.2.840.113549.1.12.1.5", "PBEWithSHAAnd128BitRC2-CBC");
        add("1.2.840.113549.1.12.1.6", "PBEWithSHAAnd40BitRC2", "PBEWithSHAAnd40BitRC2-CBC");
        add("1.2.840.113549.1.5.13", "PBES2");
        add("1.2.840.113549.1.5.12", "PBKDF2");
        add("1.2.840.113533.7.66.13", "PasswordBasedMac", "PBM");
        add("1.3.6.1.5.5.8.1.2", "HmacSHA1");
        add("1.2.840.113549.2.9", "HmacSHA256");
    }

    public static final AlgorithmID SHA256 = new AlgorithmID("2.16.840.1.101.3.4.2.1");
    public static final AlgorithmID rsaEncryption = new AlgorithmID("1.2.840.113549.1.1.1");
    public static final AlgorithmID SHA1WithRSA = new AlgorithmID("1.2.840.113549.1.1.5");
    public static final AlgorithmID SHA256WithRSA = new AlgorithmID("1.2.840.113549.1.1.11");
    public static final AlgorithmID SHA384WithRSA = new AlgorithmID("1.2.840.113549.1.1.12");
    public static final AlgorithmID SHA512WithRSA = new AlgorithmID("1.2.840.113549.1.1.13");

    private String oid;
    private byte[] parameter;
    private boolean omit;

    public AlgorithmID()
    {
    }

    /** A dotted OID or an algorithm name. */
    public AlgorithmID(String alg)
    {
        this.oid = toOID(alg);
    }

    /** An algorithm with its parameters' DER (e.g. "SEEDcbc" with an OCTET STRING IV). */
    public AlgorithmID(String alg, byte[] parameter)
    {
        this(alg);
        setParameter(parameter);
    }

    private static String toOID(String alg)
    {
        if (ASN1OID.isOID(alg))
            return alg;
        String oid = oidByName.get(alg.toUpperCase());
        if (oid != null)
            return oid;
        try {
            return new DefaultSignatureAlgorithmIdentifierFinder().find(alg).getAlgorithm().getId();
        } catch (RuntimeException e) {
            try {
                return new DefaultDigestAlgorithmIdentifierFinder().find(alg).getAlgorithm().getId();
            } catch (RuntimeException e2) {
                throw new IllegalArgumentException("unknown algorithm: " + alg);
            }
        }
    }

    /** The dotted OID. */
    public String getAlg()
    {
        return oid;
    }

    /** The JCA name (e.g. "SHA256withRSA", "RSA", "SEED"), or the dotted OID when unknown. */
    public String getAlgName()
    {
        String name = nameByOID.get(oid);
        if (name == null) {
            DefaultAlgorithmNameFinder f = new DefaultAlgorithmNameFinder();
            ASN1ObjectIdentifier id = new ASN1ObjectIdentifier(oid);
            name = f.hasAlgorithmName(id) ? f.getAlgorithmName(id) : oid;
        }
        return name;
    }

    /** The parameters' DER, or null when there are none ("0500" is an explicit NULL). */
    public byte[] getParameter()
    {
        return parameter == null ? null : parameter.clone();
    }

    public void setParameter(byte[] parameter)
    {
        this.parameter = parameter == null ? null : parameter.clone();
    }

    /** true: encode no NULL when there is no parameter. */
    public void omitParameter(boolean omit)
    {
        this.omit = omit;
    }

    private boolean nullByDefault()
    {
        return oid.startsWith("1.2.840.113549.1.1.") || oid.startsWith("2.16.840.1.101.3.4.2.")
            || oid.equals("1.3.14.3.2.26") || oid.equals("1.2.840.113549.2.5");
    }

    /** The AlgorithmIdentifier DER. */
    public byte[] getEncoded() throws ASN1Exception
    {
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1ObjectIdentifier(oid));
        try {
            if (parameter != null)
                v.add(ASN1Primitive.fromByteArray(parameter));
            else if (!omit && nullByDefault())
                v.add(DERNull.INSTANCE);
            return new DERSequence(v).getEncoded(ASN1Encoding.DER);
        } catch (IOException e) {
            throw new ASN1Exception("bad algorithm parameter: " + e.getMessage());
        }
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        enc.encodeAny(getEncoded());
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        try {
            ASN1Sequence seq = ASN1Sequence.getInstance(dec.decodeAny());
            oid = ASN1ObjectIdentifier.getInstance(seq.getObjectAt(0)).getId();
            ASN1Encodable p = seq.size() > 1 ? seq.getObjectAt(1) : null;
            parameter = p == null ? null : p.toASN1Primitive().getEncoded(ASN1Encoding.DER);
        } catch (IOException | RuntimeException e) {
            throw new ASN1Exception("bad AlgorithmIdentifier: " + e.getMessage());
        }
    }

    @Override
    public Object clone()
    {
        try {
            AlgorithmID c = (AlgorithmID)super.clone();
            c.parameter = getParameter();
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
