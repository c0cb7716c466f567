// Stand-in for the outside X.509 toolkit's X509CertImpl: a certificate whose DNs are Names, delegating to the JDK's parser.
package com.lordara.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.useful.Name;

/**
 * getSubjectDN and getIssuerDN give Names; everything else comes from the certificate as the
 * JDK parses it. Two certificates are equal when their encodings are. Subclasses call
 * super(byte[]), or decode into an instance made with the no-argument constructor.
 */
public class X509CertImpl extends X509Certificate implements ASN1Type
{
    /**
     * Holds a certificate as the JDK's X.509 factory parses it, together with its subject and
     * issuer as Names and its encoding. parse fills all of these, whether it is called by the
     * byte[] constructor or by decode, and the getters forward to the parsed object. An instance
     * made with the no-argument constructor keeps null fields until parse runs.
     */
    private X509Certificate cert;
    private byte[] encoded;
    private Name subject, issuer;
    private Boolean selfSigned;

    public X509CertImpl()
    {
    }

    public X509CertImpl(byte[] encoded) throws CertificateException
    {
        parse(encoded);
    }

    static CertificateFactory jdkFactory() throws CertificateException
    {
        // The JDK's own factory; a provider registered under "X.509" may hand back this class.
        Provider sun = Security.getProvider("SUN");
        return sun != null ? CertificateFactory.getInstance("X.509", sun) : CertificateFactory.getInstance("X.509");
    }

    protected void parse(byte[] encoded) throws CertificateException
    {
        if (encoded == null)
            throw new CertificateParsingException("no certificate encoding");
        X509Certificate c = (X509Certificate)jdkFactory().generateCertificate(new ByteArrayInputStream(encoded));
        try {
            subject = new Name(c.getSubjectX500Principal().getEncoded());
            issuer = new Name(c.getIssuerX500Principal().getEncoded());
        } catch (ASN1Exception e) {
            throw new CertificateParsingException(e.getMessage());
        }
        this.cert = c;
        this.encoded = c.getEncoded();
        // The cached self-signed answer is cleared so that parsing again, for example through
        // decode, makes isSelfSigned recompute it for the new certificate.
        this.selfSigned = null;
    }

    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        try {
            parse(dec.decodeAny());
        } catch (CertificateException e) {
            throw new ASN1Exception(e.getMessage());
        }
    }

    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        enc.encodeAny(encoded);
    }

    /** Issued by itself: subject and issuer are the same DN and its own key verifies it. */
    public boolean isSelfSigned()
    {
        if (selfSigned == null) {
            boolean same = subject.equals(issuer);
            if (same) {
                try {
                    cert.verify(cert.getPublicKey());
                } catch (Exception e) {
                    // Any verification failure, such as a wrong key or an unsupported algorithm,
                    // counts as not self-signed, and that answer is cached like a true one.
                    same = false;
                }
            }
            selfSigned = Boolean.valueOf(same);
        }
        return selfSigned.booleanValue();
    }

    public Principal getSubjectDN()
    {
        return subject;
    }

    public Principal getIssuerDN()
    {
        return issuer;
    }

    public byte[] getEncoded() throws CertificateEncodingException
    {
        // A copy is returned so that callers cannot change the bytes that equals, hashCode and
        // encode rely on.
        return encoded.clone();
    }

    @Override
    public boolean equals(Object o)
    {
        if (o instanceof X509CertImpl)
            return Arrays.equals(encoded, ((X509CertImpl)o).encoded);
        return super.equals(o);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(encoded);
    }

    public String toString()
    {
        return cert.toString();
    }

    public void checkValidity() throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity();
    }

    public void checkValidity(Date date) throws CertificateExpiredException, CertificateNotYetValidException
    {
        cert.checkValidity(date);
    }

    public int getVersion()
    {
        return cert.getVersion();
    }

    public BigInteger getSerialNumber()
    {
        return cert.getSerialNumber();
    }

    public X500Principal getSubjectX500Principal()
    {
        return cert.getSubjectX500Principal();
    }

    public X500Principal getIssuerX500Principal()
    {
        return cert.getIssuerX500Principal();
    }

    public Date getNotBefore()
    {
        return cert.getNotBefore();
    }

    public Date getNotAfter()
    {
        return cert.getNotAfter();
    }

    public byte[] getTBSCertificate() throws CertificateEncodingException
    {
        return cert.getTBSCertificate();
    }

    public byte[] getSignature()
    {
        return cert.getSignature();
    }

    public String getSigAlgName()
    {
        return cert.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return cert.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return cert.getSigAlgParams();
    }

    public boolean[] getIssuerUniqueID()
    {
        return cert.getIssuerUniqueID();
    }

    public boolean[] getSubjectUniqueID()
    {
        return cert.getSubjectUniqueID();
    }

    public boolean[] getKeyUsage()
    {
        return cert.getKeyUsage();
    }

    public List<String> getExtendedKeyUsage() throws CertificateParsingException
    {
        return cert.getExtendedKeyUsage();
    }

    public int getBasicConstraints()
    {
        return cert.getBasicConstraints();
    }

    public Collection<List<?>> getSubjectAlternativeNames() throws CertificateParsingException
    {
        return cert.getSubjectAlternativeNames();
    }

    public Collection<List<?>> getIssuerAlternativeNames() throws CertificateParsingException
    {
        return cert.getIssuerAlternativeNames();
    }

    public PublicKey getPublicKey()
    {
        return cert.getPublicKey();
    }

    public void verify(PublicKey key) throws CertificateException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException
    {
        cert.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        cert.verify(key, sigProvider);
    }

    public void verify(PublicKey key, Provider sigProvider) throws CertificateException, NoSuchAlgorithmException,
        InvalidKeyException, SignatureException
    {
        cert.verify(key, sigProvider);
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return cert.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        return cert.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs()
    {
        return cert.getNonCriticalExtensionOIDs();
    }

    /** The extension's value wrapped in its OCTET STRING, or null. */
    public byte[] getExtensionValue(String oid)
    {
        return cert.getExtensionValue(oid);
    }
}
