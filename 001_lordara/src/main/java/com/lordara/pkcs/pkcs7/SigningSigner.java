/*
 * Collects one signer's key or signing adapter, certificate, algorithms and extra attributes, and
 * turns them into a BouncyCastle SignerInfoGenerator for SignedData.sign. getSignatureName maps
 * the hash and signature settings to a JCA name. That name picks the content signer, the signature
 * identifier, and whether the SignerInfo carries RSASSA-PSS or rsaEncryption. When a hash is
 * passed in, a digest calculator that ignores its input makes that hash the messageDigest, which
 * is how detached and precomputed-hash signing work.
 */
package com.lordara.pkcs.pkcs7;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cms.CMSSignatureEncryptionAlgorithmFinder;
import org.bouncycastle.cms.DefaultSignedAttributeTableGenerator;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SimpleAttributeTableGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.RuntimeOperatorException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/**
 * A signer for SignedData.sign: key (or adapter) and certificate, hash ("SHA1", "SHA-256" ...)
 * and signature algorithm ("RSA15" = PKCS#1 v1.5, "PSS" = RSASSA-PSS), and the attributes to add.
 */
public class SigningSigner {
    public PrivateKey signingKey = null;
    /**
     * Takes precedence over signingKey when both are set.
     */
    public PKCS7SignAdapter adapter = null;
    public X509Certificate certificate = null;
    public String hashAlgorithm = "SHA1";
    public String signatureAlgorithm = "RSA15";
    /** sign over this hash instead of the content */
    public byte[] hash = null;
    public boolean includeCertificate = true;
    /**
     * When set, it is added as an explicit signingTime signed attribute.
     */
    public Date signingTime = null;
    public ASN1EncodableVector authenticatedAttributes = new ASN1EncodableVector();
    public ASN1EncodableVector unauthenticatedAttributes = new ASN1EncodableVector();

    public SigningSigner() {
    }

    public void setSigningKey(PrivateKey signingKey, X509Certificate certificate) {
        this.signingKey = signingKey;
        this.certificate = certificate;
    }

    public void setSigningAdapter(PKCS7SignAdapter adapter, X509Certificate certificate) {
        this.adapter = adapter;
        this.certificate = certificate;
    }

