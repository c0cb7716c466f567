package com.lordara.pki.pkcs10;

import com.lordara.asn1.ASN1BitString;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.Attribute;
import com.lordara.asn1.useful.EVID;
import com.lordara.asn1.useful.HashContent;
import com.lordara.asn1.useful.IssuerAndSerialNumber;
import com.lordara.core.crypto.INIHandlerKeyPair;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

/**
 * A PKCS#10 certificate request for a new NPKI key pair. The owner's VID random R (made with the
 * id number by setIDNInfo) goes into the encrypted private key; with a CA certificate the
 * HashContent also goes into the request, encrypted to the CA (an EVID attribute).
 */
public class CertificationRequest {
	public PublicKey publicKey;
	public String subject;
	public PrivateKey privateKey;
	public HashContent hashContent;
	public final Map<String, byte[]> attributes = new LinkedHashMap<String, byte[]>();
	public byte[] encoded;

	public void setPublicKey(PublicKey publicKey) {
		this.publicKey = publicKey;
	}

	/** The subject DN, most specific RDN first (e.g. "CN=a,O=b,C=KR"). */
	public void setSubject(String subject) {
		this.subject = subject;
	}

	public void setIDNInfo(PrivateKey privateKey, X509Certificate caCert, String idn, AlgorithmID hashAlg,
			AlgorithmID encAlg) throws Exception {
		this.privateKey = privateKey;
		this.hashContent = new HashContent(idn);
		if (caCert != null) {
			IssuerAndSerialNumber isn = new IssuerAndSerialNumber();
			isn.set(caCert);
			EVID evid = new EVID();
			evid.set(0, hashAlg, encAlg, isn, hashContent, caCert.getPublicKey());
			addAttribute(EVID.OID.get(), evid.getEncoded());
		}
	}

	/** An attribute of the request: its OID and the DER of its value. */
	public void addAttribute(String oid, byte[] value) {
		attributes.put(oid, value);
	}

	public void sign(PrivateKey key, AlgorithmID signatureAlg) throws Exception {
		PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
				new X500Principal(subject), publicKey);
		for (Map.Entry<String, byte[]> attribute : attributes.entrySet()) {
			builder.addAttribute(new ASN1ObjectIdentifier(attribute.getKey()),
					ASN1Primitive.fromByteArray(attribute.getValue()));
		}
		encoded = builder.build(new JcaContentSignerBuilder(signatureAlg.getAlgName())
				.setProvider(new BouncyCastleProvider()).build(key)).getEncoded();
		if (privateKey == null) {
			privateKey = key;
		}
	}

	/** The DER of the signed request. */
	public byte[] getEncoded() {
		return encoded;
	}

	/** The private key as an NPKI key file (carrying R), encrypted under seedCBCWithSHA1. */
	public byte[] getEncPrivateKey(char[] password) throws Exception {
		PrivateKeyInfo info = new PrivateKeyInfo(privateKey);
		if (hashContent != null) {
			Attribute random = new Attribute(INIHandlerKeyPair.VID_RANDOM);
			DEREncoder encoder = new DEREncoder();
			encoder.encodeBitString(new ASN1BitString(0, hashContent.getRandom()));
			random.add(encoder.toByteArray());
			info.addAttribute(random);
		}
		return new EncryptedPrivateKeyInfo(info, new PBEKeySpec(password),
				new AlgorithmID(EncryptedPrivateKeyInfo.SEED_CBC_WITH_SHA1)).getEncoded();
	}
}
