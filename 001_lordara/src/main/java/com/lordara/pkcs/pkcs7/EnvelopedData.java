/*
 * Builds, encrypts, serializes and decrypts a PKCS#7 enveloped-data structure. A seal overload
 * picks the bytes of the inherited content and encrypts them through the inherited
 * EncryptedContentInfo under a generated or supplied secret key. It then hands the raw key bytes
 * to each Sealer and collects that sealer's RecipientInfo. encode writes a SEQUENCE of version, a
 * SET OF recipient infos and the encrypted content, and decode reads the same layout back. An open
 * overload takes the first recipient whose private key the PKCS7KeyManager returns, recovers the
 * content key, and decrypts the content into the inherited plainContent. The inherited status
 * field orders these calls: seal and decode set it to 3, encode and open require 3, and a
 * successful open sets it to 2.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Decoder;
import com.lordara.asn1.ASN1Encoder;
import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.ASN1Type;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;
import com.lordara.cryptox.Cipher;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.cryptox.spec.IvParameterSpec;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.pki.util.Hex;
import com.lordara.provider.crypto.spec.RSAOAEPParameterSpec;

import java.security.PrivateKey;
import java.util.Vector;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * EnvelopedData type class
 * 
 */
public class EnvelopedData extends PKCS7EncryptedType {
    /* for debug */
    public static boolean debug = false;
    public SecretKey secretKey = null;
    /**
     * Written as the leading INTEGER by encode and replaced by the value read in decode; the
     * constructor starts it at 0.
     */
    public int version;
    /**
     * Holds RecipientInfo elements. Every seal overload and decode append to it without clearing
     * it, open scans it in order, and encode reorders it in place when writing through a
     * DEREncoder.
     */
    public Vector recipientInfos;
    
    /**
     * Creates the inherited encryptedContentInfo, since every seal, open, encode and decode path
     * dereferences it without a null check.
     */
    public EnvelopedData
    ()
    {
        version = 0;
        recipientInfos = new Vector();
        encryptedContentInfo = new EncryptedContentInfo();
    }
    
    /**
     * Sort Vector which contains ASN1type objects by DER set order for DER equality.
     * To compare DER encoding order, set checkOrder equal true.
     * 
     */
    public static void sortDERSet(Vector sequence, boolean checkOrder)
            throws ASN1Exception 
    {
        byte[][] encodeds;
        // When checkOrder is false the vector is left untouched; otherwise each element is
        // DER-encoded once up front, so every comparison reuses those bytes instead of encoding
        // again.
        if (checkOrder) {
            encodeds = new byte[sequence.size()][];
            int i, j;
            for (i = 0; i < sequence.size(); i++) {
                DEREncoder encoder = new DEREncoder();
                ((ASN1Type)sequence.elementAt(i)).encode(encoder);
                encodeds[i] = encoder.toByteArray();
            }
            // Exchange sort: for each slot i every later slot j is compared, and a swap happens
            // when ArrayComparator reports slot i greater, so slot i ends up holding the smallest
            // remaining encoding. Example: encodings ordered c, a, b (with a < b < c) become a, c,
            // b at i=0 and a, b, c at i=1.
            for (i = 0; i < sequence.size()-1; i++) {

                for (j = i+1; j < sequence.size(); j++) {
                    if (ArrayComparator.compare(encodeds[i], encodeds[j]) > 0) {
                        // The cached encoding and the vector element are swapped together, so
                        // encodeds[k] keeps matching sequence element k for later comparisons.
                        byte[] tmpEnc = encodeds[i];
                        encodeds[i] = encodeds[j];
                        encodeds[j] = tmpEnc;
                        Object tmpObj = sequence.elementAt(i);
                        sequence.setElementAt(sequence.elementAt(j), i);
                        sequence.setElementAt(tmpObj, j);
                    }
                }
            }
        }
    }
    
    /**
     * Wraps the content in a ContentInfo and returns its DER bytes, so for SignedData the
     * ciphertext covers the full ContentInfo and not just the bare SignedData.
     */
    private byte[] encodeSignedData(PKCS7Type cont) throws Exception {
        DEREncoder encoder = new DEREncoder();
        ContentInfo contentinfo = new ContentInfo();
        contentinfo.setContent(cont);
        contentinfo.encode(encoder);
        return encoder.toByteArray();
    }
    
