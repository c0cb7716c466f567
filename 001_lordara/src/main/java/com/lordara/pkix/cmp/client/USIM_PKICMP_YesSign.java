/*
 * Runs certificate management exchanges whose signing and key work goes through a USIM adapter,
 * and records the results in the inherited key store. Each request builds a CMPContext from key
 * store entries and call arguments. A USIM-aware formatter encodes it, a transport from
 * getTransport sends it, and the reply is checked; for certificate requests a confirmation follows
 * before the transport is closed. Certificates are written to the key store and adapter only after
 * the exchange has finished without error. initKeyStore or a type-1 general message places the CA
 * certificates that the other requests look up.
 */
package com.lordara.pkix.cmp.client;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.cryptox.spec.PBEKeySpec;
import com.lordara.cryptox.spec.PBEParameterSpec;
import com.lordara.pkcs.pkcs8.EncryptedPrivateKeyInfo;
import com.lordara.pkcs.pkcs8.PrivateKeyInfo;
import com.lordara.pkix.cmp.CertRepMessage;
import com.lordara.pkix.cmp.CertResponse;
import com.lordara.pkix.cmp.GeneralMessage;
import com.lordara.pkix.cmp.PKIMessage;
import com.lordara.pkix.cmp.client.transport.CMPTransport;
import com.lordara.pkix.cmp.client.util.PKIMessageDump;
import com.lordara.pkix.cmp.client.util.URI;
import com.lordara.pkix.cmp.crmf.EncryptedValue;
import com.lordara.pkix.cmp.util.x509CertificateInfo;
import com.lordara.x509.X509CertImpl;
import com.lordara.x509.extensions.SubjectKeyIdentifier;

import java.io.IOException;
import java.security.AlgorithmParameters;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Client variant that uses USIM_PKIMessageFormatter_YesSign for most request building and copies
 * each new signing certificate into the USIM adapter's buffer.
 */
public class USIM_PKICMP_YesSign extends PKICMP_YesSign {

  /**
   * Handed to every USIM formatter, asked for the selected user certificate, and given newly
   * issued signing certificates.
   */
  public USIMAdapter usimAdapter;
  
  /**
   * Copied into the context by requestIR and requestKUR, so it must be changed before those calls
   * to take effect.
   */
  public int key_size=1024;
  /**
   * Set by initKeyStore; when it equals "crossCert", requestGENM type 2 sends the serial number in
   * hexadecimal instead of decimal.
   */
  public String certAlias="YESSIGN";

  /**
   * The parent constructor runs before the adapter is stored, so it cannot use the adapter.
   */
  public USIM_PKICMP_YesSign(int version, URI uri, USIMAdapter usim)
      throws CMPException, KeyStoreException, NoSuchProviderException,
      NoSuchAlgorithmException, CertificateException, IOException {
    super(version, uri);
    this.usimAdapter = usim;
  }

  /**
   * Seeds the key store with the signing CA certificate under alias and the encryption CA
   * certificate under alias plus the literal "_enc". The USIM's selected user certificate goes
   * under user_alias. A null argument or a null USIM certificate skips that entry. setFromKeyStore
   * later looks up the encryption CA as alias plus ENC_CERT_SURFIX.
   */
  public void initKeyStore(String alias, String ca_cert, String ecn_ca_cert, String user_alias) throws Exception {
    certAlias=alias;
    if(ca_cert!=null) {
      X509Certificate cert = x509CertificateInfo.loadCertificate(ca_cert.getBytes());
      keyStore.setCertificateEntry(alias, cert);
    }
    if(ecn_ca_cert!=null) {
      X509Certificate cert = x509CertificateInfo.loadCertificate(ecn_ca_cert.getBytes());
      keyStore.setCertificateEntry(alias+"_enc", cert);
    }
    
    Certificate cert=null;
    if( (cert=usimAdapter.getSelectedUserCertificate()) != null) {
      keyStore.setCertificateEntry(user_alias, cert);
    }
  }
  
