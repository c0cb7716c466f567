// Stand-in for the outside X.509 toolkit's X509CRLImpl: a CRL whose issuer is a Name, delegating to the JDK's parser.
package com.lordara.x509;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.Name;

/**
 * Parses the CRL with the JDK's X.509 factory and forwards the X509CRL methods to that object,
 * except getIssuerDN, which gives the issuer as a Name built from the DER encoding of the issuer
 * principal. A parse failure of any kind, a RuntimeException included, is rethrown as a
 * CRLException carrying the cause's toString.
 */
public class X509CRLImpl extends X509CRL
{
    private final X509CRL crl;
    private final Name issuer;

    public X509CRLImpl(byte[] encoded) throws CRLException
    {
        try {
            crl = (X509CRL)X509CertImpl.jdkFactory().generateCRL(new ByteArrayInputStream(encoded));
            issuer = new Name(crl.getIssuerX500Principal().getEncoded());
        } catch (CertificateException | ASN1Exception | RuntimeException e) {
            throw new CRLException(e.toString());
        }
    }

    public Principal getIssuerDN()
    {
        return issuer;
    }

    public X500Principal getIssuerX500Principal()
    {
        return crl.getIssuerX500Principal();
    }

    public byte[] getEncoded() throws CRLException
    {
        return crl.getEncoded();
    }

    public void verify(PublicKey key) throws CRLException, NoSuchAlgorithmException, InvalidKeyException,
        NoSuchProviderException, SignatureException
    {
        crl.verify(key);
    }

    public void verify(PublicKey key, String sigProvider) throws CRLException, NoSuchAlgorithmException,
        InvalidKeyException, NoSuchProviderException, SignatureException
    {
        crl.verify(key, sigProvider);
    }

    public void verify(PublicKey key, Provider sigProvider) throws CRLException, NoSuchAlgorithmException,
        InvalidKeyException, SignatureException
    {
        crl.verify(key, sigProvider);
    }

    public int getVersion()
    {
        return crl.getVersion();
    }

    public Date getThisUpdate()
    {
        return crl.getThisUpdate();
    }

    public Date getNextUpdate()
    {
        return crl.getNextUpdate();
    }

    public X509CRLEntry getRevokedCertificate(BigInteger serialNumber)
    {
        return crl.getRevokedCertificate(serialNumber);
    }

    public X509CRLEntry getRevokedCertificate(X509Certificate certificate)
    {
        return crl.getRevokedCertificate(certificate);
    }

    public Set<? extends X509CRLEntry> getRevokedCertificates()
    {
        return crl.getRevokedCertificates();
    }

    public byte[] getTBSCertList() throws CRLException
    {
        return crl.getTBSCertList();
    }

    public byte[] getSignature()
    {
        return crl.getSignature();
    }

    public String getSigAlgName()
    {
        return crl.getSigAlgName();
    }

    public String getSigAlgOID()
    {
        return crl.getSigAlgOID();
    }

    public byte[] getSigAlgParams()
    {
        return crl.getSigAlgParams();
    }

    public boolean isRevoked(Certificate cert)
    {
        return crl.isRevoked(cert);
    }

    public String toString()
    {
        return crl.toString();
    }

    public boolean hasUnsupportedCriticalExtension()
    {
        return crl.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs()
    {
        return crl.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs()
    {
        return crl.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid)
    {
        return crl.getExtensionValue(oid);
    }
}