    /**
     * Returns the algorithm set by the last seal or read by decode, taken from the inherited
     * encryptedContentInfo.
     */
    public AlgorithmID getContentEncAlg() {
        return super.encryptedContentInfo.getContentEncryptionAlgorithm();
    }
    
    /**
     * Identifies this type by the enveloped-data OID held in PKCS7Factory.
     */
    @Override
    public ASN1OID getType() {
        return PKCS7Factory.envelopedData;
    }
    
    /**
     *@see PKCS7EncryptedType
     */
    public void seal(AlgorithmID contentAlg, Sealer[] sealers, String digest, String label) throws PKCS7Exception
    {
    	// Passes null for both the IV and the key, so the six-argument seal generates a fresh key
    	// and picks the IV from the algorithm parameter.
    	seal(contentAlg, null, null, sealers, digest, label);
    }
    
    /**
     * seal with AlgorithmID.
     * 
     */
    public void seal(AlgorithmID contentAlg, Sealer[] sealers)
            throws PKCS7Exception
    {
        if (debug) {
            System.out.print(
                    "[EnvelopedData] seal contentAlg:[" +
                     contentAlg.getAlgName() + "], IV:[");
            if (contentAlg.getParameter()==null) {
                System.out.println("[" + null + "]");
            } else {
                System.out.println(
                        Hex.dumpHex(contentAlg.getParameter()) + "]");
            }
        }
        // Called before the try block, so the algorithm has already been handed to
        // encryptedContentInfo even when key generation or encryption later fails.
        this.encryptedContentInfo.setContentEncryptionAlgorithm(contentAlg);
        try {
            // A fresh key is generated on every call, with the content algorithm name also naming
            // the key generator, in the library's own provider.
            KeyGenerator kg = KeyGenerator.getInstance(contentAlg.getAlgName(), 
                    "Lordara");
            SecretKey encryptKey = kg.generateKey();
            PKCS7Type cont = super.getContent();
            // Plaintext choice: SignedData is wrapped as a DER ContentInfo, Data (below) is
            // replaced by its raw bytes, and any other content type is encrypted as the
            // platform-charset bytes of its toString().
            byte[] plainContent = (cont instanceof SignedData) ? encodeSignedData(cont) : super.getContent().toString().getBytes();
             
             /* 
              * Data 는 getRawContent 를 이용하여 실제 데이터를 가져와서 암호화함
              */
            if(cont instanceof Data){
            	plainContent = ((Data)cont).getRawContent();
            }
            if (debug) {
                 System.out.println("[EnvelopedData] seal plainContent Length : " + cont.toString().length());
            }
            if (debug) {
                 System.out.println("[EnvelopedData] seal plainContent : " + new String(cont.toString()));
            }

            // 알고리즘 파라미터가 없으면 기본 IV를 사용함
            if((contentAlg.getParameter() == null)||(contentAlg.getParameter().length<1)){
      	      	// With no usable algorithm parameter, a fixed IV built from a constant string is
      	      	// used. open(keyManager, label) uses the same constant when the parameter is
      	      	// absent or NULL, so the two sides agree.
      	      	IvParameterSpec ivspec = new IvParameterSpec("LORDARA PKCS7LIB".getBytes()); 
      	      	this.encryptedContentInfo.encrypt(encryptKey, ivspec, plainContent);
            }else{
                this.encryptedContentInfo.encrypt(encryptKey, plainContent);
            }
            // Status 3 is what encode and both open methods require. It is set before the sealers
            // run, so a failing sealer leaves status 3 with only the earlier recipients added.
            super.status = 3;
            byte[] rawKey = encryptKey.getEncoded();
            // Each sealer gets the same raw key bytes and contributes one RecipientInfo, appended
            // in sealer order. An empty sealers array leaves no recipients, and open cannot
            // recover a key from such an envelope.
            for (int i = 0; i < sealers.length; i++) {
                sealers[i].encryptKey(rawKey);
                recipientInfos.add(sealers[i].getRecipientInfo());
            }
        } catch (PKCS7Exception pe) {
            // A PKCS7Exception passes through unchanged; any other exception is printed and
            // rethrown as a PKCS7Exception that carries only its toString() text.
            throw pe;
        } catch (Exception pe) {
            pe.printStackTrace();
            throw new PKCS7Exception(pe.toString());
        }
    }
    