  /**
   * Initial registration: the sender KID comes from oriId and authentication from the reference
   * number. The reply must be body type 1 (ip) for the type 0 (ir) request. With requestNum 2, the
   * second response carries the encrypted encryption certificate, which is opened with the
   * context's encryption private key.
   */
  @Override
  public void requestIR(
      String userAlias, 
      String oldPasswd,
      String idn,
      String caAlias,
      String oriId,
      String refNum,
      int requestNum)
      throws CMPException {
    CMPContext context = new CMPContext(version);
    // Runs before setRequestCertNum, so setFromKeyStore's lowering of a count of 2 cannot change
    // requestNum here. A CA alias that is a certificate entry fills only the issuer fields and
    // returns.
    setFromKeyStore(context, keyStore, userAlias, oldPasswd, caAlias);
    context.setSenderKID(oriId.getBytes());
    context.setAuthCode(refNum.getBytes());
    context.setURI(uri);
    context.setRequestCertNum(requestNum);
    context.setIdn(idn);
    context.setKeysize(key_size);
    context.setSignAlgorithm(signAlgorithm);
    context.setFreeText(freeText);
    CMPTransport transport = null;
    
    try {
      USIM_PKIMessageFormatter_YesSign pmf = new USIM_PKIMessageFormatter_YesSign(usimAdapter);
      PKIMessage request = pmf.format(context, 0);
      transport = getTransport(context);
      PKIMessage response = transport.process(request);
      // The raw reply is dumped before any check, so a rejected reply is still recorded.
      PKIMessageDump.dumpFile(response, "ip_yessign.dump");
      // Rejects any reply that is not body type 1; a CMPException from here on passes out
      // unchanged.
      checkMsg(context, response, 1);
      CertRepMessage certRepMessage = (CertRepMessage) response.getContentBody();
      // The count must equal the requested number exactly, so a server returning one certificate
      // for a request of two fails here.
      if (certRepMessage.nOfResponses()!=context.getRequestCertNum()) {
        throw new CMPException(1, "expected number of response is only one, but this time["+certRepMessage.nOfResponses()+"]");
      }
      // The first response is always taken as the signing certificate.
      CertResponse resp = certRepMessage.responseAt(0);
      checkPKIStatusInfo(resp.getStatusInfo());
      
      X509Certificate signCert = resp.getIssuedCert();
      context.setSignCertificate(signCert);
      
      if(context.getRequestCertNum()==2){
        CertResponse resp2 = certRepMessage.responseAt(1);
        checkPKIStatusInfo(resp2.getStatusInfo());
      
        EncryptedValue encCert = resp2.getCertifiedKeyPair().getEncryptedCert();
        DEREncoder encoder = new DEREncoder();
        // The 16-byte string is DER-wrapped as an OCTET STRING, and that encoding becomes the
        // SEED-CBC parameter on the encrypted value before decryption.
        encoder.encodeOctetString("0123456789012345".getBytes());
        byte[] iv = encoder.toByteArray();
        encCert.setSymmAlg(new AlgorithmID("SEEDcbc", iv));
        // Decrypts with the encryption private key held in the context; the resulting bytes are
        // parsed as an X.509 certificate.
        byte[] encVal = encCert.getData(context.getEncPrivKey());
        Certificate encCertificate = new X509CertImpl(encVal);
        context.setEncCertificate(encCertificate);
      }
      
      // Sends the confirmation (body type 19) through the static format of the non-USIM formatter;
      // its reply is not inspected.
      request = PKIMessageFormatter_YesSign.format(context, 19);
      transport.process(request);
    } catch (CMPException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CMPException(1, "on processing IR["+e.toString()+"]");
    } finally {
      if (transport != null) {
        try { transport.close(); } catch (Exception ce) { ce.printStackTrace(); }
      }
    }
    // Reached only after a complete exchange; storage failures become code 3, and the signing
    // certificate replaces any entry under userAlias.
    try{
      keyStore.setCertificateEntry(userAlias, context.getSignCertificate());
      usimAdapter.setBufferUserCertificate(context.getSignCertificate());
      
      if(context.getRequestCertNum()==2)
        keyStore.setCertificateEntry(userAlias+ENC_CERT_SURFIX, context.getEncCertificate());
    }catch(Exception e){e.printStackTrace();
      throw new CMPException(3, "on saving private key and cert into keystore["+e.toString()+"]");
    }
  }
  
