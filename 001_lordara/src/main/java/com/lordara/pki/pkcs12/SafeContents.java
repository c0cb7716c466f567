/*
 * Holds the bags of one SafeContents and converts them to and from a PFX ContentInfo. A parsed
 * data ContentInfo is read at once, while an encryptedData one is kept as it is, with mode
 * ENCRYPTED, until decrypt(password) reads it. A built one gets bags added, and setAlgorithm marks
 * it for encryption. toContentInfo then either returns the stored ContentInfo unchanged, writes
 * plain data, or produces PKCS#7 EncryptedData with the password.
 */
package com.lordara.pki.pkcs12;

import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attributes;
import com.lordara.pkcs.pkcs7.PKCS7Factory;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.provider.crypto.LordaraProvider;

import java.security.cert.Certificate;
import java.util.Enumeration;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.BEROctetString;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DLSequence;
import org.bouncycastle.asn1.pkcs.CertBag;
import org.bouncycastle.asn1.pkcs.ContentInfo;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSEncryptedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.pkcs.PKCS12SafeBag;
import org.bouncycastle.pkcs.PKCS12SafeBagFactory;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEInputDecryptorProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcePKCSPBEOutputEncryptorBuilder;

/**
 * PKCS#12 SafeContents, plain (mode 1) or password-encrypted (mode 2, PKCS#7 EncryptedData).
 */
public class SafeContents {
	static {
		// PKCS12 asks the "Lordara" provider by name and its PBE services by JCA name.
		LordaraProvider.changeMode();
	}

	public static final int PLAIN = 1;
	public static final int ENCRYPTED = 2;

	public Vector bags = new Vector();
	/**
	 * mode and algorithm are separate: ENCRYPTED with a null algorithm means parsed and not yet
	 * decrypted.
	 */
	public int mode = PLAIN;
	/** the PBE algorithm name (e.g. "PBEWithSHAAnd40BitRC2") this is encrypted with when stored */
	public String algorithm = null;
	/**
	 * Set only for parsed contents, and null for built ones.
	 */
	public ContentInfo contentInfo = null;

	public SafeContents() {
	}

	/** one ContentInfo of a PFX's AuthenticatedSafe */
	public SafeContents(ContentInfo contentInfo) throws Exception {
		this.contentInfo = contentInfo;
		// Any content type other than encryptedData is handed to the factory as plain bags.
		if (PKCSObjectIdentifiers.encryptedData.equals(contentInfo.getContentType())) {
			mode = ENCRYPTED;
		} else {
			addBags(new PKCS12SafeBagFactory(contentInfo).getSafeBags());
		}
	}

	public int getMode() {
		return mode;
	}

	/** decrypts the bags of an encrypted SafeContents; a wrong password fails */
	public void decrypt(char[] password) throws Exception {
		// The factory parses before anything is added, so a wrong password leaves bags and mode
		// unchanged; the bags are appended, not replaced.
		addBags(new PKCS12SafeBagFactory(contentInfo,
				new JcePKCSPBEInputDecryptorProviderBuilder().setProvider(PKCS7Factory.BC).build(password)).getSafeBags());
		// algorithm is still null, so toContentInfo will write these bags back unencrypted unless
		// setAlgorithm is called.
		mode = PLAIN;
	}

	private void addBags(PKCS12SafeBag[] safeBags) {
		for (int i = 0; i < safeBags.length; i++) {
			bags.addElement(new SafeBag(safeBags[i]));
		}
	}

	public Enumeration elements() {
		return bags.elements();
	}

	public void addCertificate(Certificate certificate, Attributes attributes) throws Exception {
		// The certificate's DER goes in as an x509Certificate CertBag.
		CertBag certBag = new CertBag(PKCSObjectIdentifiers.x509Certificate, new DEROctetString(certificate.getEncoded()));
		bags.addElement(new SafeBag(new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(
				PKCSObjectIdentifiers.certBag, certBag, toSet(attributes)))));
	}

	public void addEncryptedPrivateKey(EncryptedPrivateKeyInfo encryptedPrivateKeyInfo, Attributes attributes) throws Exception {
		// The EncryptedPrivateKeyInfo DER is parsed again as a sequence to form a
		// pkcs8ShroudedKeyBag.
		bags.addElement(new SafeBag(new PKCS12SafeBag(new org.bouncycastle.asn1.pkcs.SafeBag(
				PKCSObjectIdentifiers.pkcs8ShroudedKeyBag, ASN1Sequence.getInstance(encryptedPrivateKeyInfo.getEncoded()),
				toSet(attributes)))));
	}

	/** encrypt with this PBE algorithm when stored */
	public void setAlgorithm(String algorithm) {
		this.algorithm = algorithm;
		// Switching mode as well makes toContentInfo encrypt instead of returning a stored
		// ContentInfo.
		this.mode = ENCRYPTED;
	}

	private static ASN1Set toSet(Attributes attributes) throws Exception {
		if (attributes == null) {
			// Null attributes give a bag without an attribute set.
			return null;
		}
		DEREncoder encoder = new DEREncoder();
		attributes.encode(encoder);
		return ASN1Set.getInstance(encoder.toByteArray());
	}

	/** the ContentInfo of this SafeContents in a PFX; encrypted with the password when an algorithm is set */
	ContentInfo toContentInfo(char[] password) throws Exception {
		// Only an undecrypted parsed SafeContents passes through, with its original bytes; the
		// password is not used.
		if (mode == ENCRYPTED && algorithm == null && contentInfo != null) {
			return contentInfo;
		}
		ASN1EncodableVector v = new ASN1EncodableVector();
		for (int i = 0; i < bags.size(); i++) {
			v.add(((SafeBag)bags.elementAt(i)).bag.toASN1Structure());
		}
		// The bags are written as one DER SEQUENCE, in the order they were added.
		byte[] encoded = new DLSequence(v).getEncoded(ASN1Encoding.DER);
		if (algorithm == null) {
			// With no algorithm the bags are wrapped as data.
			return new ContentInfo(PKCSObjectIdentifiers.data, new BEROctetString(encoded));
		}
		// The algorithm name is mapped to its OID by AlgorithmID, and the iteration count is fixed
		// at 2048.
		org.bouncycastle.asn1.cms.ContentInfo ci = new CMSEncryptedDataGenerator().generate(
				new CMSProcessableByteArray(encoded),
				new JcePKCSPBEOutputEncryptorBuilder(new ASN1ObjectIdentifier(new AlgorithmID(algorithm).getAlg()))
						.setProvider(PKCS7Factory.BC).setIterationCount(2048).build(password)).toASN1Structure();
		// The CMS ContentInfo is converted into the PKCS form that the AuthenticatedSafe uses.
		return ContentInfo.getInstance(ci);
	}
}