    /**
     *@see PKCS7EncryptedType
     */
    public void seal(AlgorithmID contentAlg, byte[] ivByte, Sealer[] sealers, String digest, String label) throws PKCS7Exception
    {
    	// Same as the six-argument form with no caller key, so a fresh key is generated.
    	seal(contentAlg, ivByte, null, sealers, digest, label);
    }
    /**
     * The delegating overloads all reach this form. A non-null sk is used as the content key,
     * otherwise one is generated, and ivByte takes priority over the algorithm parameter when it
     * is given.
     */
    public void seal(AlgorithmID contentAlg,byte[] ivByte, SecretKey sk, Sealer[] sealers, String digest, String label)
            throws PKCS7Exception
    {
        if (debug) {
            System.out.print(
                    "[EnvelopedData] seal contentAlg:[" +
                     contentAlg.getAlgName() + "], IV:[");
            if (contentAlg.getParameter()==null) {
                System.out.println("null" + "]");
            } else {
                System.out.println(
                        Hex.dumpHex(contentAlg.getParameter()) + "]");
            }
        }
        this.encryptedContentInfo.setContentEncryptionAlgorithm(contentAlg);
        try {
            // Supplying sk lets the caller choose or keep the content key; its encoded bytes are
            // what each sealer wraps.
            if(sk == null) {
                KeyGenerator kg = KeyGenerator.getInstance(contentAlg.getAlgName(),
                        "Lordara");
                sk = kg.generateKey();
            }

            PKCS7Type cont = super.getContent();
            // Starts from the toString() bytes; the checks below replace them for Data and
            // SignedData, so only other content types keep this value.
            byte[] plainContent = super.getContent().toString().getBytes();
             
             /* 
              * Data 는 getRawContent 를 이용하여 실제 데이터를 가져와서 암호화하고,
              * SignedData 는 ContentInfo 로 감싸서 DER 인코딩한 값을 암호화함
              */
            if(cont instanceof Data){
            	plainContent = ((Data)cont).getRawContent();
            } else if(cont instanceof SignedData) {
        		plainContent = encodeSignedData(cont);
            }
            if (debug) {
                 System.out.println("[EnvelopedData] seal plainContent Length : " + cont.toString().length());
            }
            if (debug) {
                System.out.println("[EnvelopedData] seal plainContent : "
				        + Hex.dumpHex(plainContent));
            }
            
            // IV precedence: an explicit ivByte wins. Otherwise a missing or empty algorithm
            // parameter selects the fixed default IV, and a non-empty parameter uses the
            // two-argument encrypt.
            if(ivByte==null) {
	        	// 알고리즘 파라미터가 없으면 기본 IV를 사용함
	        	if((contentAlg.getParameter() == null)||(contentAlg.getParameter().length<1)){
	      	      	IvParameterSpec ivspec = new IvParameterSpec("LORDARA PKCS7LIB".getBytes()); 
	      	      	this.encryptedContentInfo.encrypt(sk, ivspec, plainContent);
	          	}else{
	            	this.encryptedContentInfo.encrypt(sk, plainContent);
	          	}
            } else {
        		IvParameterSpec ivspec = new IvParameterSpec(ivByte);
        		this.encryptedContentInfo.encrypt(sk, ivspec, plainContent);
            }

            super.status = 3;
            byte[] rawKey = sk.getEncoded();
            for (int i = 0; i < sealers.length; i++) {
                // Only this overload forwards digest and label to each sealer's encryptKey; the
                // other seal forms call the one-argument encryptKey.
                sealers[i].encryptKey(rawKey, digest, label);
                recipientInfos.add(sealers[i].getRecipientInfo());
            }
        } catch (PKCS7Exception pe) {
            throw pe;
        } catch (Exception pe) {
            pe.printStackTrace();
            throw new PKCS7Exception(pe.toString());
        }
    }
    /**
     * Seals under a freshly generated key and always uses the caller's IV; the algorithm parameter
     * is never consulted for the IV here.
     */
    public void seal(AlgorithmID contentAlg,byte[] ivByte, Sealer[] sealers)
    throws PKCS7Exception
    {
    	if (debug) {
    		System.out.print(
    				"[EnvelopedData] seal contentAlg:[" +
    				contentAlg.getAlgName() + "], IV:[");
    		if (contentAlg.getParameter()==null) {
    			System.out.println("null" + "]");
    		} else {
    			System.out.println(
    					Hex.dumpHex(contentAlg.getParameter()) + "]");
    		}
    	}
    	this.encryptedContentInfo.setContentEncryptionAlgorithm(contentAlg);
    	try {
    		KeyGenerator kg = KeyGenerator.getInstance(contentAlg.getAlgName(),
    				"Lordara");
    		SecretKey encryptKey = kg.generateKey();
    		
    		PKCS7Type cont = super.getContent();
    		byte[] plainContent = super.getContent().toString().getBytes();
    		  
    		  /* 
    		   * Data 는 getRawContent 를 이용하여 실제 데이터를 가져와서 암호화함
    		   */
    		if(cont instanceof Data){
    			plainContent = ((Data)cont).getRawContent();
    		}
    		if (debug) {
    			System.out.println("[EnvelopedData] seal plainContent Length : " + cont.toString().length());
    		}
    		if (debug) {
    			System.out.println("[EnvelopedData] seal plainContent : " + new String(cont.toString()));
    		}
    		
    		// The SignedData check runs last here, after the debug output. Debug therefore prints
    		// the content's toString(), while the DER ContentInfo is what gets encrypted.
    		if(cont instanceof SignedData) plainContent = encodeSignedData(cont);
    		// ivByte is passed straight into the spec with no default, so the caller must supply
    		// the IV, and open needs the same IV back.
    		IvParameterSpec ivspec = new IvParameterSpec(ivByte);
    		this.encryptedContentInfo.encrypt(encryptKey, ivspec, plainContent);
    		
    		super.status = 3;
    		byte[] rawKey = encryptKey.getEncoded();
    		for (int i = 0; i < sealers.length; i++) {
    			sealers[i].encryptKey(rawKey);
    			recipientInfos.add(sealers[i].getRecipientInfo());
    		}
    	} catch (PKCS7Exception pe) {
    		throw pe;
    	} catch (Exception pe) {
    		pe.printStackTrace();
    		throw new PKCS7Exception(pe.toString());
    	}
    }
    