  /**
   * Key update: the old certificate under userAlias supplies the sender identity, and
   * setFromKeyStore finds the issuing CA by organization name. The reply must be body type 8 (kup)
   * for the type 7 (kur) request. Responses are then handled as in requestIR.
   */
  @Override
  public void requestKUR(String userAlias, 
      String oldPasswd,
      String idn,
      int requestNum)
      throws CMPException {
    CMPContext context = new CMPContext(version);
    context.setURI(uri);
    // Set before setFromKeyStore so that, when the user has no encryption key entry, a count of 2
    // is lowered to 1 there. The response-count check then expects one response.
    context.setRequestCertNum(requestNum);
    context.setIdn(idn);
    context.setKeysize(key_size);
    setFromKeyStore(context, keyStore, userAlias, oldPasswd, null);
    CMPTransport transport = null;
    try {
      USIM_PKIMessageFormatter_YesSign pmf = new  USIM_PKIMessageFormatter_YesSign(usimAdapter);
      // One formatter instance serves both the update request and the later confirmation.
      PKIMessage request = pmf.format(context, 7);
      transport = getTransport(context);
      PKIMessage response = transport.process(request);
      PKIMessageDump.dumpFile(response, "kup_yessign-usim.dump");
      checkMsg(context, response, 8);
      CertRepMessage certRepMessage = (CertRepMessage) response.getContentBody();
      int nOfResponses = certRepMessage.nOfResponses();
      if (nOfResponses!=context.getRequestCertNum()) {
    	  throw new CMPException(1, "expected number of response is "+context.getRequestCertNum()+", but this time["+certRepMessage.nOfResponses()+"]");
      }
      CertResponse resp = certRepMessage.responseAt(0);
      checkPKIStatusInfo(resp.getStatusInfo());
      
      X509Certificate signCert = resp.getIssuedCert();
      context.setSignCertificate(signCert);
      
      if(context.getRequestCertNum()==2){
        CertResponse resp2 = certRepMessage.responseAt(1);
        checkPKIStatusInfo(resp2.getStatusInfo());
        
        EncryptedValue encCert = resp2.getCertifiedKeyPair().getEncryptedCert();
        DEREncoder encoder = new DEREncoder();
        encoder.encodeOctetString("0123456789012345".getBytes());
        byte[] iv = encoder.toByteArray();
        encCert.setSymmAlg(new AlgorithmID("SEEDcbc", iv));
        byte[] encVal = encCert.getData(context.getEncPrivKey());
        Certificate encCertificate = new X509CertImpl(encVal);
        context.setEncCertificate(encCertificate);
      }
      
      // The confirmation goes through the same USIM formatter; its reply is not checked.
      request = pmf.format(context, 19);
      transport.process(request);
    } catch (CMPException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CMPException(1, "on processing KUR["+e.toString()+"]");
    } finally {
      if (transport != null) {
        try { transport.close(); } catch (Exception ce) { ce.printStackTrace(); }
      }
    }
    try{
      keyStore.setCertificateEntry(userAlias, context.getSignCertificate());
      usimAdapter.setBufferUserCertificate(context.getSignCertificate());
      
      if(context.getRequestCertNum()==2)
        keyStore.setCertificateEntry(userAlias+ENC_CERT_SURFIX, context.getEncCertificate());
    }catch(Exception e){e.printStackTrace();
      throw new CMPException(3, "on saving private key and cert into keystore["+e.toString()+"]");
    }
  }
  
