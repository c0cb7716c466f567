/*
 * Wraps byte arrays in PKCS #7 ContentInfo structures and unwraps them: plain data, signed data
 * with one SHA1 signer, and enveloped data encrypted with SEEDcbc for one RSA certificate holder.
 * Each create method builds the inner content object, wraps it in a ContentInfo and encodes it to
 * bytes. Each parse or verify method decodes a ContentInfo from bytes and casts its content to the
 * expected type. Three of these methods record the inner Data in the public currentData field, so
 * callers can read the content after the call.
 */
package com.lordara.pkcs.pkcs7;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.BERDecoder;
import com.lordara.asn1.BEREncoder;
import com.lordara.asn1.DEREncoder;
import com.lordara.asn1.useful.AlgorithmID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Random;

public class PKCS7Facade{
	/**
	 * Shared instance returned by getInstance; the field is public and not final, and the implicit
	 * constructor is public, so other instances can also exist.
	 */
	public static PKCS7Facade instance = new PKCS7Facade();
	public final static String ASYMMETRIC_KEY_ALGORITHM = "RSA";

	public final static String SYMMETRIC_KEY_ALGORITHM = "SEEDcbc";

	public static PKCS7Facade getInstance()
	{
		return instance;
	}
	
	public byte[] createData(byte[] input) throws ASN1Exception{
		ContentInfo ci = null;
		Data data = null;
		
		OutputStream fos = null;
		try
		{
			data = new Data();
			data.setContent(input);
			
			ci = new ContentInfo();
			ci.setContent(data);
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			fos = baos;
			// Encoding writes into baos through fos; closing a ByteArrayOutputStream in finally
			// has no effect on the array returned.
			ci.encode(new BEREncoder(fos));
			
			this.currentData = data;
			return baos.toByteArray();
		}
		finally
		{
			if(fos != null)
				try {fos.close();} catch(Exception ex){}
		}
	}
	
	public byte[] parseData(Data data) throws ASN1Exception {
		ByteArrayInputStream bais = null;
		
		try
		{
			// The argument's raw content must itself be an encoded ContentInfo; the decoded inner
			// Data only replaces the local parameter, and currentData is left unchanged.
			byte[] byteData = data.getRawContent();
			
			bais = new ByteArrayInputStream(byteData);
			
			BERDecoder dec = new BERDecoder(bais);
			
			ContentInfo ci = new ContentInfo();
			ci.decode(dec);
			
			data = (Data)ci.getContent();
			if(data == null) throw new ASN1Exception("ContentInfo의 Date가 null입니다");
			
			byte[] returnValue = data.getRawContent();
			
			return returnValue;
		}
		finally
		{
			if(bais != null)
			try {bais.close();} catch(Exception ex) {}
		}
	}
	
	public byte[] createSignedData(X509Certificate verifyCert,PrivateKey signKey, byte[] data) throws ASN1Exception,PKCS7Exception
	{ 
		OutputStream fos = null;
		
		try
		{
			Data pkcs7Data = new Data();
			pkcs7Data.setContent(data);
			
			SigningSigner sgn = new SigningSigner();
			
			sgn.setSigningKey(signKey, verifyCert);
			
			SigningSigner[] signArray = new SigningSigner[1];
			signArray[0] = sgn ;
			
			AlgorithmID mda = new AlgorithmID("SHA1");
			
			SignedData signedData = new SignedData();
			signedData.addMessageDigestAlgorithm(mda);
			signedData.setContent(pkcs7Data);
			signedData.sign(signArray);
			
			ContentInfo ci = new ContentInfo();
			ci.setContent(signedData);
			
			// Unlike the other create methods, this result is DER, built in memory by DEREncoder
			// rather than written to a BER stream.
			DEREncoder enc = new DEREncoder();
			ci.encode(enc);
			
			return enc.toByteArray();
			
		}
		finally
		{
			
		}

	} 
	
	public boolean verifySignedData(byte[] byteData) throws ASN1Exception,PKCS7Exception
	{ 
		ByteArrayInputStream bais = null;
	
		bais = new ByteArrayInputStream(byteData);
		
		return this.verifySignedData(bais);
	}
	
