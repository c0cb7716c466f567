/*
 * Builds and checks PKCS#7 SignedData by converting between the toolkit's public vectors and
 * BouncyCastle's CMS classes. sign runs BouncyCastle's generator over the raw content, or over a
 * supplied or borrowed digest. It keeps only the resulting SignerInfos and merges their digest
 * algorithms and signer certificates into this object. verify rebuilds a one-signer SignedData for
 * each stored signer and lets BouncyCastle check it against a matching certificate from the
 * certificates vector. toContentInfo is the single place the fields become ASN.1, for both encode
 * and verify, so edits to the vectors or to a SignerInfo's info show up in both; decode replaces
 * every field from a parsed structure.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.DLSet;
import org.bouncycastle.asn1.DLTaggedObject;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

/**
 * PKCS#7 SignedData. The signers are live SignerInfo objects: a change to one is in the next encoding.
 */
public class SignedData extends PKCS7Type {
    /**
     * Written as the SignedData version INTEGER; decode overwrites it with the parsed value.
     */
    public int version = 1;
    /** AlgorithmID */
    public Vector digestAlgorithms = new Vector();
    /**
     * Starts as a data ContentInfo; getRawContent yields bytes only when the content it holds is a
     * Data.
     */
    public ContentInfo contentInfo = new ContentInfo(PKCS7Factory.data);
    /** X509Certificate */
    public Vector certificates = new Vector();
    /**
     * Kept as the raw BouncyCastle set; null leaves the [1] crls field out of the encoding.
     */
    public ASN1Set crls = null;
    /** SignerInfo */
    public Vector signerInfos = new Vector();

    public SignedData() {
    }

    @Override
    public ASN1OID getType() {
        return PKCS7Factory.signedData;
    }

    /**
     * Duplicates are judged by algorithm OID alone, so a second entry with the same OID but other
     * parameters is dropped and the first entry's parameters stay.
     */
    public void addMessageDigestAlgorithm(AlgorithmID algorithm) {
        for (int i = 0; i < digestAlgorithms.size(); i++) {
            if (((AlgorithmID)digestAlgorithms.elementAt(i)).getAlg().equals(algorithm.getAlg())) {
                return;
            }
        }
        digestAlgorithms.addElement(algorithm);
    }

    public void setContent(Data data) {
        contentInfo = new ContentInfo();
        contentInfo.setContent(data);
    }

    public ContentInfo getContentInfo() {
        return contentInfo;
    }

    /** the signed content, or null when it is detached */
    public byte[] getRawContent() {
        // A null contentInfo and a non-Data content both count as detached, which sends sign and
        // verify down their digest-only paths.
        PKCS7Type c = contentInfo == null ? null : contentInfo.getContent();
        return c instanceof Data ? ((Data)c).getRawContent() : null;
    }

    /** drops the content (detached signature) */
    public void removeContent() {
        contentInfo = new ContentInfo(PKCS7Factory.data);
    }

    public Vector getCertificatesAsVector() {
        return certificates;
    }

    public void addCertificate(X509Certificate certificate) {
        // contains relies on X509Certificate.equals, which compares encoded forms, so a
        // certificate added twice or by two signers is stored once.
        if (certificate != null && !certificates.contains(certificate)) {
            certificates.addElement(certificate);
        }
    }

    public Enumeration getSignerInfos() {
        return signerInfos.elements();
    }