    /**
     * Seals with the caller's key and the same IV rule as seal(contentAlg, sealers); no key
     * generator is created, and sk's encoded bytes are what each sealer wraps.
     */
    public void seal(AlgorithmID contentAlg, SecretKey sk, Sealer[] sealers)
    throws PKCS7Exception
    {
    	if (debug) {
    		System.out.println(
    				"[EnvelopedData] contentAlg:[" +contentAlg.getAlgName() + "]");
    	}
    	this.encryptedContentInfo.setContentEncryptionAlgorithm(contentAlg);
    	try {
    		PKCS7Type cont = super.getContent();
    		byte[] plainContent = (cont instanceof SignedData) ? encodeSignedData(cont) : super.getContent().toString().getBytes();
    		  
    		  /* 
    		   * Data 는 getRawContent 를 이용하여 실제 데이터를 가져와서 암호화함
    		   */
    		if(cont instanceof Data){
    			plainContent = ((Data)cont).getRawContent();
    		}
    		if (debug) {
    			System.out.println("[EnvelopedData] seal plainContent Length : " + cont.toString().length());
    		}
    		if (debug) {
    			System.out.println("[EnvelopedData] seal plainContent : " + new String(cont.toString()));
    		}
    		if((contentAlg.getParameter() == null)||(contentAlg.getParameter().length<1)){
    			IvParameterSpec ivspec = new IvParameterSpec("LORDARA PKCS7LIB".getBytes()); 
    			this.encryptedContentInfo.encrypt(sk, ivspec, plainContent);
    		}else{
    			this.encryptedContentInfo.encrypt(sk, plainContent);
    		}
    		
    		super.status = 3;
    		byte[] rawKey = sk.getEncoded();
    		for (int i = 0; i < sealers.length; i++) {
    			sealers[i].encryptKey(rawKey);
    			recipientInfos.add(sealers[i].getRecipientInfo());
    		}
    	} catch (PKCS7Exception pe) {
    		throw pe;
    	} catch (Exception pe) {
    		pe.printStackTrace();
    		throw new PKCS7Exception(pe.toString());
    	}
    }

