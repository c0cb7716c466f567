/*
 * Holds the header of a CMP message and converts it to and from ASN.1 through encode and decode,
 * which walk the same fixed order: version, sender, recipient, then optional fields explicitly
 * tagged [0] to [8]. An optional field is written only when it is non-null (and, for freeText and
 * generalInfo, non-empty), and decode sets each absent one back to null or empty. Setters flag the
 * inherited modified state, and the byte-array and Date accessors copy in both directions. The
 * byte-array constructor decodes, then keeps a copy of the input as the inherited encoding and
 * clears modified.
 */
package com.lordara.pkix.cmp;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Tag;
import com.lordara.asn1.DERDecoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.pkix.cmp.info.InfoTypeAndValueContent;

import java.util.Date;
import java.util.Vector;

public class PKIHeader extends com.lordara.asn1.useful.ASN1Object
{
    // version values
    public static final int SIGNGATECMP = 0;
    public static final int CMP1999 = 1;
    public static final int CMP2000 = 2;

    /**
     * Defaults to CMP1999 (1) for headers built with the no-argument constructor; decode
     * overwrites it with whatever integer the input carries.
     */
    public int version = CMP1999;
    /**
     * Sender and recipient start as empty objects because decode and setSenderDN/setRecipientDN
     * fill the existing instance in place instead of creating one.
     */
    public GeneralName sender = new GeneralName();
    public GeneralName recipient = new GeneralName();
    /**
     * A null here and in the fields below means the matching tagged element is left out when
     * encoding.
     */
    public Date messageTime;
    public AlgorithmID protectionAlg = null;
    public byte[] senderKID;
    public byte[] recipKID;
    public byte[] transacID;
    public byte[] senderNonce;
    public byte[] recipNonce;
    /**
     * Decode clears and refills this same instance, so a reference taken through getFreeText
     * follows later decodes.
     */
    public PKIFreeText freeText = new PKIFreeText();
    /**
     * Raw Vector that encode casts element by element to InfoTypeAndValue, so any other element
     * type makes encode throw ClassCastException.
     */
    public Vector generalInfo = new Vector();

    // true -> the parameters of protectionAlg are omitted when encoding,
    // otherwise they are encoded.
    public boolean protectionAlgOmit = true;

    public PKIHeader()
    {
    }
    
    public PKIHeader(byte[] enc) throws ASN1Exception
    {
        decode(new DERDecoder(enc));
        // The input is cloned so later changes to the caller's array cannot alter the stored
        // encoding; if decode throws, nothing is stored.
        super.encoded = enc.clone();
        super.modified = false;
    }
    
    /**
     * Set the option whether algorithm field of protectAlg of PKIHeader omit
     * the optional parameter or not.
     */
    public void setProtectionAlgOmit(boolean b)
    {
        super.modified = true;
        this.protectionAlgOmit = b;
    }