  /**
   * General message fetching CA certificates. For type 1, param holds the CA alias, oriId and
   * reference number strings. For type 2, it holds the user alias and key store password, and the
   * sender is identified by the old certificate's serial number. Returns a Vector whose only
   * element is 1 or 2, the number of certificates the server says it can issue.
   */
  @Override
  public Vector requestGENM(int type, Vector param) throws CMPException {
    Vector vec=null;
    CMPContext context = new CMPContext(version);
    context.setURI(uri);
    if( type == 1) {
      String CAAlias = (String) param.elementAt(0);
      byte[]   oriID = ((String) param.elementAt(1)).getBytes();
      byte[]  refNum = ((String) param.elementAt(2)).getBytes();
      GeneralName sender = new GeneralName();
      GeneralName recipient = new GeneralName();
      // The sender is a GeneralName of tag 1 holding a single space, paired with the
      // reference-number authentication.
      sender.set(1, " ");
      context.setSender(sender);
      context.setSenderKID(oriID);
      context.setAuthCode(refNum);
      context.setCAAlias(CAAlias);
    } else if(type == 2) {
      String userAlias = (String) param.elementAt(0);
      String oldPasswd = (String) param.elementAt(1);
      setFromKeyStore(context, keyStore, userAlias, oldPasswd, null);
      GeneralName sender = new GeneralName();
      sender.set(4, "");
      GeneralName recipient = new GeneralName();
      recipient.set(4, "");
      context.setRecipient(recipient);
      // setFromKeyStore set the old sign certificate, or threw if userAlias is not a certificate
      // entry.
      String serial = ((X509Certificate)context.getOldSignCertificate()).getSerialNumber().toString();
      // The hex form is padded to an even length: serial 4095 gives "FFF", then "0FFF"; without
      // crossCert it stays "4095".
      if(certAlias.equals("crossCert")){
        serial=((X509Certificate)context.getOldSignCertificate()).getSerialNumber().toString(16).toUpperCase();
        if((serial.length()%2)!=0){
          serial="0"+serial;
        }
      }
      context.setSenderKID(serial.getBytes());
      // The recipient KID is 20 zero bytes.
      context.setRecipientKID(new byte[]{0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0});
      
    } else {
      throw new CMPException(4, "not supported type");
    }
    context.setGENMType(type);
    
    PKIMessage response=null;
    CMPTransport transport = null;
    try {
      USIM_PKIMessageFormatter_YesSign pmf = new USIM_PKIMessageFormatter_YesSign(usimAdapter);
      PKIMessage request = pmf.format(context, 21);
      transport = getTransport(context);
      response = transport.process(request);
      // The header free text goes to parseFreeText before checkMsg validates the reply.
      String freeTextS =response.getHeader().getFreeText().toString();
      parseFreeText(freeTextS);
      PKIMessageDump.dumpFile(response, "genp_yessign.dump");
      // The reply must be body type 22 (genp) for the type 21 (genm) request.
      checkMsg(context, response, 22);
    } catch (CMPException e) {
      throw e;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CMPException(1, "on processing IR["+e.toString()+"]");
    } finally {
      if (transport != null) {
        try { transport.close(); } catch (Exception ce) { ce.printStackTrace(); }
      }
    }
    GeneralMessage generalMessage = (GeneralMessage) response.getContentBody();
    
    if( type == 1 || type == 2) {
      X509Certificate[] certs = new X509Certificate[2];
      try{
        String[] texts=response.getHeader().getFreeText().getAllTexts();
        vec=new Vector();
        // The count defaults to 1, and any free text line containing ENC_CERT_AVAIL raises it to
        // 2.
        int count=1;
        for(int i=0;i<texts.length;i++){
          if(texts[i].indexOf(ENC_CERT_AVAIL)!=-1){
            count=2;break;
          }
        }
        vec.add(new Integer(count));
        for (int i=0; i<generalMessage.size(); i++) {
          ASN1OID typeId = generalMessage.getTypeIdAt(i);
          byte[] content  = generalMessage.getValueAt(i);
          // The CA signing certificate is matched by its type's registered name and the other by
          // dotted OID; a repeated type overwrites the earlier certificate.
          if (typeId.getName().equals("caProtEncCert")) {
            certs[0] = new X509CertImpl(content);
          } else if (typeId.get().equals("1.2.410.200005.1.10.1")) {
            certs[1] = new X509CertImpl(content);
          }
        }
        // When neither the parameters nor setFromKeyStore's scan set a CA alias, the certificates
        // go under "caCertAlias".
        if(context.getCAAlias()==null) context.setCAAlias("caCertAlias");
      }catch(CMPException ce){throw ce;}catch (Exception e) {e.printStackTrace();throw new CMPException(1, "error on processing GENM["+e.toString()+"]");}
      try{
        // Both certificates must arrive, otherwise nothing is stored and code 1 is thrown; the
        // second goes under the CA alias plus "_enc".
        if(certs[0]!=null && certs[1]!=null){
          keyStore.setCertificateEntry(context.getCAAlias(), certs[0]);
          keyStore.setCertificateEntry(context.getCAAlias()+"_enc", certs[1]);      
        }else{
          throw new CMPException(1, "not all ca cert are received");
        }
      }catch(CMPException ce){
        throw ce;
      }
      catch(Exception e){
        e.printStackTrace();
        throw new CMPException(3, "on saving ca certs["+e.toString()+"]");
      }
    }
    return vec;
  }

