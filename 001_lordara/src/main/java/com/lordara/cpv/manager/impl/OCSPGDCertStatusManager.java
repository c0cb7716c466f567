/*
 * Checks whether an X.509 certificate is still in force by sending a fixed-layout text request to
 * an OCSPGD daemon over a plain TCP socket and parsing its text reply. Settings come either from a
 * supplied Properties object or from the file at ocspParameters.propertiesPath, and are written
 * into static fields of OCSPGDCertStatusManagerParameters, so every instance shares one server,
 * version, RA code, issuer list and DB-query flag, and the last configuration loaded wins.
 * engineIsUsable decides whether a certificate may be checked by matching its issuer DN against
 * the configured issuers. engineIsValid builds a version 3 or 4 request, sends it, reads until the
 * stream ends, and passes the bytes to isValidFromResponse_v40. When the DB-query flag is on, a
 * passing status request (type 50) is followed by a second request (type 80) whose reply fills
 * resultInfo with user details.
 */
package com.lordara.cpv.manager.impl;

import com.lordara.asn1.ASN1OID;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.core.INISAFECore;
import com.lordara.cpv.exception.UndeterminedCertStatusException;
import com.lordara.cpv.manager.CertStatusManagerParameters;
import com.lordara.cpv.manager.CertStatusManagerSpi;
import com.lordara.cpv.util.SocketManager;
import com.lordara.pki.util.Hex;
import com.lordara.x509.extensions.AuthorityInfoAccess;
import com.lordara.x509.extensions.AuthorityKeyIdentifier;
import com.lordara.x509.extensions.CertificatePolicies;
import com.lordara.x509.extensions.PolicyInfo;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.X509Certificate;
import java.sql.Timestamp;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

/*
 * OCSPGD를 이용한 인증서 상태 검증기
 */
public class OCSPGDCertStatusManager extends CertStatusManagerSpi
{

    /**
     * 생성자
     * @param params 인증서 상태 정보를 관리하는 {@link CertStatusManagerSpi}가 실제 인증서 상태 확인을 수행하는데 필요한 인증서 상태 검증기별 설정 정보
     * @throws InvalidAlgorithmParameterException 유효한 {@link CertStatusManagerParameters}가 아닐 경우 예외 발생
     */
    public OCSPGDCertStatusManager(CertStatusManagerParameters params) throws InvalidAlgorithmParameterException {
        super(params);
        // Rejects any other parameter type before the cast below, so the cast cannot throw
        // ClassCastException.
        if (!(params instanceof OCSPGDCertStatusManagerParameters))
            throw new InvalidAlgorithmParameterException("Parameters must be OCSPGDCertStatusManagerParameters.");
        // ocspParameters must be set before loadConfiguration runs, because with no Properties it
        // reads the file named by ocspParameters.propertiesPath.
        this.ocspParameters = (OCSPGDCertStatusManagerParameters)params;
        // The properties field is still null at this point, so this constructor always loads its
        // settings from the configuration file.
        this.loadConfiguration();
    }

    /**
     * 생성자
     * @param params 인증서 상태 정보를 관리하는 {@link CertStatusManagerSpi}가 실제 인증서 상태 확인을 수행하는데 필요한 인증서 상태 검증기별 설정 정보
     * @param properties OCSPGD 정보를 담고있는 설정 정보
     * @throws InvalidAlgorithmParameterException 유효한 {@link CertStatusManagerParameters}가 아닐 경우 예외 발생
     */
	public OCSPGDCertStatusManager(CertStatusManagerParameters params, Properties properties) throws InvalidAlgorithmParameterException {
        super(params);
        if (!(params instanceof OCSPGDCertStatusManagerParameters))
            throw new InvalidAlgorithmParameterException("Parameters must be OCSPGDCertStatusManagerParameters.");
        this.ocspParameters = (OCSPGDCertStatusManagerParameters)params;
        // A null argument leaves the field null, so loadConfiguration falls back to reading the
        // file, as the one-argument constructor does.
        if (properties != null) 
        	this.properties = properties;
        this.loadConfiguration();
    }
    
    /**
     * 현재 인증서 검증기가 사용 가능한 상태인지 확인한다.
     * 검증할 인증서가 설정되어 있고, OCSPGD 에 등록된 CA(Issuer)에서 발급한 인증서인지 검사한다.
     * @return 인증서 검증기가 사용 가능할 경우 true, 그렇지 않을경우 false
     */
    @Override
    public boolean engineIsUsable() {
    	// With no certificate there is nothing to match, so errorMessage records the reason and
    	// the caller gets false.
    	if (cert == null) {
    		errorMessage = "\uac80\uc99d\ud560 \uc0ac\uc6a9\uc790 \uc778\uc99d\uc11c\uac00 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.";
    		return false;
    	}
    	
    	// Matching is a plain substring test on the issuer DN string, and the first hit returns
    	// true; for example, a configured value "OU=Test CA" accepts an issuer written as
    	// "CN=Root, OU=Test CA, O=Example".
    	if (OCSPGDCertStatusManagerParameters.issuers != null && OCSPGDCertStatusManagerParameters.issuers.length != 0) {
    		String dn = cert.getIssuerDN().toString();
			for (int i = 0 ; i < OCSPGDCertStatusManagerParameters.issuers.length ; i++) {
				if (dn.indexOf(OCSPGDCertStatusManagerParameters.issuers[i]) >= 0) {
					return true;
				}				
			}
			
			errorMessage = "\ud604\uc7ac \uc778\uc99d\uc11c\ub294 OCSPGD \uc5d0 \ub4f1\ub85d\ub41c CA(Issuer)\uc5d0\uc11c \ubc1c\uae09\ud55c \uc778\uc99d\uc11c\uac00 \uc544\ub2d9\ub2c8\ub2e4.";
			return false;
    	}
    	else {
    		// A missing or empty issuer list refuses every certificate. This is the result when no
    		// OCSPGD.Issuer.N keys are configured.
    		errorMessage = "OCSPGD \ub97c \uc81c\uacf5\ud560 \uc218 \uc788\ub294 \ub4f1\ub85d\ub41c CA(Issuer) \uc815\ubcf4\uac00 \uc124\uc815\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4.";
			return false;
    	}
    }