    /**
     * Adds a SignerInfo for each signer. Without content (detached), a signer with no hash of its
     * own signs over the message digest of the first existing signer.
     */
    public void sign(SigningSigner[] signers) throws PKCS7Exception {
        try {
            // Read once before the loop; null means every signer needs a hash, either its own or
            // the first stored signer's messageDigest.
            byte[] content = getRawContent();
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            for (int i = 0; i < signers.length; i++) {
                byte[] hash = signers[i].hash;
                if (hash == null && content == null) {
                    // Borrowing the first existing signer's messageDigest lets a co-signer be
                    // added to a detached signature without the content; with no stored signer, or
                    // one lacking that attribute, signing fails.
                    if (signerInfos.isEmpty() || (hash = ((SignerInfo)signerInfos.elementAt(0)).getMessageDigest()) == null) {
                        throw new PKCS7Exception("no content and no message digest to sign");
                    }
                }
                generator.addSignerInfoGenerator(signers[i].getSignerInfoGenerator(hash));
            }
            // Encapsulation is off because only the generated SignerInfos are kept and the content
            // already lives in contentInfo. When detached, the generator digests an empty array,
            // which is why a hash must replace the digest in that case.
            CMSSignedData result = generator.generate(new CMSProcessableByteArray(content == null ? new byte[0] : content), false);
            for (SignerInformation si : result.getSignerInfos().getSigners()) {
                // New signers are appended after existing ones, so the signer at index 0, whose
                // digest may have been borrowed, stays first.
                signerInfos.addElement(new SignerInfo(si.toASN1Structure()));
                addMessageDigestAlgorithm(toAlgorithmID(si.getDigestAlgorithmID()));
            }
            for (int i = 0; i < signers.length; i++) {
                // Runs after generation, so a failure while signing adds no certificates.
                if (signers[i].includeCertificate) {
                    addCertificate(signers[i].certificate);
                }
            }
        } catch (PKCS7Exception e) {
            throw e;
        } catch (Exception e) {
            throw new PKCS7Exception(e.toString());
        }
    }