    @Override
    public void encode(ASN1Encoder enc) throws ASN1Exception
    {
        // The handle returned here is handed to endOf at the end to close the outer SEQUENCE;
        // every optional block below opens and closes its own explicit wrapper the same way.
        int seq = enc.encodeSequence();
        // version
        enc.encodeInteger(this.version);
        // sender
        this.sender.encode(enc);
        // recipient
        this.recipient.encode(enc);
        // messageTime [0] optional
        if(this.messageTime != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(0));
            enc.encodeGeneralizedTime(this.messageTime);
            enc.endOf(opt);
        }
        // protectAlg [1] optional
        if(this.protectionAlg != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(1));
            // The omit flag is pushed into the AlgorithmID at encode time, so this mutates the
            // object held in protectionAlg, including one assigned directly to the public field.
            this.protectionAlg.omitParameter(this.protectionAlgOmit);
            this.protectionAlg.encode(enc);
            enc.endOf(opt);
        }
        // senderKID [2] optional
        if(this.senderKID != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(2));
            enc.encodeOctetString(this.senderKID);
            enc.endOf(opt);
        }
        // recipKID [3] optional
        if(this.recipKID != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(3));
            enc.encodeOctetString(this.recipKID);
            enc.endOf(opt);
        }
        // transactionID [4] optional
        if(this.transacID != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(4));
            enc.encodeOctetString(this.transacID);
            enc.endOf(opt);
        }
        // senderNonce [5] optional
        if(this.senderNonce != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(5));
            enc.encodeOctetString(this.senderNonce);
            enc.endOf(opt);
        }
        // recipNonce [6] optional
        if(this.recipNonce != null) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(6));
            enc.encodeOctetString(this.recipNonce);
            enc.endOf(opt);
        }
        // freeText [7] optional
        if(this.freeText != null && this.freeText.size() > 0) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(7));
            this.freeText.encode(enc);
            enc.endOf(opt);
        }
        // generalInfo [8] optional
        if(this.generalInfo != null && this.generalInfo.size() > 0) {
            int opt = enc.encodeExplicit(ASN1Tag.makeContextTag(8));
            // generalInfo is nested twice: the [8] explicit wrapper around a SEQUENCE OF holding
            // one InfoTypeAndValue per Vector element.
            int seqof = enc.encodeSequenceOf();
            for(int i=0; i < this.generalInfo.size(); i++) {
                ((InfoTypeAndValue)this.generalInfo.elementAt(i)).encode(enc);
            }
            enc.endOf(seqof);
            enc.endOf(opt);
        }
        enc.endOf(seq);
    }

    @Override
    public void decode(ASN1Decoder dec) throws ASN1Exception
    {
        // The steps must stay in the same order as in encode, because each optional check looks
        // only at the next element in the input.
        int seq = dec.decodeSequence();
        // version
        this.version = dec.decodeIntegerAsInt();
        // sender
        this.sender.decode(dec);
        // recipient
        this.recipient.decode(dec);
        // messageTime [0] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(0)))
            this.messageTime = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(0));
            this.messageTime = dec.decodeGeneralizedTime();
            dec.endOf(opt);
        }
        // protectAlg [1] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(1)))
            this.protectionAlg = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(1));
            // An existing AlgorithmID is reused and overwritten rather than replaced.
            if(this.protectionAlg == null) this.protectionAlg = new AlgorithmID();
            this.protectionAlg.decode(dec);
            dec.endOf(opt);
        }
        // senderKID [2] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(2)))
            this.senderKID = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(2));
            this.senderKID = dec.decodeOctetString();
            dec.endOf(opt);
        }
        // recipKID [3] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(3)))
            this.recipKID = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(3));
            this.recipKID = dec.decodeOctetString();
            dec.endOf(opt);
        }
        // transactID [4] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(4)))
            this.transacID = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(4));
            this.transacID = dec.decodeOctetString();
            dec.endOf(opt);
        }
        // senderNonce [5] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(5)))
            this.senderNonce = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(5));
            this.senderNonce = dec.decodeOctetString();
            dec.endOf(opt);
        }
        // recipNonce [6] optional
        if(dec.nextIsOptional(ASN1Tag.makeExplicitTag(6)))
            this.recipNonce = null;
        else {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(6));
            this.recipNonce = dec.decodeOctetString();
            dec.endOf(opt);
        }
        // freeText [7] optional
        this.freeText.clear();
        if(!dec.nextIsOptional(ASN1Tag.makeExplicitTag(7))) {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(7));
            this.freeText.decode(dec);
            dec.endOf(opt);
        }
        // generalInfo [8] optional
        this.generalInfo.removeAllElements();
        if(!dec.nextIsOptional(ASN1Tag.makeExplicitTag(8))) {
            int opt = dec.decodeExplicit(ASN1Tag.makeContextTag(8));
            int seqof = dec.decodeSequence();
            // Reads entries until endOf reports the SEQUENCE OF is exhausted; an empty sequence
            // leaves generalInfo empty, which encode then omits entirely.
            while(! dec.endOf(seqof)) {
                InfoTypeAndValue v = new InfoTypeAndValue();
                v.decode(dec);
                this.generalInfo.addElement(v);
            }
            dec.endOf(opt);
        }
        dec.endOf(seq);
    }

    public void setVersion(int ver)
    {
        super.modified = true;

        this.version = ver;
    }

    public int getVersion()
    {
        return this.version;
    }

    public void setSender(GeneralName name)
    {
        super.modified = true;

        this.sender = name;
    }

    public void setSenderDN(String name)
    {
        super.modified = true;

        // Changes the existing sender object in place, so a GeneralName earlier passed to
        // setSender or returned by getSender sees the change.
        this.sender.set(4, name);
    }

    public void setSenderDN(com.lordara.asn1.useful.Name name)
    {
        super.modified = true;
        this.sender.set(name);
    }

    public GeneralName getSender()
    {
        return this.sender;
    }

    public void setRecipient(GeneralName name)
    {
        super.modified = true;

        this.recipient = name;
    }

    public void setRecipientDN(String name)
    {
        super.modified = true;

        // Like setSenderDN, this mutates the current recipient object in place instead of
        // replacing it.
        this.recipient.set(4, name);
    }

    public void setRecipientDN(com.lordara.asn1.useful.Name name)
    {
        super.modified = true;
        this.recipient.set(name);
    }

    public GeneralName getRecipient()
    {
        return this.recipient;
    }

    public void setProtectionAlg(AlgorithmID algid)
    {
        super.modified = true;

        // Stores a clone so later changes to the caller's AlgorithmID do not reach this header; a
        // null argument throws NullPointerException.
        this.protectionAlg = (AlgorithmID)algid.clone();
    }

    public AlgorithmID getProtectionAlg()
    {
        return this.protectionAlg;
    }

    public void setSenderKID(byte[] id)
    {
        super.modified = true;

        // Passing null clears the key ID so the [2] element is omitted; otherwise the array is
        // copied, and getSenderKID copies again on the way out.
        if(id == null)
            this.senderKID = null;
        else
            this.senderKID = id.clone();
    }

    public byte[] getSenderKID()
    {
        if(this.senderKID != null)
            return this.senderKID.clone();
        else
            return null;
    }

    public void setRecipKID(byte[] id)
    {
        super.modified = true;

        // Same copy-in rule as setSenderKID, for the [3] element.
        if(id == null)
            this.recipKID = null;
        else
            this.recipKID = id.clone();
    }

    public byte[] getRecipKID()
    {
        if(this.recipKID != null)
            return this.recipKID.clone();
        else
            return null;
    }

    public void setTransacID(byte[] id)
    {
        super.modified = true;

        // Same copy-in rule, for the [4] transaction ID; null removes it from the encoding.
        if(id == null)
            this.transacID = null;
        else
            this.transacID = id.clone();
    }

    public byte[] getTransacID()
    {
        if(this.transacID != null)
            return this.transacID.clone();
        else
            return null;
    }

    public void setSenderNonce(byte[] nonce)
    {
        super.modified = true;

        // Copied in; null drops the [5] element.
        if(nonce == null)
            this.senderNonce = null;
        else
            this.senderNonce = nonce.clone();
    }

    public byte[] getSenderNonce()
    {
        if(this.senderNonce != null)
            return this.senderNonce.clone();
        else
            return null;
    }

    public void setRecipNonce(byte[] nonce)
    {
        super.modified = true;

        // Copied in; null drops the [6] element.
        if(nonce == null)
            this.recipNonce = null;
        else
            this.recipNonce = nonce.clone();
    }

    public byte[] getRecipNonce()
    {
        if(this.recipNonce != null)
            return this.recipNonce.clone();
        else
            return null;
    }

    /**
     * Returns the live object, so changes made through it do not set the modified flag the way
     * addFreeText does.
     */
    public PKIFreeText getFreeText()
    {
        return this.freeText;
    }

    public void addFreeText(String text)
    {
        super.modified = true;

        this.freeText.add(text);
    }

    public void addGeneralInfo(InfoTypeAndValueContent val)
    {
        super.modified = true;

        // Wraps the content in a new InfoTypeAndValue; the no-argument form below stores the given
        // object itself without copying.
        this.generalInfo.addElement(new InfoTypeAndValue(val));
    }

    public void addGeneralInfo(InfoTypeAndValue info)
    {
        super.modified = true;

        this.generalInfo.addElement(info);
    }

    /**
     * Returns the value bytes of the first generalInfo entry whose type matches, or null when none
     * matches; later entries with the same type are never reached.
     */
    public byte[] getGeneralInfoValue(String oid)
    {
        byte[] ret = null;

        // A string that is not a dotted OID is treated as a name and looked up; an unknown name
        // gives null and the method returns null without scanning.
        if(!ASN1OID.isOID(oid))
            oid = com.lordara.asn1.OIDDictionary.getOIDbyName(oid);

        if(oid == null)
            return null;

        java.util.Enumeration e = this.generalInfo.elements();
        while(e.hasMoreElements()) {
            InfoTypeAndValue one = (InfoTypeAndValue)e.nextElement();
            if(oid.equals(one.getType())) {
                ret = one.getValueAsByteArray();
                break;
            }
        }
        return ret;
    }

    public void setMessageTime()
    {
        super.modified = true;

        // Stamps the header with the current system time.
        this.messageTime = new Date();
    }

    public void setMessageTime(Date messageTime)
    {
        super.modified = true;

        // Copies the Date so the caller cannot change it afterwards; a null argument throws
        // NullPointerException.
        this.messageTime = new Date(messageTime.getTime());
    }

    public Date getMessageTime()
    {
        // Returns a copy, or null when no time is set and [0] would be omitted.
        if(this.messageTime == null)
            return null;
        else
            return new Date(this.messageTime.getTime());
    }
}