  @Override
  public void setFromKeyStore(
      CMPContext context,
      KeyStore store, 
      String userAlias, 
      String oldPasswd,
      String CAAlias) 
      throws CMPException {
    try {
      if(CAAlias!=null) {
        // A CAAlias that is not a certificate entry is not an error; control falls through to the
        // user branch.
        if(keyStore.isCertificateEntry(CAAlias)) {
          if(keyStore.isKeyEntry(CAAlias)){
            throw new CMPException(3, "this is key entry");
          }
          X509CertImpl issuerSignCert = (X509CertImpl)keyStore.getCertificate(CAAlias);
          context.setIssuerSignCert(issuerSignCert);
          context.setRecipientDN(issuerSignCert.getSubjectDN().toString());
          SubjectKeyIdentifier ski=new SubjectKeyIdentifier(issuerSignCert.getExtensionValue("2.5.29.14"));
          context.setRecipientKID(ski.getKID());
          Certificate issuerEncCert = keyStore.getCertificate(CAAlias+ENC_CERT_SURFIX);
          if(issuerEncCert!=null){
            context.setIssuerEncCert(issuerEncCert);  
            context.setCAAlias(CAAlias);
            return;
          } else {
             throw new CMPException(3, "no encryption CA cert!");
          }
        }
      }
      
      // The user certificate supplies the sender: its subject key identifier becomes the sender
      // KID and its subject DN a directory GeneralName.
      if(userAlias!=null) {
        if(keyStore.isCertificateEntry(userAlias)){
          X509CertImpl signCert = (X509CertImpl)keyStore.getCertificate(userAlias);
          context.setUserAlias(userAlias);
          context.setOldSignCertificate(signCert);
          PublicKey pubKey = signCert.getPublicKey();
          String dn=signCert.getSubjectDN().getName();
          SubjectKeyIdentifier ski=new SubjectKeyIdentifier(signCert.getExtensionValue("2.5.29.14"));
          context.setSenderKID(ski.getKID());
          GeneralName subjectAltName = new GeneralName("DN:"+dn);
          context.setSender(subjectAltName);
          context.setOldSignPubKey(pubKey);  
          // find the CA certificate whose organization matches the issuer of the user certificate
          Enumeration e = keyStore.aliases();
          String a1,o1,o2;
          // The first certificate entry in enumeration order with a matching O= value is taken. If
          // none matches, the issuer fields stay unset without error.
          while(e.hasMoreElements()){
            a1=(String)e.nextElement();
            if(a1.equals(userAlias)) continue;
            if(keyStore.isCertificateEntry(a1)){
              X509CertImpl cert=(X509CertImpl)keyStore.getCertificate(a1);
              String s1=",";
              String s2=cert.getSubjectDN().toString();
              String s3=signCert.getIssuerDN().toString();
              // The O= value runs to the next comma or the end of the DN and is compared in upper
              // case: "CN=x,O=abc,C=KR" gives "ABC", which matches an issuer DN with O=Abc.
              o1=s2.substring(s2.indexOf("O=")+2,orgEnd(s2,s1));
              o1=o1.toUpperCase();
              o2=s3.substring(s3.indexOf("O=")+2,orgEnd(s3,s1));
              o2=o2.toUpperCase();
              if(o1.equals(o2)){
                context.setIssuerSignCert(cert);
                context.setRecipientDN(cert.getSubjectDN().toString());
                SubjectKeyIdentifier ski1=new SubjectKeyIdentifier(cert.getExtensionValue("2.5.29.14"));
                context.setRecipientKID(ski1.getKID());
                Certificate issuerEncCert = keyStore.getCertificate(a1+ENC_CERT_SURFIX);
                if(issuerEncCert!=null){
                  context.setIssuerEncCert(issuerEncCert);  
                  context.setCAAlias(a1);
                } else {
                   throw new CMPException(3, "sign cert exist, but no encryption CA cert!");
                }
                break;
              }
            }
          }
          // The encryption key pair is optional. When a key entry exists under userAlias plus
          // ENC_CERT_SURFIX, its certificate and private key, unlocked with oldPasswd, go into the
          // context as old encryption material.
          if (keyStore.isKeyEntry(userAlias+ENC_CERT_SURFIX)) {
            X509Certificate encCert = (X509Certificate)keyStore.getCertificate(userAlias+ENC_CERT_SURFIX);
            context.setOldEncCertificate(encCert);
            PublicKey encPubKey = encCert.getPublicKey();
            PrivateKey encPriKey = (PrivateKey) keyStore.getKey(
                    userAlias+ENC_CERT_SURFIX,
                    oldPasswd.toCharArray());
            context.setOldEncPubKey(encPubKey);
            context.setOldEncPrivKey(encPriKey);
          } else {
            // Without that entry only one certificate can be requested, so a count of 2 is lowered
            // to 1 with a warning.
            if(context.getRequestCertNum()==2){
              System.err.println("Waring! request certificate number is 2, but only one available!!");
              context.setRequestCertNum(1);
            }
          }
          return;
        }
      }
      // Reached when neither alias names a certificate entry.
      throw new CMPException(3, "no such key or cerfiticate entry");
    } catch (CMPException ce) {
      throw ce;
    } catch (Exception e) {
      e.printStackTrace();
      throw new CMPException(3, "fail to retrive key pair from keystore["+e.toString()+"]");
    }
  }
  