    /**
     * Verifies every signer against its certificate in this SignedData. Without content, each
     * signer's message digest attribute stands for the content digest.
     */
    public VerifyingSigner[] verify(PKCS7RSAKey keyManager) throws PKCS7Exception {
        // One result per stored signer, in the same order as signerInfos.
        VerifyingSigner[] result = new VerifyingSigner[signerInfos.size()];
        byte[] content = getRawContent();
        for (int i = 0; i < result.length; i++) {
            SignerInfo si = (SignerInfo)signerInfos.elementAt(i);
            X509Certificate cert = null;
            boolean ok = false;
            try {
                // A SignedData holding only this signer, so the first BouncyCastle signer taken
                // below is exactly si.
                byte[] encoded = toContentInfo(si).getEncoded(ASN1Encoding.DL);
                CMSSignedData cms;
                if (content != null) {
                    cms = new CMSSignedData(encoded);
                } else {
                    byte[] digest = si.getMessageDigest();
                    if (digest == null) {
                        throw new PKCS7Exception("detached content and no message digest");
                    }
                    // The detached form of CMSSignedData takes precomputed digests keyed by digest
                    // algorithm OID; giving it the signer's own messageDigest means the check
                    // covers the signature over the signed attributes, not the absent content.
                    cms = new CMSSignedData(Collections.singletonMap(si.info.getDigestAlgorithm().getAlgorithm().getId(), digest), encoded);
                }
                SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
                // Stops at the first certificate that matches the signer identifier; if none
                // matches, cert stays null.
                for (int j = 0; j < certificates.size() && cert == null; j++) {
                    X509Certificate c = (X509Certificate)certificates.elementAt(j);
                    if (signer.getSID().match(new X509CertificateHolder(c.getEncoded()))) {
                        cert = c;
                    }
                }
                // A signer without a matching certificate is reported as failed rather than raised
                // as an error.
                ok = cert != null && signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(PKCS7Factory.BC).build(cert));
            } catch (CMSException e) {
                // A CMS failure marks only this signer false, and the loop goes on to the next
                // one.
                ok = false;
            } catch (PKCS7Exception e) {
                throw e;
            } catch (Exception e) {
                // Any other failure, such as a certificate that cannot be re-encoded, aborts the
                // whole verification.
                throw new PKCS7Exception(e.toString());
            }
            result[i] = new VerifyingSigner(si, cert, ok);
        }
        return result;
    }

    /**
     * Converts by DER round trip: BouncyCastle encodes the identifier and the toolkit's
     * AlgorithmID decodes those bytes.
     */
    static AlgorithmID toAlgorithmID(AlgorithmIdentifier alg) throws ASN1Exception {
        AlgorithmID id = new AlgorithmID();
        try {
            id.decode(new DERDecoder(alg.getEncoded(ASN1Encoding.DER)));
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
        return id;
    }

    /** the ContentInfo of this SignedData with these signers only (all when null) */
    private org.bouncycastle.asn1.cms.ContentInfo toContentInfo(SignerInfo only) throws ASN1Exception, IOException {
        // Fields are added in SignedData order: version, digestAlgorithms, contentInfo, optional
        // [0] certificates, optional [1] crls, signerInfos.
        ASN1EncodableVector v = new ASN1EncodableVector();
        v.add(new ASN1Integer(version));
        ASN1EncodableVector digests = new ASN1EncodableVector();
        for (int i = 0; i < digestAlgorithms.size(); i++) {
            digests.add(AlgorithmIdentifier.getInstance(((AlgorithmID)digestAlgorithms.elementAt(i)).getEncoded()));
        }
        // DLSet keeps elements in insertion order, unlike DERSet, which sorts them, so each set is
        // written in vector order.
        v.add(new DLSet(digests));
        v.add(contentInfo.toASN1());
        if (!certificates.isEmpty()) {
            ASN1EncodableVector certs = new ASN1EncodableVector();
            for (int i = 0; i < certificates.size(); i++) {
                try {
                    certs.add(org.bouncycastle.asn1.x509.Certificate.getInstance(((X509Certificate)certificates.elementAt(i)).getEncoded()));
                } catch (java.security.cert.CertificateEncodingException e) {
                    throw new ASN1Exception(e.toString());
                }
            }
            // Implicit tag [0] over a SET of certificates, written only when at least one
            // certificate is held.
            v.add(new DLTaggedObject(false, 0, new DLSet(certs)));
        }
        if (crls != null) {
            v.add(new DLTaggedObject(false, 1, crls));
        }
        ASN1EncodableVector signers = new ASN1EncodableVector();
        for (int i = 0; i < signerInfos.size(); i++) {
            SignerInfo si = (SignerInfo)signerInfos.elementAt(i);
            // Compared by identity, so when only is given, just that exact SignerInfo object is
            // kept and an equal copy would not match.
            if (only == null || only == si) {
                signers.add(si.info);
            }
        }
        v.add(new DLSet(signers));
        return new org.bouncycastle.asn1.cms.ContentInfo(new org.bouncycastle.asn1.ASN1ObjectIdentifier(getType().get()), new DLSequence(v));
    }

    @Override
    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        try {
            // Only the inner SignedData SEQUENCE is written; the ContentInfo wrapper built by
            // toContentInfo is dropped here.
            encoder.encodeAny(toContentInfo(null).getContent().toASN1Primitive().getEncoded(ASN1Encoding.DL));
        } catch (IOException e) {
            throw new ASN1Exception(e.toString());
        }
    }

    @Override
    public void decode(ASN1Decoder decoder) throws ASN1Exception {
        try {
            org.bouncycastle.asn1.cms.SignedData sd = org.bouncycastle.asn1.cms.SignedData.getInstance(decoder.decodeAny());
            // intValueExact throws for a version outside the int range, which the generic catch
            // reports as a bad SignedData.
            version = sd.getVersion().intValueExact();
            // Each collection is replaced by a new Vector rather than cleared, so a vector
            // obtained earlier from getCertificatesAsVector no longer tracks this object.
            digestAlgorithms = new Vector();
            for (int i = 0; i < sd.getDigestAlgorithms().size(); i++) {
                digestAlgorithms.addElement(toAlgorithmID(AlgorithmIdentifier.getInstance(sd.getDigestAlgorithms().getObjectAt(i))));
            }
            contentInfo = new ContentInfo();
            contentInfo.fromASN1(sd.getEncapContentInfo());
            certificates = new Vector();
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            ASN1Set certs = sd.getCertificates();
            for (int i = 0; certs != null && i < certs.size(); i++) {
                // Only plain certificates, which are untagged SEQUENCEs, are read; tagged
                // certificate choices are skipped and are not written again on encoding.
                if (certs.getObjectAt(i).toASN1Primitive() instanceof org.bouncycastle.asn1.ASN1Sequence) {
                    certificates.addElement(cf.generateCertificate(new ByteArrayInputStream(certs.getObjectAt(i).toASN1Primitive().getEncoded())));
                }
            }
            crls = sd.getCRLs();
            signerInfos = new Vector();
            for (int i = 0; i < sd.getSignerInfos().size(); i++) {
                signerInfos.addElement(new SignerInfo(org.bouncycastle.asn1.cms.SignerInfo.getInstance(sd.getSignerInfos().getObjectAt(i))));
            }
        } catch (ASN1Exception e) {
            throw e;
        } catch (Exception e) {
            throw new ASN1Exception("bad SignedData: " + e.getMessage());
        }
    }
}