    public void setAlgorithm(String hashAlgorithm, String signatureAlgorithm) {
        this.hashAlgorithm = hashAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public void setSigningTime(Date signingTime) {
        this.signingTime = signingTime;
    }

    public void addAuthenticatedAttribute(String oid, ASN1Encodable value) {
        // Each value becomes a one-element SET; calling again with the same OID adds a second
        // attribute rather than replacing the first.
        authenticatedAttributes.add(new Attribute(new ASN1ObjectIdentifier(oid), new DERSet(value)));
    }

    public void addUnauthenticatedAttribute(String oid, ASN1Encodable value) {
        unauthenticatedAttributes.add(new Attribute(new ASN1ObjectIdentifier(oid), new DERSet(value)));
    }

    /** "SHA1", "SHA-256", "sha256" ... as the digest part of a JCA name ("SHA1", "SHA256") */
    public static String digestName(String hash) {
        // Upper-cases and removes hyphens, so "sha-256" gives "SHA256" and "SHA-1" gives "SHA1";
        // the bare "SHA" is mapped to "SHA1".
        String h = hash.toUpperCase().replace("-", "");
        return h.equals("SHA") ? "SHA1" : h;
    }

    /** the JCA signature name, e.g. "SHA256withRSA" or "SHA256withRSAandMGF1" */
    public String getSignatureName() throws PKCS7Exception {
        // Null means PKCS#1 v1.5, and the comparison ignores case, so "pss" works too; for
        // example, hash "SHA1" with "RSA" gives "SHA1withRSA".
        String s = signatureAlgorithm == null ? "RSA15" : signatureAlgorithm.toUpperCase();
        if (s.equals("RSA15") || s.equals("RSA")) {
            return digestName(hashAlgorithm) + "withRSA";
        } else if (s.equals("PSS")) {
            return digestName(hashAlgorithm) + "withRSAandMGF1";
        }
        throw new PKCS7Exception("unsupported signature algorithm: " + signatureAlgorithm);
    }

    /**
     * The BouncyCastle generator of this signer's SignerInfo; with a hash, the messageDigest
     * attribute is that hash whatever the content.
     */
    SignerInfoGenerator getSignerInfoGenerator(final byte[] hash) throws Exception {
        // The hash parameter decides the digest, not the field; sign passes either the field or a
        // borrowed messageDigest.
        String name = getSignatureName();
        ContentSigner signer;
        if (adapter != null) {
            signer = adapterSigner(name);
        } else {
            signer = new JcaContentSignerBuilder(name).setProvider(PKCS7Factory.BC).build(signingKey);
        }
        DigestCalculatorProvider digests = new JcaDigestCalculatorProviderBuilder().setProvider(PKCS7Factory.BC).build();
        if (hash != null) {
            // Output from the generator goes to a throwaway buffer, and getDigest returns a fresh
            // copy of the hash, so the messageDigest attribute equals hash whatever content was
            // processed. The requested identifier is returned unchanged, so the digest algorithm
            // is still recorded.
            digests = new DigestCalculatorProvider() {
                public DigestCalculator get(final AlgorithmIdentifier alg) {
                    return new DigestCalculator() {
                        public AlgorithmIdentifier getAlgorithmIdentifier() {
                            return alg;
                        }

                        public OutputStream getOutputStream() {
                            return new ByteArrayOutputStream();
                        }

                        public byte[] getDigest() {
                            return hash.clone();
                        }
                    };
                }
            };
        }
        // Copied into a new vector, so the signingTime added below does not pile up in the field
        // across calls.
        ASN1EncodableVector signed = new ASN1EncodableVector();
        for (int i = 0; i < authenticatedAttributes.size(); i++) {
            signed.add(authenticatedAttributes.get(i));
        }
        if (signingTime != null) {
            signed.add(new Attribute(CMSAttributes.signingTime, new DERSet(new Time(signingTime))));
        }
        // Among the names getSignatureName returns, only the PSS ones end with this suffix.
        final boolean pss = name.endsWith("andMGF1");
        JcaSignerInfoGeneratorBuilder builder = new JcaSignerInfoGeneratorBuilder(digests, new CMSSignatureEncryptionAlgorithmFinder() {
            // RSA15 signers carry rsaEncryption, PSS signers RSASSA-PSS with its parameters
            public AlgorithmIdentifier findEncryptionAlgorithm(AlgorithmIdentifier signatureAlgorithm) {
                return pss ? signatureAlgorithm : new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
            }
        });
        // The default generator adds its standard attributes, such as contentType and
        // messageDigest, to the ones given here.
        builder.setSignedAttributeGenerator(new DefaultSignedAttributeTableGenerator(new AttributeTable(signed)));
        if (unauthenticatedAttributes.size() > 0) {
            // With no unsigned attributes, the builder gets no unsigned attribute generator.
            builder.setUnsignedAttributeGenerator(new SimpleAttributeTableGenerator(new AttributeTable(unauthenticatedAttributes)));
        }
        // The certificate supplies the signer identifier written into the SignerInfo.
        return builder.build(signer, certificate);
    }

    private ContentSigner adapterSigner(final String name) {
        // Resolved from the same JCA name the adapter receives, so the recorded identifier matches
        // the signature it is asked to make.
        final AlgorithmIdentifier alg = new DefaultSignatureAlgorithmIdentifierFinder().find(name);
        return new ContentSigner() {
            private final ByteArrayOutputStream out = new ByteArrayOutputStream();

            public AlgorithmIdentifier getAlgorithmIdentifier() {
                return alg;
            }

            public OutputStream getOutputStream() {
                // BouncyCastle writes the bytes to be signed here; each generator call creates a
                // new ContentSigner and with it a new buffer.
                return out;
            }

            public byte[] getSignature() {
                try {
                    // The adapter receives the collected bytes and the JCA name and must return
                    // the finished signature value.
                    return adapter.sign(out.toByteArray(), name);
                } catch (Exception e) {
                    // Wrapped in an unchecked exception because getSignature cannot throw checked
                    // ones; SignedData.sign turns it into a PKCS7Exception.
                    throw new RuntimeOperatorException("PKCS7SignAdapter failed: " + e, e);
                }
            }
        };
    }
}