    /**
     * 인증서 상태 정보를 관리하는 {@link CertStatusManagerSpi}를 이용해 생성된 인증서 상태 확인 정보를 바탕으로 현재 인증서의 효력 상태를 조회한다.
     * @return 인증서가 현재 유효할경우 true, 그렇지 않을 경우 false
     * @throws UndeterminedCertStatusException 인증서 상태 검증 정보조회를 실패했을 때 해당 예외가 발생 됨.
     */
	@Override
	public boolean engineIsValid() throws UndeterminedCertStatusException
    {    	
    	// Cleared on every call and set only by a status 40 reply, so it reflects the latest check
    	// alone.
    	inefficacy = false;    	
    	
    	// Only the first configured issuer that appears in the DN is used, because every path
    	// through the j loop returns. A certificate matching no issuer reaches the error message
    	// after the loop.
    	String dn = cert.getIssuerDN().toString();
		for (int i = 0 ; i < OCSPGDCertStatusManagerParameters.issuers.length ; i++) {
			if (dn.indexOf(OCSPGDCertStatusManagerParameters.issuers[i]) >= 0) {
				String ocspgdMsg = null;
				// Version, host and port come from the shared static configuration filled in by
				// loadConfiguration.
				int version = OCSPGDCertStatusManagerParameters.version;
				String ocspgdServer = OCSPGDCertStatusManagerParameters.ipAddr;
				int ocspgdPort = OCSPGDCertStatusManagerParameters.port;
				boolean dbQuery = false;
				// At most two passes. Pass 0 sends a status request (type 50). Pass 1 runs only
				// when the DB-query flag is on and pass 0 returned true, and it sends a type 80
				// request with dbQuery set.
				for (int j = 0 ; j < 2 ; j++) {
					if (j == 0) INISAFECore.CoreLogger(4, "1. OCSPGD[50] \ubc84\uc804 \uc815\ubcf4\ub97c \uccb4\ud06c\ud569\ub2c8\ub2e4."); 
					else INISAFECore.CoreLogger(4, "8. OCSPGD[80] \ubc84\uc804 \uc815\ubcf4\ub97c \uccb4\ud06c\ud569\ub2c8\ub2e4.");
					// Versions 4 and 3 differ only in that version 4 appends a certificate-policy
					// field to the body; any other version ends the check as undetermined.
					if (version == 4) ocspgdMsg = buildRequestV4(cert, dbQuery);
					else if (version == 3) ocspgdMsg = buildRequestV3(cert, dbQuery); 
					else throw new UndeterminedCertStatusException("\ubc84\uc804 " + version + " \uc740(\ub294) \ud604\uc7ac OCSPGD \uc5d0\uc11c \uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \ubc84\uc804\uc785\ub2c8\ub2e4.");
					if (ocspgdMsg == null) throw new UndeterminedCertStatusException("OCSPGD \uc778\uc99d\uc11c \uc0c1\ud0dc \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc0dd\uc131\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
					if (j == 0) INISAFECore.CoreLogger(4, "2. OCSPGD[50] \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc0dd\uc131\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "9. OCSPGD[80] \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc0dd\uc131\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.");
					INISAFECore.CoreLogger(4, ">> \uc694\uccad \uc804\ubb38 : " + ocspgdMsg);
					
					byte[] buf = null;
					Socket socket = null;
					InputStream in = null;
					OutputStream out = null;
					if (j == 0) INISAFECore.CoreLogger(4, "3. OCSPGD[50] \uc11c\ube44\uc2a4 \ub370\ubaac\uc5d0 \uc811\uc18d\ud558\uae30 \uc704\ud55c \uc18c\ucf13\uc744 \uc0dd\uc131\ud569\ub2c8\ub2e4."); 
					else INISAFECore.CoreLogger(4, "10. OCSPGD[80] \uc11c\ube44\uc2a4 \ub370\ubaac\uc5d0 \uc811\uc18d\ud558\uae30 \uc704\ud55c \uc18c\ucf13\uc744 \uc0dd\uc131\ud569\ub2c8\ub2e4."); 
					try { 
			            // The 15-second read timeout bounds each blocking read. Lingering on with
			            // a zero time makes close discard unsent data and reset the connection
			            // instead of shutting it down gracefully.
			            socket = SocketManager.getSocket(ocspgdServer, ocspgdPort);
			            socket.setSoTimeout(15000);
			            socket.setSoLinger(true, 0);	            
			            in = socket.getInputStream();
			            out = socket.getOutputStream();
					} catch ( Exception e ) {
						// On a connect or setup failure, whatever was already opened is closed
						// before the exception reports the server address and port.
						if (socket != null) try{socket.close();}catch(Exception ioe){/*do nothing*/}
						if (in != null) try{in.close();}catch(Exception ioe){/*do nothing*/}
						throw new UndeterminedCertStatusException("OCSPGD \uc11c\ubc84 \uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. IP=[" + ocspgdServer + "], PORT=[" + ocspgdPort + "]");
					}
					
					if (j == 0) INISAFECore.CoreLogger(4, "4. OCSPGD[50] \uc870\ud68c \uc694\uccad \uc804\ubb38\uc744 \uc804\uc1a1\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "11. OCSPGD[80] \uc870\ud68c \uc694\uccad \uc804\ubb38\uc744 \uc804\uc1a1\ud569\ub2c8\ub2e4.");
					// The request text is encoded with the platform default charset through
					// getBytes().
					try { out.write(ocspgdMsg.getBytes()); }
					catch ( Exception e ) {
						if (socket != null) try{socket.close();}catch(Exception ioe){/*do nothing*/}
						if (in != null) try{in.close();}catch(Exception ioe){/*do nothing*/}
						if (out != null) try{out.close();}catch(Exception ioe){/*do nothing*/}
						throw new UndeterminedCertStatusException("OCSPGD \uc11c\ubc84\ub85c \uc778\uc99d\uc11c \uc0c1\ud0dc \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc1a1\uc2e0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \ud1b5\uc2e0 \uc804\ubb38 : " + ocspgdMsg);
					}
					
					if (j == 0) INISAFECore.CoreLogger(4, "5. OCSPGD[50] \uc870\ud68c \uc751\ub2f5 \uc804\ubb38\uc744 \uc218\uc2e0\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "12. OCSPGD[80] \uc870\ud68c \uc751\ub2f5 \uc804\ubb38\uc744 \uc218\uc2e0\ud569\ub2c8\ub2e4.");
					// The reply has no length framing on this side. Bytes are collected in
					// 512-byte chunks until read returns -1, so the server must close its end. A
					// server that stays silent for 15 seconds makes read throw, and the check ends
					// as undetermined.
					ByteArrayOutputStream baos =  new ByteArrayOutputStream();
					try {
			            int n = 0;
			            byte[] b = new byte[512];
			            do {
			                n = in.read(b);
			                if (n > 0) baos.write(b, 0, n);
			            } while (n > 0);
					} catch(Exception e) {
						// Any bytes received before the failure are put into the exception message
						// so that partial replies can be seen.
						buf = baos.toByteArray();
						if (buf == null) buf = new byte[0];
						throw new UndeterminedCertStatusException("OCSPGD \uc11c\ubc84\ub85c \ubd80\ud130 \uc778\uc99d\uc11c \uc0c1\ud0dc \uc870\ud68c \uc751\ub2f5 \uc804\ubb38 \uc218\uc2e0 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc218\uc2e0\ub41c \uc804\ubb38 : " + new String(buf));
					} finally {
						// The socket and both streams are closed whether reading ended normally or
						// by exception.
						try{socket.close();}catch(Exception e){/*do nothing*/}
						try{in.close();}catch(Exception e){/*do nothing*/}
						try{out.close();}catch(Exception e){/*do nothing*/}
					}
					INISAFECore.CoreLogger(4, ">> \uc751\ub2f5 \uc804\ubb38 : " + baos);
					
					if (j == 0) INISAFECore.CoreLogger(4, "6. OCSPGD[50] \uc18c\ucf13 \ud1b5\uc2e0\uc744 \uc885\ub8cc\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "13. OCSPGD[80] \uc18c\ucf13 \ud1b5\uc2e0\uc744 \uc885\ub8cc\ud569\ub2c8\ub2e4.");
					if (j == 0) INISAFECore.CoreLogger(4, "7. OCSPGD[50] \uc751\ub2f5 \uc804\ubb38\uc744 \ud30c\uc2f1 \ud6c4 \uacb0\uacfc\ub97c \ub9ac\ud134\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "14. OCSPGD[80] \uc751\ub2f5 \uc804\ubb38\uc744 \ud30c\uc2f1 \ud6c4 \uacb0\uacfc\ub97c \ub9ac\ud134\ud569\ub2c8\ub2e4.");
					// Parsing also sets errorMessage, inefficacy and resultInfo as side effects;
					// the return value only says valid or not valid.
					boolean result = isValidFromResponse_v40(baos.toByteArray(), dbQuery);
					boolean finalResult = false;
					// With the DB-query flag on, a true result on pass 0 sets dbQuery and runs
					// pass 1, whose result is returned, while a false result returns false without
					// sending the type 80 request. With the flag off, pass 0's result is returned
					// directly.
					if (OCSPGDCertStatusManagerParameters.dbQuery) {
						if (!dbQuery) {
							if (result) {
								dbQuery = true;
								continue;
							} else {
								finalResult = false;
							}
						} else {
							finalResult = result;
						}
					} else {
						finalResult = result;
					}
					
					return finalResult;
				}
			}			
		}		
		
		// Reached only when no configured issuer occurs in the issuer DN.
		errorMessage = "\ud604\uc7ac \uc778\uc99d\uc11c\ub294 OCSPGD \uc5d0 \ub4f1\ub85d\ub41c CA(Issuer)\uc5d0\uc11c \ubc1c\uae09\ud55c \uc778\uc99d\uc11c\uac00 \uc544\ub2d9\ub2c8\ub2e4.";
		return false;
    }

    /**
     * 인증서 상태 정보가 담겨진 OCSPGD 응답 전문을 받아 현재 인증서의 효력 상태를 조회한다.
     * @return 인증서가 현재 유효할경우 true, 그렇지 않을 경우 false
     */
    public boolean isValidFromResponse_v40(byte[] bytes, boolean dbQuery)
    {
    	// The reply is read as a 24-byte header, a 3-byte result code at offsets 24 to 26, one
    	// skipped byte at offset 27, and a '$'-separated body from offset 28. Null input sets a
    	// message and returns false rather than throwing.
    	if(bytes == null) {
            errorMessage = "OCSPGD \uc5d0\uc11c \uc628 \uc751\ub2f5 \uba54\uc2dc\uc9c0 \uae38\uc774\uac00 0 \uc785\ub2c8\ub2e4.";
            return false;
        }
        // A reply shorter than 27 bytes cannot hold the result code, so the raw reply goes into
        // errorMessage.
        if(bytes.length < 27) {
            errorMessage = "OCSPGD \uc5d0\uc11c \uc628 \uc751\ub2f5 \uba54\uc2dc\uc9c0\uac00 \uc815\uc0c1\uc801\uc774\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc751\ub2f5 \uc804\ubb38 : " + new String(bytes);
            return false;
        }
        
        // Only result code "000" leads to parsing the body, decoded with the default charset; for
        // a 60-byte reply the body is bytes 28 to 59, which is 32 bytes.
        if ( (new String(bytes ,24, 3)).equals("000") ) {
        	String[] items = null;
            // split returns null only for an empty string, which here means the reply was exactly
            // 28 bytes long.
            items = split(new String(bytes, 28, bytes.length - 28), '$');
            if (items == null) {
            	errorMessage = "OCSPGD \uc5d0\uc11c \uc628 \uc751\ub2f5 \uba54\uc2dc\uc9c0\uac00 \uc815\uc0c1\uc801\uc774\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc751\ub2f5 \uc804\ubb38 : " + new String(bytes);
            	return false;
            }
            
            // In the type 80 pass, items 1 and 2 are copied into resultInfo under fixed keys, and
            // fewer than three items clears resultInfo. Either way the pass returns true, so a
            // missing user record never fails the certificate.
            if (dbQuery) {
                if (items.length >= 3) {
                	resultInfo.put("scs_ocspgd_user_ssn", items[1]);
            		resultInfo.put("scs_ocspgd_user_id", items[2]);
            		INISAFECore.CoreLogger(4, ">> [OCSPGD \ub4f1\ub85d \uc0ac\uc6a9\uc790 \uc815\ubcf4]");
            		INISAFECore.CoreLogger(4, ">> \uc8fc\ubbfc\ub4f1\ub85d\ubc88\ud638 : " + items[1]);
            		INISAFECore.CoreLogger(4, ">> \uc0ac\uc6a9\uc790 ID : " + items[2]);
                } else {
                	resultInfo.clear();
                	INISAFECore.CoreLogger(1, ">> OCSPGD \ub97c \ud1b5\ud574 \uc0ac\uc6a9\uc790 \uc815\ubcf4\ub97c \uc5bb\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
                }
                
            	return true;
            	
            } else {
	        	// A status reply needs at least 11 items, and the status code is item 5 counting
	        	// from 0. Consecutive '$' characters produce empty items, so field positions stay
	        	// fixed.
	        	if (items.length > 10) {
	        		String status = items[5];	        		
	        		// Code 10 is the only one that returns true, and it clears errorMessage. Code
	        		// 30 returns false with no message. Code 40 returns false and also sets
	        		// inefficacy. Any other code returns false with the code and the raw reply in
	        		// errorMessage.
	        		if (status.equals("10")) {	        			
	        			errorMessage = null;
	        			return true;
	        		} else if (status.equals("30")) {
	        			errorMessage = null;
	        			return false;
	        		} else if (status.equals("40")) {
	        			inefficacy = true;
	        			errorMessage = null;
	        			return false;
	        		} else {
	        			errorMessage = "\uc54c\uc218 \uc5c6\ub294 \uc778\uc99d\uc11c \uc0c1\ud0dc \ucf54\ub4dc(" + status + ") \uc785\ub2c8\ub2e4. \uc751\ub2f5 \uc804\ubb38 : " + new String(bytes);
	        			return false;
	        		}   		          		
	        	} else {
	        		errorMessage = "OCSPGD \uc5d0\uc11c \uc628 \uc751\ub2f5 \uba54\uc2dc\uc9c0\uac00 \uc815\uc0c1\uc801\uc774\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4. \uc751\ub2f5 \uc804\ubb38 : " + new String(bytes);
	            	return false;
	        	}
	        	
            }
        } else {
        	// A code other than 000 in the type 80 pass still returns true after clearing
        	// resultInfo. In the status pass it returns false with the raw reply in errorMessage.
        	if (dbQuery) {
        		resultInfo.clear();
        		INISAFECore.CoreLogger(1, ">> OCSPGD \ub97c \ud1b5\ud574 \uc0ac\uc6a9\uc790 \uc815\ubcf4\ub97c \uc5bb\uc744 \uc218 \uc5c6\uc2b5\ub2c8\ub2e4.");
        		return true;
        	} else {
        		errorMessage = "OCSPGD \ub97c \ud1b5\ud574 \uc778\uc99d\uc11c \uac80\uc99d\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \uc751\ub2f5 \uc804\ubb38 : " + new String(bytes);
                return false;
        	}
        }
    }
    
    /*
     * 인증서가 현재 유효한 인증서인지 검증한다.
     * @param certObject 상태를 조회할 인증서
     */
    @Override
    public boolean engineIsValid(X509Certificate certObject) throws UndeterminedCertStatusException
    {
    	// Follows the same flow as engineIsValid() but checks the given certificate instead of the
    	// inherited cert field; inefficacy is reset here as well.
    	inefficacy = false;
    	
    	// Only the first configured issuer found in this certificate's issuer DN drives the
    	// request. With no match, the error message after the loop is set.
    	String dn = certObject.getIssuerDN().toString();
    	for (int i = 0 ; i < OCSPGDCertStatusManagerParameters.issuers.length ; i++) {
			if (dn.indexOf(OCSPGDCertStatusManagerParameters.issuers[i]) >= 0) {
				String ocspgdMsg = null;
				int version = OCSPGDCertStatusManagerParameters.version;
				String ocspgdServer = OCSPGDCertStatusManagerParameters.ipAddr;
				int ocspgdPort = OCSPGDCertStatusManagerParameters.port;
				boolean dbQuery = false;
				// Same two-pass scheme: type 50 first, then type 80 only when the DB-query flag is
				// on and the first pass returned true.
				for (int j = 0 ; j < 2 ; j++) {
					if (j == 0) INISAFECore.CoreLogger(4, "1. OCSPGD[50] \ubc84\uc804 \uc815\ubcf4\ub97c \uccb4\ud06c\ud569\ub2c8\ub2e4."); 
					else INISAFECore.CoreLogger(4, "8. OCSPGD[80] \ubc84\uc804 \uc815\ubcf4\ub97c \uccb4\ud06c\ud569\ub2c8\ub2e4.");
					if (version == 4) ocspgdMsg = buildRequestV4(certObject, dbQuery);
					else if (version == 3) ocspgdMsg = buildRequestV3(certObject, dbQuery); 
					else throw new UndeterminedCertStatusException("\ubc84\uc804 " + version + " \uc740(\ub294) \ud604\uc7ac OCSPGD \uc5d0\uc11c \uc9c0\uc6d0\ud558\uc9c0 \uc54a\ub294 \ubc84\uc804\uc785\ub2c8\ub2e4.");
					if (ocspgdMsg == null) throw new UndeterminedCertStatusException("OCSPGD \uc778\uc99d\uc11c \uc0c1\ud0dc \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc0dd\uc131\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4.");
					if (j == 0) INISAFECore.CoreLogger(4, "2. OCSPGD[50] \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc0dd\uc131\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "9. OCSPGD[80] \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc0dd\uc131\uc5d0 \uc131\uacf5\ud588\uc2b5\ub2c8\ub2e4.");
					INISAFECore.CoreLogger(4, ">> \uc694\uccad \uc804\ubb38 : " + ocspgdMsg);
					
					byte[] buf = null;
					Socket socket = null;
					InputStream in = null;
					OutputStream out = null;
					if (j == 0) INISAFECore.CoreLogger(4, "3. OCSPGD[50] \uc11c\ube44\uc2a4 \ub370\ubaac\uc5d0 \uc811\uc18d\ud558\uae30 \uc704\ud55c \uc18c\ucf13\uc744 \uc0dd\uc131\ud569\ub2c8\ub2e4."); 
					else INISAFECore.CoreLogger(4, "10. OCSPGD[80] \uc11c\ube44\uc2a4 \ub370\ubaac\uc5d0 \uc811\uc18d\ud558\uae30 \uc704\ud55c \uc18c\ucf13\uc744 \uc0dd\uc131\ud569\ub2c8\ub2e4."); 
					try { 
			            // A 15-second read timeout, and zero linger so that close resets the
			            // connection.
			            socket = SocketManager.getSocket(ocspgdServer, ocspgdPort);
			            socket.setSoTimeout(15000);
			            socket.setSoLinger(true, 0);	            
			            in = socket.getInputStream();
			            out = socket.getOutputStream();
					} catch ( Exception e ) {
						if (socket != null) try{socket.close();}catch(Exception ioe){/*do nothing*/}
						if (in != null) try{in.close();}catch(Exception ioe){/*do nothing*/}
						throw new UndeterminedCertStatusException("OCSPGD \uc11c\ubc84 \uc5f0\uacb0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. IP=[" + ocspgdServer + "], PORT=[" + ocspgdPort + "]");
					}
					
					if (j == 0) INISAFECore.CoreLogger(4, "4. OCSPGD[50] \uc870\ud68c \uc694\uccad \uc804\ubb38\uc744 \uc804\uc1a1\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "11. OCSPGD[80] \uc870\ud68c \uc694\uccad \uc804\ubb38\uc744 \uc804\uc1a1\ud569\ub2c8\ub2e4.");
					try { out.write(ocspgdMsg.getBytes()); }
					catch ( Exception e ) {
						if (socket != null) try{socket.close();}catch(Exception ioe){/*do nothing*/}
						if (in != null) try{in.close();}catch(Exception ioe){/*do nothing*/}
						if (out != null) try{out.close();}catch(Exception ioe){/*do nothing*/}
						throw new UndeterminedCertStatusException("OCSPGD \uc11c\ubc84\ub85c \uc778\uc99d\uc11c \uc0c1\ud0dc \uc870\ud68c \uc694\uccad \uc804\ubb38 \uc1a1\uc2e0\uc5d0 \uc2e4\ud328\ud588\uc2b5\ub2c8\ub2e4. \ud1b5\uc2e0 \uc804\ubb38 : " + ocspgdMsg);
					}
					
					if (j == 0) INISAFECore.CoreLogger(4, "5. OCSPGD[50] \uc870\ud68c \uc751\ub2f5 \uc804\ubb38\uc744 \uc218\uc2e0\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "12. OCSPGD[80] \uc870\ud68c \uc751\ub2f5 \uc804\ubb38\uc744 \uc218\uc2e0\ud569\ub2c8\ub2e4.");
					// Reads until end of stream, so the server must close the connection to end
					// the reply; a read timeout makes the check undetermined.
					ByteArrayOutputStream baos =  new ByteArrayOutputStream();
					try {
			            int n = 0;
			            byte[] b = new byte[512];
			            do {
			                n = in.read(b);
			                if (n > 0) baos.write(b, 0, n);
			            } while (n > 0);
					} catch(Exception e) {
						buf = baos.toByteArray();
						if (buf == null) buf = new byte[0];
						throw new UndeterminedCertStatusException("OCSPGD \uc11c\ubc84\ub85c \ubd80\ud130 \uc778\uc99d\uc11c \uc0c1\ud0dc \uc870\ud68c \uc751\ub2f5 \uc804\ubb38 \uc218\uc2e0 \uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4. \uc218\uc2e0\ub41c \uc804\ubb38 : " + new String(buf));
					} finally {
						try{socket.close();}catch(Exception e){/*do nothing*/}
						try{in.close();}catch(Exception e){/*do nothing*/}
						try{out.close();}catch(Exception e){/*do nothing*/}
					}
					INISAFECore.CoreLogger(4, ">> \uc751\ub2f5 \uc804\ubb38 : " + baos);
					
					if (j == 0) INISAFECore.CoreLogger(4, "6. OCSPGD[50] \uc18c\ucf13 \ud1b5\uc2e0\uc744 \uc885\ub8cc\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "13. OCSPGD[80] \uc18c\ucf13 \ud1b5\uc2e0\uc744 \uc885\ub8cc\ud569\ub2c8\ub2e4.");
					try { socket.close(); in.close(); out.close(); } catch(Exception e) {}
					
					if (j == 0) INISAFECore.CoreLogger(4, "7. OCSPGD[50] \uc751\ub2f5 \uc804\ubb38\uc744 \ud30c\uc2f1 \ud6c4 \uacb0\uacfc\ub97c \ub9ac\ud134\ud569\ub2c8\ub2e4.");
					else INISAFECore.CoreLogger(4, "14. OCSPGD[80] \uc751\ub2f5 \uc804\ubb38\uc744 \ud30c\uc2f1 \ud6c4 \uacb0\uacfc\ub97c \ub9ac\ud134\ud569\ub2c8\ub2e4.");
					// The parser records errorMessage, inefficacy and resultInfo for this
					// certificate; callers read those fields after this returns.
					boolean result = isValidFromResponse_v40(baos.toByteArray(), dbQuery);
					boolean finalResult = false;
					if (OCSPGDCertStatusManagerParameters.dbQuery) {
						if (!dbQuery) {
							if (result) {
								dbQuery = true;
								continue;
							} else {
								finalResult = false;
							}
						} else {
							finalResult = result;
						}
					} else {
						finalResult = result;
					}
					
					return finalResult;   
				}
			}			
		}		
		
		// Reached only when no configured issuer occurs in the given certificate's issuer DN.
		errorMessage = "\ud604\uc7ac \uc778\uc99d\uc11c\ub294 OCSPGD \uc5d0 \ub4f1\ub85d\ub41c CA(Issuer)\uc5d0\uc11c \ubc1c\uae09\ud55c \uc778\uc99d\uc11c\uac00 \uc544\ub2d9\ub2c8\ub2e4.";
		return false;
    }
    
    /**
     * OCSPGD 버전 3 에 따른 조회 요청 전문을 생성한다.
     * @param cert 상태를 조회할 인증서
     * @return OCSPGD 버전 3 에 따른 조회 요청 전문
     */
    public static String buildRequestV3(X509Certificate cert, boolean dbQuery) throws UndeterminedCertStatusException
    {
        // The request is a 24-character header followed by a body in which every field ends with
        // '$'. The header holds the 2-character type, a 14-digit timestamp, the fixed "0001", and
        // the body length zero-padded to four digits.
        String issuerDN = cert.getIssuerDN().toString();
        
        String ocspUrl = null;
        // Authority Information Access (OID 1.3.6.1.5.5.7.1.1) is required, and a missing
        // extension throws. An extension with no OCSP entry leaves the URL empty.
        byte[] bipmap = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if(bipmap != null) {
			try {
				AuthorityInfoAccess aia = new AuthorityInfoAccess(bipmap);
				// Only OCSP access descriptions (1.3.6.1.5.5.7.48.1) are examined, and the first
				// location of URI type wins.
				GeneralName[] acceptOids = aia.get(new ASN1OID("1.3.6.1.5.5.7.48.1"));
				for(int j=0; j<acceptOids.length; j++) {
					// 6: uniformResourceIdentifier
					if(acceptOids[j].getType()==6) {
						ocspUrl = acceptOids[j].toString();
						break;
					}
				}
			} catch (Exception e) {
				throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0\uc11c OCSP URL \ub97c \ucd94\ucd9c\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
			}
        } else {
        	throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 AuthorityInfoAccess \uc815\ubcf4(OCSP URL)\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        // A missing OCSP URI is sent as an empty field rather than failing, so the body keeps its
        // field count.
        if ( ocspUrl == null ) ocspUrl = "";            
        
        String keyID = null;
        bipmap = cert.getExtensionValue("2.5.29.35");
        if(bipmap != null) {
			try {
				AuthorityKeyIdentifier authKeyId = new AuthorityKeyIdentifier(bipmap);
				keyID = Hex.dumpHex(authKeyId.getKID());
			} catch (Exception e) {
				throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 \uc778\uc99d\uae30\uad00 \uacf5\uac1c\ud0a4 \uc2dd\ubcc4\uc790(AuthorityKeyID)\ub97c \uc5bb\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
			}
        } else {
        	throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 \uc778\uc99d\uae30\uad00 \uacf5\uac1c\ud0a4 \uc2dd\ubcc4\uc790(AuthorityKeyID) \uc815\ubcf4\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        
        // BigInteger.toByteArray uses two's complement, so a serial whose top bit is set gets a
        // leading zero byte; for example, 128 becomes the two bytes 00 80 before the hex dump.
        String sn = Hex.dumpHex(cert.getSerialNumber().toByteArray());

        Timestamp tstamp = new Timestamp(System.currentTimeMillis());
        // Timestamp.toString has the form yyyy-mm-dd hh:mm:ss.f, so the substrings below take
        // year, month, day, hour, minute and second. They join into a 14-digit yyyyMMddHHmmss
        // value in the JVM's local time zone.
        String time_str = tstamp.toString() + "000";
        
        StringBuffer sb = new StringBuffer();
        // Type 80 is sent on the user-lookup pass and type 50 on the status pass.
        if (dbQuery) sb.append("80");
        else sb.append("50");
        
        sb.append(time_str.substring(0, 4));
        sb.append(time_str.substring(5, 7));
        sb.append(time_str.substring(8, 10));
        sb.append(time_str.substring(11, 13));
        sb.append(time_str.substring(14, 16));
        sb.append(time_str.substring(17, 19)); 
        sb.append("0001");
        
        StringBuffer sb_buff = new StringBuffer();
        // Body fields in order: RA code, the literal SHTTPServer, issuer DN, authority key ID,
        // serial number and OCSP URL, each followed by '$'.
        sb_buff.append(OCSPGDCertStatusManagerParameters.raCode);
        sb_buff.append("$");
        sb_buff.append("SHTTPServer");
        sb_buff.append("$");
        sb_buff.append(issuerDN);
        sb_buff.append('$');
        sb_buff.append(keyID);
        sb_buff.append('$');
        sb_buff.append(sn);
        sb_buff.append('$');
        sb_buff.append(ocspUrl);
        sb_buff.append("$");
        
        String ocsp_msg = sb_buff.toString();
        // The length counts characters of the body, not encoded bytes. For example, a
        // 157-character body gives "0157". A body over 9999 characters yields five digits and a
        // 25-character header.
        String msgLen = Integer.toString(ocsp_msg.length());
        int len = msgLen.length();

        for (int i = 0 ; i < 4 - len; i++) {
            msgLen = "0" + msgLen;
        }

        sb.append(msgLen);
        
        return sb.append(ocsp_msg).toString();        
    }

    /**
     * OCSPGD 버전 4 에 따른 조회 요청 전문을 생성한다.
     * @param cert 상태를 조회할 인증서
     * @return OCSPGD 버전 4 에 따른 조회 요청 전문
     */
    public static String buildRequestV4(X509Certificate cert, boolean dbQuery) throws UndeterminedCertStatusException
    {
        // Builds the same header and body as buildRequestV3, then appends the certificate policy
        // as a seventh field ending in '$'.
        String issuerDN = cert.getIssuerDN().toString();
        
        String certPolicy = null;
        byte[] bp = cert.getExtensionValue("2.5.29.32");
        if (bp != null && bp.length != 0){
            try {
                CertificatePolicies cp = new CertificatePolicies(bp);
                Enumeration enu = cp.elements();
                while (enu.hasMoreElements()){
                    PolicyInfo pi = (PolicyInfo)enu.nextElement();
                    certPolicy = pi.getPolicyID().getName().trim();
                }
            } catch (Exception e) {
            	throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 CertificatePolicies \uc815\ubcf4(OID)\ub97c \ubd84\uc11d\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
            }
        } else {
        	throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 CertificatePolicies \uc815\ubcf4(OID)\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        
        String ocspUrl = null;
        // Same OCSP URL extraction as version 3: the AIA extension is required, the first URI
        // entry is used, and the field is empty if there is none.
        byte[] bipmap = cert.getExtensionValue("1.3.6.1.5.5.7.1.1");
        if(bipmap != null) {
			try {
				AuthorityInfoAccess aia = new AuthorityInfoAccess(bipmap);
				GeneralName[] acceptOids = aia.get(new ASN1OID("1.3.6.1.5.5.7.48.1"));
				for(int j=0; j<acceptOids.length; j++) {
					// 6: uniformResourceIdentifier
					if(acceptOids[j].getType()==6) {
						ocspUrl = acceptOids[j].toString();
						break;
					}
				}
			} catch (Exception e) {
				throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0\uc11c OCSP URL \ub97c \ucd94\ucd9c\ud558\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
			}
        } else {
        	throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 AuthorityInfoAccess \uc815\ubcf4(OCSP URL)\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        if ( ocspUrl == null ) ocspUrl = "";            
        
        String keyID = null;
        // The authority key identifier is required here just as in version 3.
        bipmap = cert.getExtensionValue("2.5.29.35");
        if(bipmap != null) {
			try {
				AuthorityKeyIdentifier authKeyId = new AuthorityKeyIdentifier(bipmap);
				keyID = Hex.dumpHex(authKeyId.getKID());
			} catch (Exception e) {
				throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 \uc778\uc99d\uae30\uad00 \uacf5\uac1c\ud0a4 \uc2dd\ubcc4\uc790(AuthorityKeyID)\ub97c \uc5bb\ub294 \ub3c4\uc911 \uc624\ub958\uac00 \ubc1c\uc0dd\ud588\uc2b5\ub2c8\ub2e4.");
			}
        } else {
        	throw new UndeterminedCertStatusException("[OCSPGD] \uc778\uc99d\uc11c\uc5d0 \uc778\uc99d\uae30\uad00 \uacf5\uac1c\ud0a4 \uc2dd\ubcc4\uc790(AuthorityKeyID) \uc815\ubcf4\uac00 \uc874\uc7ac\ud558\uc9c0 \uc54a\uc2b5\ub2c8\ub2e4.");
        }
        
        // Two's-complement serial bytes, so a leading zero byte appears when the top bit is set.
        String sn = Hex.dumpHex(cert.getSerialNumber().toByteArray());

        Timestamp tstamp = new Timestamp(System.currentTimeMillis());
        // The substrings below yield yyyyMMddHHmmss in local time, as in version 3.
        String time_str = tstamp.toString() + "000";
        
        StringBuffer sb = new StringBuffer();
        if (dbQuery) sb.append("80");
        else sb.append("50");
        
        sb.append(time_str.substring(0, 4));
        sb.append(time_str.substring(5, 7));
        sb.append(time_str.substring(8, 10));
        sb.append(time_str.substring(11, 13));
        sb.append(time_str.substring(14, 16));
        sb.append(time_str.substring(17, 19)); 
        sb.append("0001");
        
        StringBuffer sb_buff = new StringBuffer();
        // Same first six body fields as version 3, in the same order.
        sb_buff.append(OCSPGDCertStatusManagerParameters.raCode);
        sb_buff.append("$");
        sb_buff.append("SHTTPServer");
        sb_buff.append("$");
        sb_buff.append(issuerDN);
        sb_buff.append('$');
        sb_buff.append(keyID);
        sb_buff.append('$');
        sb_buff.append(sn);
        sb_buff.append('$');
        sb_buff.append(ocspUrl);
        sb_buff.append("$");
        // The policy name added after the URL is what makes a version 4 body one field longer than
        // version 3.
        sb_buff.append(certPolicy);
        sb_buff.append("$");
        
        String ocsp_msg = sb_buff.toString();
        // Zero-padded to four digits from the character count, e.g. 203 gives "0203".
        String msgLen = Integer.toString(ocsp_msg.length());
        int len = msgLen.length();

        for (int i = 0 ; i < 4 - len; i++) {
            msgLen = "0" + msgLen;
        }

        sb.append(msgLen);
        
        return sb.append(ocsp_msg).toString();        
    }

    /**
	 * 스트링을 특정 문자로 분할하여 문자열 배열로 돌려주는 메소드이다.
	 */
	public static String[] split(String Source, char Delim) {
		// Splits on Delim with simple double-quote handling. A quote opens a field in which
		// delimiters do not split, the quote characters are dropped, and the closing quote ends
		// the field at once. For example, "a$$b" gives a, an empty string and b.
		Vector v = new Vector();
		char c[] = null;
		int start=0, len=0;
		boolean bQuotes = false;
		boolean bAfterQuotes = false;

		// Null or empty input returns null rather than an empty array; the reply parser treats
		// that as a malformed reply.
		if (Source == null || Source.equals("")) return null;
		c = Source.toCharArray();
		for(int i=0; i < c.length; i++) {
			// len counts the characters since start, including the current one, so on a delimiter
			// len-1 is the field length without the delimiter.
			++len;
			if (c[i] == '\"') {
				if (bQuotes == true) {
					bQuotes = false;
					bAfterQuotes = true;
				} else {
					bQuotes = true; 
					bAfterQuotes = false;
					// An opening quote is skipped by moving start past it and not counting it in
					// len.
					++start;
					--len;
				}
			}
			// Trace for "a$b": at index 1 len is 2, so "a" is added and start moves to 2; the tail
			// "b" is added after the loop.
			if ((c[i] == Delim && bQuotes == false) || (bAfterQuotes == true)) {
				v.addElement(new String(c, start, len-1));
				start = i+1;
				len = 0;
				bAfterQuotes = false;
			}
		}
		// Adds the text after the last delimiter, if there is any.
		if (start < c.length)
			v.addElement(Source.substring(start));


		// A trailing delimiter adds one empty item, so "a$b$" gives a, b and an empty string.
		if(Source.charAt(Source.length()-1) == Delim)
			v.addElement("");

	    return (String[]) v.toArray(new String[0]);
	}
	
	/**
	 * 설정 정보를 로드한다.
	 */
	public final void loadConfiguration() {
		// Reads the file only when no Properties were supplied. A missing or unreadable file just
		// prints a stack trace and leaves an empty Properties, so every setting below takes its
		// default.
		if (properties == null) {
			properties = new Properties();
			FileInputStream fis = null;			
			try {
				fis = new FileInputStream(ocspParameters.propertiesPath);
				properties.load(fis);
			}catch(FileNotFoundException fnfe){
				fnfe.printStackTrace();
			}catch(IOException ioe){
				ioe.printStackTrace();
			}finally{
				if(fis != null) try{fis.close();}catch(Exception e){}
			}
		}
		if(properties != null) {
			String param = properties.getProperty("OCSPGD.Version", "4");
			// These are static fields, so loading here changes the settings seen by every
			// instance.
			try { OCSPGDCertStatusManagerParameters.version = Integer.parseInt(param); }
			catch(Exception e) { 
				e.printStackTrace();
				INISAFECore.CoreLogger(1, "OCSPGD \ubc84\uc804 \ud615\uc2dd\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc785\ub825\uc815\ubcf4(OCSPGD.Version) : " + param);
			}
			OCSPGDCertStatusManagerParameters.ipAddr = properties.getProperty("OCSPGD.IP", "127.0.0.1").trim();
			param = properties.getProperty("OCSPGD.Port", "4100");
			try { OCSPGDCertStatusManagerParameters.port = Integer.parseInt(param); }
			catch(Exception e) { 
				e.printStackTrace();
				INISAFECore.CoreLogger(1, "OCSPGD \ud3ec\ud2b8 \ud615\uc2dd\uc774 \uc798\ubabb\ub418\uc5c8\uc2b5\ub2c8\ub2e4. \uc785\ub825\uc815\ubcf4(OCSPGD.Port) : " + param);
			}
			// The host is removed and added again under the label "OCSPGD Client" with the current
			// IP and port. engineIsValid later asks SocketManager for a socket to that same
			// address.
			SocketManager.removeHost("OCSPGD Client");
			SocketManager.addHost(OCSPGDCertStatusManagerParameters.ipAddr, OCSPGDCertStatusManagerParameters.port, "OCSPGD Client");
			OCSPGDCertStatusManagerParameters.raCode = properties.getProperty("OCSPGD.RACode", "0000").trim();
			
			String dbQry = properties.getProperty("OCSPGD.DBQuery", "0").trim();
			// Only the exact value "1", after trimming, turns on the type 80 user lookup.
			if (dbQry.equals("1"))  OCSPGDCertStatusManagerParameters.dbQuery = true;
			else OCSPGDCertStatusManagerParameters.dbQuery = false;
			
			String certRegURL = properties.getProperty("OCSPGD.CertRegURL", null);
			OCSPGDCertStatusManagerParameters.certRegURL = certRegURL;	
	        // Stored trimmed when the key is present, and null otherwise.
	        if ( certRegURL != null ) OCSPGDCertStatusManagerParameters.certRegURL = certRegURL.trim();
	        
			// 등록된 Issuer 값을 얻어낸다.
	        String idvalues = "OCSPGD.Issuer"; 
	        Vector v = new Vector();
	        // Keys OCSPGD.Issuer.1 through OCSPGD.Issuer.100 are scanned, and blank or absent ones
	        // are skipped. Gaps in the numbering are therefore allowed, and the array holds only
	        // the present values in number order.
	        for ( int i=1; i < 101; i++ ) {
	            String temp = properties.getProperty(idvalues + "." + i, "");
	            if ( !temp.equals("") ) v.addElement(temp);
	        }
	        String[] items = (String []) v.toArray(new String[0]);
	        // Replaces the shared issuer list read by engineIsUsable and both engineIsValid
	        // methods.
	        OCSPGDCertStatusManagerParameters.issuers = items;
		}
	}
	
	/*
	 * OCSPGD 설정 정보
	 */
	public OCSPGDCertStatusManagerParameters ocspParameters;
	
	/**
	 * Source of settings. It stays null to make loadConfiguration read the file, or is set by the
	 * two-argument constructor to skip the file.
	 */
	public Properties properties = null;

}
