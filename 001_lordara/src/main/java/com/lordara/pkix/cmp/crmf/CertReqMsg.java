/*
 * Collects one CRMF request and turns it into BouncyCastle's CertReqMsg when toASN1 runs. Setters
 * and adders only store parts, and the template and POP are converted at encoding time. So changes
 * made before toASN1, including ones made through the returned POP, all appear in the output.
 */
package com.lordara.pkix.cmp.crmf;

import com.lordara.asn1.ASN1OID;
import com.lordara.pkix.cmp.crmf.control.CertId;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.crmf.AttributeTypeAndValue;
import org.bouncycastle.asn1.crmf.CertRequest;
import org.bouncycastle.asn1.crmf.Controls;

import java.io.IOException;
import java.util.Vector;

/**
 * One certificate request: its ID, template, controls, proof of possession and registration info.
 */
public class CertReqMsg
{
	private int certReqId;
	/**
	 * Starts as an empty template, which setCertTemplate replaces.
	 */
	private CertTemplate certTemplate = new CertTemplate();
	private final ProofOfPossession pop = new ProofOfPossession();
	/**
	 * Controls and regInfo keep insertion order, and entries of the same type are not merged.
	 */
	private final Vector<AttributeTypeAndValue> controls = new Vector<>();
	private final Vector<AttributeTypeAndValue> regInfo = new Vector<>();

	public void setCertReqId(int id)
	{
		certReqId = id;
	}

	public void setCertTemplate(CertTemplate template)
	{
		certTemplate = template;
	}

	/** The live proof of possession of this request. */
	public ProofOfPossession getProofOfPossession()
	{
		return pop;
	}

	/** A control such as oldCertID (1.3.6.1.5.5.7.5.1.5). */
	public void addControl(ASN1OID type, CertId value)
	{
		controls.add(new AttributeTypeAndValue(new ASN1ObjectIdentifier(type.get()), value.toASN1()));
	}

	/** A registration info entry; value is its DER. */
	public void addRegInfo(ASN1OID type, byte[] value) throws IOException
	{
		regInfo.add(new AttributeTypeAndValue(new ASN1ObjectIdentifier(type.get()), ASN1Primitive.fromByteArray(value)));
	}

	public org.bouncycastle.asn1.crmf.CertReqMsg toASN1() throws Exception
	{
		// An empty controls or regInfo becomes null, so that optional field is left out instead of
		// being encoded empty.
		CertRequest req = new CertRequest(certReqId, certTemplate.toASN1(),
				controls.isEmpty() ? null : new Controls(controls.toArray(new AttributeTypeAndValue[0])));
		return new org.bouncycastle.asn1.crmf.CertReqMsg(req, pop.toASN1(),
				regInfo.isEmpty() ? null : regInfo.toArray(new AttributeTypeAndValue[0]));
	}
}