    /**
     * open EnvelopedData using PKCS7KeyManager.
     * decrypt rawKey with label "SHA1"
     * 
     */
    public void open(PKCS7KeyManager keyManager)
        throws PKCS7Exception
    {
        open(keyManager, "SHA1");
    }
    
    public void open2(PKCS7KeyManager keyManager, byte[] iv)
    	throws PKCS7Exception
    {
    	// A null suffix makes the key-cipher transformation just the key-encryption algorithm
    	// name, and iv is used for the content whatever the stored algorithm parameter says.
    	open(keyManager, iv, null);
    }
    
    /**
     * open EnvelopedData using PKCS7KeyManager.
     * decrypt rawKey using PKCS7KeyManager with label.
     * The first recipient for which the key manager has a private key is used.
     * 
     */
    public void open(PKCS7KeyManager keyManager, String label)
            throws PKCS7Exception
    {
        // Only an envelope with status 3 (after seal or decode) can be opened. Once opened the
        // status is 2, so a second call fails here.
        if (3 != status) {
            throw new PKCS7Exception("The envelope is opened");
        }
        byte[] rawKey=null;
        try {
            // Scans recipients in order and stops at the first one the key manager has a private
            // key for; a missing key throws only at the last entry. With an empty list the loop
            // never runs, rawKey stays null, and the SecretKeySpec constructor below throws, which
            // surfaces as a PKCS7Exception.
            for (int i = 0; i < recipientInfos.size(); i++) {
                RecipientInfo ri = (RecipientInfo)recipientInfos.elementAt(i);
                PrivateKey prk;
                if ((prk = keyManager.getPrivateKey(
                        ri.getIssuerAndSerialNumber())) == null) {
                    if (recipientInfos.size() - 1 != i) {
                        continue;
                    } else {
                        throw new PKCS7Exception(
                        "KeyManager have no PrivateKey for any recipient");
                    }
                }
                
                // The transformation is the recipient's key-encryption algorithm name plus
                // /ECB/AutoPadding, from the library's own provider; the caller's label reaches
                // the cipher only through the OAEP spec.
                Cipher cipher = Cipher.getInstance(ri.getKeyEncryptionAlgorithm().getAlgName()+
                        "/ECB/AutoPadding", "Lordara");
                RSAOAEPParameterSpec rsaOA = new RSAOAEPParameterSpec(label,null);
                // 2 = decrypt mode
                cipher.init(2, prk, rsaOA);
                
                rawKey = cipher.doFinal(ri.getEncryptedKey());
                // The recovered key is stored on the RecipientInfo as well as used below to
                // rebuild the content key.
                ri.setRawKey(rawKey);
                if (debug) {
                    System.out.println(
                        "[EnvelopedData] RecipientInfo decrypted rawKey size :["
                        + rawKey.length + "]");
                }
                break;
            }
            
            // The content key is rebuilt under the content-encryption algorithm name:
            // SecretKeySpec holds the raw bytes, and SecretKeyFactory turns them into the library
            // SecretKey type that decrypt takes.
            String algorithm = this.encryptedContentInfo
                    .getContentEncryptionAlgorithm().getAlgName();
            if (debug) {
                System.out.println("[EnvelopedData] EncryptedContentInfo.Algorithm["+algorithm+"]");
            }
            SecretKeySpec key= new SecretKeySpec(rawKey,algorithm); 
            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeySpec Created!");
           }
            SecretKeyFactory skf= SecretKeyFactory.getInstance(algorithm,"Lordara");
            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeyFactory Created!");
           }
            com.lordara.cryptox.SecretKey sk= skf.generateSecret(key);
            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKey Created!");
           }
            // 파라미터가 없거나 NULL(0500)인 경우 기본 IV를 사용함
            byte[] AlgIDparam = this.encryptedContentInfo.getContentEncryptionAlgorithm().getParameter();
            if (debug) {
                if((AlgIDparam==null)){
                 	 System.out.println("[EnvelopedData] open method AlgorithmIDParameter ["+"null"+"]");
                }else{
                	 System.out.println("[EnvelopedData] open method AlgorithmIDParameter ["+Hex.dumpHex(AlgIDparam)+"]");
                }
            }
            
            
            // Any other parameter goes to the one-argument decrypt, matching the path seal took
            // when it had a non-empty parameter and no explicit IV.
            if((AlgIDparam!=null) && !"0500".equals(Hex.dumpHex(AlgIDparam))) {
                super.plainContent = this.encryptedContentInfo.decrypt(sk);
            } else {
            	IvParameterSpec ivspec = new IvParameterSpec("LORDARA PKCS7LIB".getBytes()); 
                super.plainContent = this.encryptedContentInfo.decrypt(sk, ivspec);
            }
            
            if (debug) {
                System.out.println(
                    "[EnvelopedData] plainContent Hex:["
                    + Hex.dumpHex(super.plainContent) + "]");
            }
            // Status 2 marks the envelope opened; encode and both open methods now refuse it, and
            // the decrypted bytes stay in the inherited plainContent.
            status = 2;
                
        } catch (PKCS7Exception pe) {
            // Stack traces go to both standard error and standard output before the exception is
            // rethrown, or wrapped in a PKCS7Exception holding its toString() text.
            pe.printStackTrace();
            pe.printStackTrace(System.out);
            throw pe;
                
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace(System.out);
            throw new PKCS7Exception(e.toString());
        }
    }
    
    /**
     * open EnvelopedData using PKCS7KeyManager.
     * decrypt rawKey using PKCS7KeyManager with algorithm name suffix
     * decrypt plainContent with IV
     * 
     */
    public void open(PKCS7KeyManager keyManager, byte[] IV, String algName)
            throws PKCS7Exception
    {
        if (3 != status) {
            throw new PKCS7Exception("The envelope is opened");
        }
        byte[] rawKey=null;
        try {
            for (int i = 0; i < recipientInfos.size(); i++) {
                RecipientInfo ri = (RecipientInfo)recipientInfos.elementAt(i);
                PrivateKey prk;
                if ((prk = keyManager.getPrivateKey(
                        ri.getIssuerAndSerialNumber())) == null) {
                    if (recipientInfos.size() - 1 != i) {
                        continue;
                    } else {
                        throw new PKCS7Exception(
                        "KeyManager have no PrivateKey for any recipient");
                    }
                }
                
                Cipher cipher;
                // A null suffix becomes empty, and the suffix is appended without a separator, so
                // it must carry its own. Example: if the key algorithm name were RSA, the suffix
                // /ECB/AutoPadding would give RSA/ECB/AutoPadding, and a null suffix would give
                // just RSA.
                if(algName == null) algName = "";
                cipher = Cipher.getInstance(ri.getKeyEncryptionAlgorithm().getAlgName() + 
                		algName, "Lordara");
                // 2 = decrypt mode
                cipher.init(2, prk);
                
                // Unlike the label overload, the cipher was initialised without an OAEP parameter
                // spec, so no label takes part in recovering the key.
                rawKey = cipher.doFinal(ri.getEncryptedKey());
                ri.setRawKey(rawKey);
                if (debug) {
                    System.out.println(
                        "[EnvelopedData] RecipientInfo decrypted rawKey size :["
                        + rawKey.length + "]");
                }
                break;
            }
            
            String algorithm = this.encryptedContentInfo
                    .getContentEncryptionAlgorithm().getAlgName();
            if (debug) {
                System.out.println("[EnvelopedData] EncryptedContentInfo.Algorithm["+algorithm+"]");
            }
            SecretKeySpec key= new SecretKeySpec(rawKey,algorithm); 
            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeySpec Created!");
           }
            SecretKeyFactory skf= SecretKeyFactory.getInstance(algorithm,"Lordara");
            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKeyFactory Created!");
           }
            com.lordara.cryptox.SecretKey sk= skf.generateSecret(key);
            if (debug) {
                System.out.println("[EnvelopedData] open method SecretKey Created!");
           }
            // The caller's IV is used whatever the stored algorithm parameter holds, so it must be
            // the IV the content was sealed with.
            IvParameterSpec ivspec = new IvParameterSpec(IV);        	
            super.plainContent = this.encryptedContentInfo.decrypt(sk, ivspec);
            
            if (debug) {
                System.out.println(
                    "[EnvelopedData] plainContent Hex:["
                    + Hex.dumpHex(super.plainContent) + "]");
            }
            status = 2;
                
        } catch (PKCS7Exception pe) {
            pe.printStackTrace();
            pe.printStackTrace(System.out);
            throw pe;
                
        } catch (Exception e) {
            e.printStackTrace();
            e.printStackTrace(System.out);
            throw new PKCS7Exception(e.toString());
        }
    }
    
    /**
     * asn1 encoder.
     * encodes only an enveloped (encrypted) content;
     * recipient infos are sorted when a DEREncoder is used.
     * 
     */
    @Override
    public void encode(ASN1Encoder encoder) throws ASN1Exception {
        // Only a sealed or decoded envelope (status 3) can be encoded; any other status raises
        // ASN1Exception.
        if (status == 3) {
            // Sorting happens only for a DEREncoder and reorders recipientInfos itself, so after
            // encoding the list order may differ from sealer order.
            sortDERSet(recipientInfos, encoder instanceof DEREncoder);
            // encodeSequence and encodeSetOf return a marker that the matching endOf closes. The
            // SET must therefore close before encryptedContentInfo is written, and the SEQUENCE
            // closes last.
            int ix_long = encoder.encodeSequence(true);
            encoder.encodeInteger(version);
            int ix_short = encoder.encodeSetOf(true);
            for (int i = 0; i < recipientInfos.size(); i++) {
                ((RecipientInfo)recipientInfos.elementAt(i)).encode(encoder);
            }
            encoder.endOf(ix_short);
            encryptedContentInfo.encode(encoder);
            encoder.endOf(ix_long);
            
        } else {
            throw new ASN1Exception("not enveloped for plain content");
        }
    }
    
    /**
     * asn1 decoder for BER decoding.
     * 
     */
    @Override
    public void decode(ASN1Decoder decoder) throws ASN1Exception {
        int ix_long;
        // Reads the same layout that encode writes: version, then RecipientInfo entries until the
        // SET's end marker, then the encrypted content info via decode_Expl.
        ix_long = decoder.decodeSequence();
        version = decoder.decodeIntegerAsInt();
        int ix = decoder.decodeSetOf();
        while (!decoder.endOf(ix)) {
            RecipientInfo ri = new RecipientInfo();
            ri.decode(decoder);
            // Decoded recipients are appended to the existing list, so decoding into an instance
            // that already holds entries keeps them.
            recipientInfos.add(ri);
        }
        encryptedContentInfo.decode_Expl(decoder);
        decoder.endOf(ix_long);
        // Status 3 lets open and encode run on the decoded envelope.
        super.status = 3;
    }

    /**
     * returns recipientInfos.
     * 
     */
    public Vector getRecipientInfos() {
        
        // Returns the field itself and not a copy, so changes made by callers change what encode
        // writes and what open scans.
        return recipientInfos;
    }
    /**
     * Returns the inherited content info that seal fills and decode reads into.
     */
    public EncryptedContentInfo getEncryptedContentInfo() {
        return super.encryptedContentInfo;
    }
    public SecretKey getSecretKey(){
    	return this.secretKey;
    }
}