  /**
   * Wraps the key in PKCS#8 EncryptedPrivateKeyInfo under password-based encryption and returns
   * its DER encoding. A fresh random 8-byte salt and 2048 iterations go into the algorithm
   * parameters. Two calls with the same key and password therefore give different bytes.
   */
  public byte[] getEncUserPrivateKey(PrivateKey priKey, String newPassWd) throws Exception{
    PrivateKeyInfo pki = new PrivateKeyInfo(priKey);
    PBEKeySpec pbeKeySpec = new PBEKeySpec(newPassWd.toCharArray());
    AlgorithmID algoID = new AlgorithmID("1.2.410.200004.1.15");
    AlgorithmParameters params = AlgorithmParameters.getInstance("PBE");
    byte[] salt = new byte[8];
    // The generator and provider are chosen by name, and getInstance throws if that provider is
    // not registered.
    SecureRandom random = SecureRandom.getInstance("FIPS186-2Appendix3", "Lordara");
    random.nextBytes(salt);
    params.init(new PBEParameterSpec(salt,2048));
    algoID.setParameter(params.getEncoded());
    EncryptedPrivateKeyInfo encyptedPrivateKeyInfo = new EncryptedPrivateKeyInfo(pki, pbeKeySpec, algoID);
    return encyptedPrivateKeyInfo.getEncoded();
  }

  /**
   * Returns the index of the first separator after the first "O=", or the DN length when there is
   * none, marking the end of the organization value.
   */
  private static int orgEnd(String dn, String sep) {
    int i = dn.indexOf(sep, dn.indexOf("O="));
    return i < 0 ? dn.length() : i;
  }
}