	public boolean verifySignedData(ByteArrayInputStream bais) throws ASN1Exception,PKCS7Exception
	{ 
		try
		{
			BERDecoder dec = new BERDecoder(bais);
			ContentInfo ci = new ContentInfo();
			ci.decode(dec);
			
			String type = ci.getContentType().getName();
			
			PKCS7ManageCert mngCert = new PKCS7ManageCert();
			PKCS7RSAKey pkcs7Key  = new PKCS7RSAKey();
			
			SignedData signedData = (SignedData)ci.getContent();
			// currentData is set from the embedded content before verification, so it holds that
			// content even when the method then returns false.
			this.currentData = (Data)signedData.getContentInfo().getContent();

			VerifyingSigner[] vs = signedData.verify(pkcs7Key);

			// Having no signers counts as failure; otherwise every signer must pass, so two
			// signers with results true and false give false.
			if (vs == null || vs.length == 0)
			{
				return false;
			}

			for (int i=0; i< vs.length; i++)
			{
				if( vs[i].getVerifyResult() == false )
				{
					return false;
				}
			}
			
			return true;
		}
		finally
		{
			if(bais != null)
				try {bais.close();} catch(Exception ex){}
		}
	}
	
	public byte[] createEnvelopedData(X509Certificate certificate, byte[] byteData) throws PKCS7Exception,ASN1Exception
	{ 
		OutputStream fos = null;
		
		try
		{
			AlgorithmID keyEncryptionAlg = new AlgorithmID(ASYMMETRIC_KEY_ALGORITHM);
			AlgorithmID encryptionAlg = new AlgorithmID(SYMMETRIC_KEY_ALGORITHM);
			
			DEREncoder enc = new DEREncoder();
			// A 16-byte IV is DER-encoded as an OCTET STRING and attached as the SEEDcbc algorithm
			// parameter, so it travels inside the encoded algorithm identifier.
			byte[] iv = new byte[16];
			
			Random random = new Random();
			random.nextBytes(iv);
			
			enc.encodeOctetString(iv);
			encryptionAlg.setParameter(enc.toByteArray());
			
			EnvelopedData envelopedData = null;
			ContentInfo ci = null;
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			fos = baos;
			BEREncoder encoder = new BEREncoder(fos);
			
			Data pkcs7Data = new Data();
			pkcs7Data.setContent(byteData);
			
			// The single Sealer encrypts the content key with RSA for the one given certificate.
			Sealer sealer = new Sealer();
			sealer.setKeyEncryptionAlgorithm(keyEncryptionAlg);
			sealer.setCertificate(certificate);
			Sealer[] sealerArray = new Sealer[1];
			sealerArray[0] = sealer;

			envelopedData = new EnvelopedData();
			envelopedData.setContent(pkcs7Data);
			envelopedData.seal(encryptionAlg, sealerArray);
			
			ci = new ContentInfo();
			ci.setContent(envelopedData);
			
			ci.encode(encoder);
			
			return baos.toByteArray();
			
		}
		finally
		{
			if(fos != null)
				try {fos.close();} catch(Exception ex){}
		}

	} 
	
	public byte[] parseEnvelopedData(X509Certificate certificate, PrivateKey keyToSeal, byte[] byteData) throws PKCS7Exception,ASN1Exception
	{ 
		ByteArrayInputStream bais = null;
		
		try
		{
			bais = new ByteArrayInputStream(byteData);
			BERDecoder dec = new BERDecoder(bais);
			ContentInfo ci = new ContentInfo();
			ci.decode(dec);
			
			String type = ci.getContentType().getName();
			// open decrypts using this holder of the one private key and its certificate.
			PKCS7RSAKey pkcs7Key = new PKCS7RSAKey(new PrivateKey[]{keyToSeal}, new X509Certificate[]{certificate});
			
			EnvelopedData envelopedData = (EnvelopedData)ci.getContent();
			if(envelopedData == null)
			{
				throw new PKCS7Exception("ContentInfo에 EnvelopDate가 null 입니다.");
			}

			envelopedData.open(pkcs7Key);
			// Only content of type data is accepted; anything else raises PKCS7Exception, whose
			// message shows the outer ContentInfo type read above.
			if(envelopedData.getContentType().equals(PKCS7Factory.data))
			{
				this.currentData = (Data)envelopedData.getContent();
				byte[] returnValue = this.currentData.getRawContent();
				
				return returnValue;
			}
			else
			{
				throw new PKCS7Exception("getContentType isn't Data : ["+type+"]");
			}
			
		}
		finally
		{
			if(bais != null)
				try {bais.close();} catch(Exception ex){}
		}

	} 
	
	public void getEncryptedData()
	{
		
	}

	public void openEncryptedData()
	{
		
	}

	public void getDigestedData()
	{
		
	}

	public void verifyDigestedData()
	{
		
	}

	public void getSigendAndEnvelopedData()
	{
		
	}
	
	public void verifySignedAndEnvelopedData()
	{
		
	}
	
	/**
	 * Holds the last Data set by createData, verifySignedData or parseEnvelopedData; other methods
	 * leave it unchanged, so on a shared instance it reflects the most recent of those calls.
	 */
	public Data currentData = null;
	
}
