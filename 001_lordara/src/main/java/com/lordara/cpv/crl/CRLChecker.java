package com.lordara.cpv.crl;

import com.lordara.asn1.ASN1Exception;
import com.lordara.asn1.useful.GeneralName;
import com.lordara.asn1.useful.Name;
import com.lordara.cpv.crl.manager.CRLManager;
import com.lordara.cpv.crl.manager.CRLManagerException;
import com.lordara.cpv.exception.CRLException;
import com.lordara.cpv.manager.TrustManager;
import com.lordara.cpv.util.Debug;
import com.lordara.x509.CRLs;
import com.lordara.x509.extensions.CRLDistPoints;
import com.lordara.x509.extensions.CRLReason;
import com.lordara.x509.extensions.CertificateIssuer;
import com.lordara.x509.extensions.DistPoint;
import com.lordara.x509.extensions.FreshestCRL;
import com.lordara.x509.extensions.IssuingDistPoint;

import java.security.cert.X509CRL;
import java.security.cert.X509CRLEntry;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Enumeration;

/**
 * This class provides convenient interface for checking the revocation status of a certificate
 * with CRL.
 * CRLChecker may accept user-supplied full CRL and delta CRL and, if not available, 
 * find them using CRLDistPoints extension of the certificate whose revocation status is 
 * being checked.  
 * If verifyCRL flag is set, CRLChecker verifies the trust path of CRL Issuer and the CRL. 
 * It first tries to use the user-supplied full and delta CRLs
 * When this class is instantiated, it can specify whether or not to use delta CRL, verify CRL, 
 * and look up other CRLs that could have no CRL distribution points. Also, if set, 
 * the default directory server can be used to find CRLs.
 * After the class is instantiated, CRLChecker can supply user CRLs for checking 
 * the revocation status.
 * When user CRLs are supplied, CRLChecker skip finding CRLs from the distribution points.
 * So, in order to run properly along with CRL DP extensions in certificate, at least one of CRL DPs should
 * contain user supplied CRL.
 * To check revocation status, the user can invoke any of isRevoked() and getCertStatus().
 * And revocation date can be obtained through getRevokeDate() method. 
 * If the users needs more details for the status, the users need to call getStatusInfo().
 */
public class CRLChecker {
    /**
     * The X509Certificate whose revocation status is to be checked.
     */
    public X509Certificate certificate;
    
    /**
     * The CRL Issuer Manager for verifying the trust path of CRLs.
     */
    public TrustManager certManager;
    
    /**
     * User-supplied CRLs. 
     */
    public CRLs userCRLs;
    
    /**
     * User-supplied delta CRLs.
     */
    public CRLs userDeltaCRLs;
    
    /**
     * Flag indicating whether or not to search for delta CRL.
     */
    public boolean useDeltaCRL;
    
    /**
     * Flag indicating whether or not to verify the trust path of CRLs.
     */
    public boolean verifyCRL;

    /**
     * Flag indicating whether or not to find other CRLs when no CRL Distribution Points exist.
     */
    public boolean lookUpCRLWithNoDP;
    
    /**
     * The URL of the default directory server.
     */
    public String defaultDirectoryServerUrl;

    /**
     * CertStatusInfo object shared by all components.
     */
    public CertStatusInfo statusInfo;

    /**
     * Flag indicating that all computation is done and the result status is ready.
     */
    public boolean resultReady;

    /**
     * Array of the reasons List. If the value of an element is true, then the element means
     * that we do not need the list for checking any more because there is a list of earlier CDP
     * that deals with the reason.
     */
    public boolean concernedReasonMask[] = new boolean[9];
    
    /**
     * Flag indicating decided cert status.
     */
    public boolean statusDecided;

    /**
     * The constructor.
     * @param c the certificate whose revocation status is to be checked.
     */
    public CRLChecker(X509Certificate c) {
        this(c, null);
    }

    /**
     * The constructor.
     * @param c the certificate whose revocation status is to be checked.
     * @param crlIssuerManager the CRL issuer manager for verifying the trust path of CRLs.
     */
    public CRLChecker(X509Certificate c, TrustManager crlIssuerManager) {
        this(c, crlIssuerManager, false, false);
    }

    /**
     * The constructor.
     * @param c the certificate whose revocation status is to be checked.
     * @param crlIssuerManager the CRL issuer manager for verifying the trust path of CRLs.
     * @param verifyCRLFlag whether or not to verify the trust path of CRLs.
     * @param useDeltaCRLFlag whether or not to search for delta CRL.
     */
    public CRLChecker(X509Certificate c, TrustManager crlIssuerManager,
        boolean verifyCRLFlag, boolean useDeltaCRLFlag) {
        certificate = c;
        certManager = crlIssuerManager;
        useDeltaCRL = useDeltaCRLFlag;
        verifyCRL = verifyCRLFlag;
        defaultDirectoryServerUrl = "ldap://127.0.0.1";
    }

    /**
     * Checks whether the entry issuer matches the certIssuer or not.
     * @param entry the CRL entry
     * @param certIssuer the issuer of the certificate
     * @param crlIssuer the issuer of the CRL
     * @return true if the entry issuer matches the certIssuer, false otherwise
     */
	public static boolean matchesEntryIssuer(X509CRLEntry entry, Name certIssuer, Name crlIssuer) 
    {
    	if ((entry==null) || (certIssuer==null))
    		return false;
    	// certificate issuer entry extension
    	byte[] buf= entry.getExtensionValue("2.5.29.29");
    	
    	if (buf!=null)
        {
	    	try
	        {
	            CertificateIssuer entCertIssuer= new CertificateIssuer(buf);
	            for(Enumeration e= entCertIssuer.elements(); e.hasMoreElements(); )
	            {
	            	GeneralName gn = (GeneralName)e.nextElement();
	            	if ( gn.equals(certIssuer) )
	            		return true;
	            }
	        }
	        catch(ASN1Exception e)
	        {
	        	Debug.handleException(e);
	        	return false;
	        }
        }
    	else
    	{
    		if (certIssuer.equals(crlIssuer))
    			return true;
    		else
    			return false;
    	}
    	return false;
    }

    /**
     * Checks the revocation status of the certificate with CRLs.
     */
     public final void runCheck() throws CRLException {
    	if( resultReady == true &&
    			statusInfo != null) {
    		// Already computed.
    		return;
    	}
        if (userCRLs != null && userCRLs.size() > 0) {
            checkWithUserCRLs();
            return;
        }
        X509CRL crl, deltaCRL;
        DistPoint dp;
        Name certIssuer = new Name(certificate.getIssuerDN().toString());
        // get the CRL distribution points extension
        byte[] val = certificate.getExtensionValue("2.5.29.31");
        CRLDistPoints cdps;
        try {
        	cdps = new CRLDistPoints(val);
        }
        // CDP == null
        catch (Exception e) {
        	Debug.handleException(e);
        	if( lookUpCRLWithNoDP ) {
        		cdps = new CRLDistPoints();
        		DistPoint anotherDP = new DistPoint();
        		anotherDP.addDistPointName(certIssuer.toString(true));
        		cdps.add(anotherDP);
        	} else {
        		throw new CRLException(e);
        	}
		}
        Enumeration dps = cdps.elements();
        while (dps.hasMoreElements()) {
        	deltaCRL = null;
            dp = (DistPoint) dps.nextElement();
            CRLDPEntry entry = new CRLDPEntry(dp, certIssuer, false, defaultDirectoryServerUrl);
            try {
                crl = CRLManager.getCRL(entry);
                verifyCRL(crl, entry.getDp());
            }
            catch (CRLManagerException cme) {
                Debug.handleException(cme);
                continue;
            }
            catch (CRLVerifyException cve) {
                Debug.handleException(cve);
                continue;
            }
            catch ( Exception e) {
            	Debug.handleException(e);
            	continue;
            }
            if( useDeltaCRL ) {
            	// Look for the delta CRL using freshestCRL extension in the CRL. 
            	// If failed to find it, find the delta CRL(s) using 
            	// freshestCRL extension in the certificate.
                byte[] crlFreshest = crl.getExtensionValue("2.5.29.46");
                byte[] certFreshest = certificate.getExtensionValue("2.5.29.46");
        		try {
            		FreshestCRL freshestCRL;
            		CRLDistPoints targetCRLDistPoints;
            		Enumeration deltaCRLDPs;
            		if (crlFreshest != null) {  
            			freshestCRL = new FreshestCRL(crlFreshest);
            			targetCRLDistPoints = freshestCRL;
                    	for (deltaCRLDPs = targetCRLDistPoints.elements(); deltaCRLDPs.hasMoreElements(); ) {
                    		DistPoint deltaCRLDP = (DistPoint) deltaCRLDPs.nextElement();
                    		CRLDPEntry deltaCRLDPEntry = new CRLDPEntry(deltaCRLDP, certIssuer, true, defaultDirectoryServerUrl);
                    		deltaCRL = CRLManager.getCRL(deltaCRLDPEntry);
                            verifyCRL(deltaCRL, deltaCRLDPEntry.getDp());
                    		// check the match of the crl and the delta crl
                    		try {
                    			if (CRLManager.checkCRLMatch(crl, deltaCRL)) 
                    				break;
                    		} catch ( CRLManagerException e ) {
                    			Debug.handleException(e);
                    		}
                    		deltaCRL = null;
                    	}
            		}
            		if (deltaCRL == null && certFreshest != null) {
            			freshestCRL = new FreshestCRL(certFreshest);
            			targetCRLDistPoints = freshestCRL;
                    	for (deltaCRLDPs = targetCRLDistPoints.elements(); deltaCRLDPs.hasMoreElements(); ) {
                    		DistPoint deltaCRLDP = (DistPoint) deltaCRLDPs.nextElement();
                    		CRLDPEntry deltaCRLDPEntry = new CRLDPEntry(deltaCRLDP, certIssuer, true, defaultDirectoryServerUrl);
                    		deltaCRL = CRLManager.getCRL(deltaCRLDPEntry);
                            verifyCRL(deltaCRL, deltaCRLDPEntry.getDp());
                    		// check the match of the crl and the delta crl
                    		try {
                    			if (CRLManager.checkCRLMatch(crl, deltaCRL)) 
                    				break;
                    		} catch ( CRLManagerException e ) {
                    			Debug.handleException(e);
                    		}
                    		deltaCRL = null;
                    	}
            		}
            		
            		// When neither the CRL nor the certificate has the freshest CRL extension,
            		// try to get it using CRLDPEntry with DeltaCRL flag set to true
            		if (deltaCRL == null && crlFreshest == null && certFreshest == null) {
            			CRLDPEntry deltaCRLDPEntry = new CRLDPEntry(dp, certIssuer, true, defaultDirectoryServerUrl);
            			try {
                    		deltaCRL = CRLManager.getCRL(deltaCRLDPEntry);
                            verifyCRL(deltaCRL, deltaCRLDPEntry.getDp());
            			} catch ( CRLManagerException e ) {
            				deltaCRL = null;
            			}
                		// check the match of the crl and the delta crl
            			if (!CRLManager.checkCRLMatch(crl, deltaCRL)) 
            				deltaCRL = null;
            		}
        		} catch ( ASN1Exception e ) {
        			Debug.handleException(e);
        			deltaCRL = null;
        		} catch (CRLManagerException cme) {
                    Debug.handleException(cme);
                    deltaCRL = null;
                } catch (CRLVerifyException cve) {
                    Debug.handleException(cve);
                    deltaCRL = null;
                }
            }
            checkAgainstCRLs( crl, deltaCRL, dp );
            if( statusDecided ) {
            	break;
            }
        }
        if( statusInfo == null ||
        	statusDecided == false) {
        	if( statusInfo == null ) {
        		statusInfo = new CertStatusInfo();
        	}
        	statusInfo.setStatus( 255 );
        }
        resultReady = true;
    }
    
    /**
     * Checks the revocation status of the certificate with the user-supplied CRLs.
     */
    public final void checkWithUserCRLs() {
    	X509CRL crl, deltaCRL;
    	DistPoint dp = null;
    	for ( Enumeration crlEnum = userCRLs.elements(); crlEnum.hasMoreElements(); ) {
    		crl = (X509CRL) crlEnum.nextElement();
            try {
                verifyCRL(crl, dp);
            }
            catch (CRLVerifyException cve) {
                Debug.handleException(cve);
                continue;
            }
            deltaCRL = null;
    		if( useDeltaCRL &&
    				userDeltaCRLs != null &&
    				userDeltaCRLs.size() > 0 ) {
    			for ( Enumeration deltaEnum = userDeltaCRLs.elements(); deltaEnum.hasMoreElements(); ) {
		    		deltaCRL = (X509CRL) deltaEnum.nextElement();
		            try {
		                verifyCRL(deltaCRL, dp);
		                // check the match of the crl and the delta crl
		    			if (CRLManager.checkCRLMatch(crl, deltaCRL)) 
		    				break;
		            }
		            catch (CRLManagerException cme) {
		                Debug.handleException(cme);
		            }
		            catch (CRLVerifyException cve) {
		                Debug.handleException(cve);
		            }
		            deltaCRL = null;
    			}
    		}
            checkAgainstCRLs( crl, deltaCRL, dp );
            if( statusDecided ) {
            	break;
            }
    	}
    	if( statusInfo == null ) {
    		statusInfo = new CertStatusInfo();
    		statusInfo.setStatus( 255 );
    	}
        resultReady = true;
    }
    
    /**
     * Checks the certificate against a CRL and its delta CRL for the reasons
     * covered by the distribution point and not yet covered by earlier CRLs.
     * @param crl the CRL
     * @param deltaCRL the delta CRL, or null
     * @param dp the CRL DP where the CRL was put, or null
     */
    public final void checkAgainstCRLs( X509CRL crl, X509CRL deltaCRL, DistPoint dp ) {
        if( dp == null ) {
        	dp = new DistPoint();
        }
        IssuingDistPoint idp = null;
        byte[] crlExtension = crl.getExtensionValue("2.5.29.28");
        boolean thisDPHasMeaning = false;
        boolean[] thisReasonMask = new boolean[9];
        if (crlExtension != null) {
            try {
                idp = new IssuingDistPoint(crlExtension);
            }
            catch (ASN1Exception e) {
                Debug.handleException(e);
                return;
            }
        }
        for ( int reason = 0; reason <= 8; ++reason ) {
            if (idp != null) {
                if (idp.containReason(reason)) {
                    if (dp.isAReason(reason)) {
                        thisReasonMask[reason] = true;
                    }
                }
            }
            else {
                if (dp.isAReason(reason)) {
                    thisReasonMask[reason] = true;
                }
            }
        }
        for ( int reason = 0; reason <= 8; ++reason ) {
        	if( thisReasonMask[reason] &&
        			concernedReasonMask[reason] == false ) {
                thisDPHasMeaning = true;
        	}
        }
        if( thisDPHasMeaning == false ) {
        	// There is no new meaning for us in this CRL. Skip the rest.
        	return;
        }
        try {
            statusInfo = checkStatus(certificate, crl, deltaCRL);
        }
        catch (CRLException ce) {
            Debug.handleException(ce);
            return;
        }
        if (statusInfo.getStatus() != -1) {
            statusDecided = true;
        }
        else { // if undetermined
            for ( int reason = 0; reason <= 8; ++reason ) {
            	if( thisReasonMask[reason] ) {
            		concernedReasonMask[reason] = true;
            	}
            }
        	boolean allReasonCovered = true;
        	for ( int reason = 0; reason <= 8; ++reason ) {
        		if( !concernedReasonMask[reason] ) {
        			allReasonCovered = false;
        		}
        	}
        	if( allReasonCovered ) {
        		statusDecided = true;
        	}
        }
    }

    /**
     * Returns the status of user certificate.
     * @param cert the user certificate
     * @param crl the CRL
     * @param deltaCrl the delta CRL for the CRL
     * @return the status of user certificate
     * @exception CRLException if there is an invalid certificate / CRL or 
     * other errors from CRL APIs
     */
    public final CertStatusInfo checkStatus(X509Certificate cert,
                                       X509CRL crl, X509CRL deltaCrl) throws CRLException {
        Name certIssuer = new Name(cert.getIssuerDN().toString());
        CertStatusInfo statusInfo = new CertStatusInfo();
        if (useDeltaCRL && deltaCrl != null) {
            updateStatusFromCRL(statusInfo, cert, deltaCrl);
        }
        if (statusInfo.getStatus() == -1) {
            updateStatusFromCRL(statusInfo, cert, crl);
        }
        if (statusInfo.getStatus() == 8) {
            statusInfo.setStatus(-1);
        }
        return statusInfo;
    }

    /**
     * Verifies CRL.
     * @param crl the CRL to verify
     * @param dp the CRL DP where the CRL was put
     * @exception CRLVerifyException if the trust path cannot be verified
     */
    public final void verifyCRL(X509CRL crl, DistPoint dp) throws CRLVerifyException {
        if (crl == null) {
            return;
        }
        if (verifyCRL) {
            CRLVerifier cv = new CRLVerifier(crl, dp, certificate, certManager);
            cv.verify();
        }
    }

    /**
     * Updates certificate's status from a CRL.
     * @param status the CertStatusInfo to be updated
     * @param cert the certificate whose status is to be found
     * @param crl the CRL to be used
     * @exception CRLException if the CRL is invalid or cannot find cert information properly from it
     */
    public final void updateStatusFromCRL(CertStatusInfo status, X509Certificate cert, X509CRL crl) throws
        CRLException {
        Name certIssuer = new Name(cert.getIssuerDN().toString());
        Name crlIssuer = new Name(crl.getIssuerDN().toString());

        X509CRLEntry entry = crl.getRevokedCertificate(cert.getSerialNumber());
        if (entry != null) {
            if (!matchesEntryIssuer(entry, certIssuer, crlIssuer)) {
                return;
            } else {
                status.setRevokeDate(entry.getRevocationDate());
                // check revoke reason code
                byte[] reason = null;
                try {
                    reason = entry.getExtensionValue("2.5.29.21");
                    if (reason != null) {
                        CRLReason crlReason = new CRLReason(reason);
                        status.setStatus(crlReason.getCRLReason());
                    }
                    else {
                        // no reason code extension
                        status.setStatus(0);
                    }
                }
                catch (ASN1Exception e) {
                    Debug.handleException(e);
                    throw new CRLException(e);
                }
            }
        }
    }

    /**
     * Returns the status info of the user certificate, running the check if needed.
     * @return the status info of the user certificate
     * @exception CRLException if there is an invalid certificate / CRL or 
     * other errors from CRL APIs
     */
    public CertStatusInfo getStatusInfo() throws CRLException {
    	if( !resultReady ) {
    		runCheck();
    	}
    	return statusInfo;
    }
    
    /**
     * Checks whether or not the user certificate is revoked.
     * @return true if cert is revoked or no CRL decided its status (255), false otherwise
     * @exception CRLException if there is an invalid certificate / CRL or 
     * other errors from CRL APIs
     */
    public boolean isRevoked() throws CRLException {
    	if( !resultReady ) {
    		runCheck();
    	}
    	if (statusInfo == null) {
    		return false;
    	} else if( statusInfo.getStatus() == -1) {
    		return false;
    	} else {
    		return true;
    	}
    }
    
    /**
     * Returns the certificate status for the user's certificate.
     * @return the certificate status.
     * Some possible values are unspecified (0), keyCompromise(1), CACompromise(2),
     * -1 if no status is known, ...
     * @exception CRLException if there is an invalid certificate / CRL or 
     * other errors from CRL APIs
     */
    public int getCertStatus() throws CRLException {
    	if( !resultReady ) {
    		runCheck();
    	}
    	if (statusInfo == null) {
    		return -1;
    	} else {
    		return statusInfo.getStatus();
    	}
    }

    /**
     * Gets the revocation date.
     * @return the revocation date if cert is revoked, null otherwise.
     * @exception CRLException if there is an invalid certificate / CRL or 
     * other errors from CRL APIs
     */
    public Date getRevokeDate() throws CRLException {
    	if( !resultReady ) {
    		runCheck();
    	}
        return statusInfo.getRevokeDate();
    }

    /**
     * Gets the user CRLs.
     * @return the user CRLs, or null, if not set
     */
    public CRLs getUserCRLs() {
        return userCRLs;
    }

    /**
     * Sets the user CRLs.
     * @param v the user CRLs to be set
     */
    public void setUserCRLs(CRLs v) {
        userCRLs = v;
    }

    /**
     * Gets the user delta CRLs.
     * @return the user delta CRLs, or null, if not set
     */
    public CRLs getUserDeltaCRLs() {
        return userDeltaCRLs;
    }

    /**
     * Sets the user delta CRLs.
     * @param v the user delta CRLs to be set
     */
    public void setUserDeltaCRLs(CRLs v) {
        userDeltaCRLs = v;
    }
    
    /**
     * Sets the concerned reason to the specified reason.
     * This means, it will remove the specified reason from the concerned reason
     * mask.
     * @param reason The reason to be "concerned"
     */
    public void setConcernedReason( int reason ) {
    	boolean foundReason = false;
    	for( int i = 0; i < concernedReasonMask.length; ++i ) {
    		if( concernedReasonMask[i] == true ) {
    			foundReason = true;
    			break;
    		}
    	}
    	if( !foundReason ) {
    		for( int i = 0; i < concernedReasonMask.length; ++i ) {
    			concernedReasonMask[i] = true;
    		}
    	}
    	concernedReasonMask[reason] = false;
    }
    
    /**
     * Sets the concerned reason mask.
     */
    public void setConcernedReasonMask( boolean[] concernedReasonMask ) {
    	this.concernedReasonMask = concernedReasonMask;
    }

    /**
     * Resets this CRLChecker to the initial state except that all attributes should be retained.
     * After restting status, this method returns to initial state.
     */
    public void reset() {
    	statusInfo = null;
    	statusDecided = false;
    	concernedReasonMask = new boolean[9];
    	resultReady = false;
    }

    /**
     * Gets the user certificate to be checked for revocation.
     * @return the user certificate to be checked for revocation
     */
    public X509Certificate getCert() {
        return certificate;
    }

    /**
     * Sets the user certificate to be checked for revocation status.
     * @param v the user certificate to be checked for revocation
     */
    public void setCert(X509Certificate v) {
        certificate = v;
    }

    /**
     * Gets the CRL Issuer manager for verifying CRLs.
     * @return the CRL Issuer manager for verifying CRLs, or null, if not set
     */
    public TrustManager getCRLIssuerManager() {
        return certManager;
    }

    /**
     * Sets the CRL Issuer manager for verifying CRLs.
     * @param v the CRL Issuer manager for verifying CRLs
     */
    public void setCRLIssuerManager(TrustManager v) {
        certManager = v;
    }

    /**
     * Returns true if CRLChecker is set to use delta CRL, false otherwise.
     * @return true if CRLChecker is set to use delta CRL, false otherwise.
     */
    public boolean isUseDeltaCRL() {
        return useDeltaCRL;
    }

    /**
     * Sets whether or not to use delta CRL.
     * @param v true to use delta CRL, false otherwise.
     */
    public void setUseDeltaCRL(boolean v) {
        useDeltaCRL = v;
    }

    /**
     * Returns true if CRLChecker is set to verify CRLs, false otherwise.
     * @return true if CRLChecker is set to verify CRLs, false otherwise.
     */
    public boolean isVerifyCRL() {
        return verifyCRL;
    }

    /**
     * Sets whether or not to verify CRLs.
     * @param v true to verfiy CRLs, false otherwise.
     */
    public void setVerifyCRL(boolean v) {
        verifyCRL = v;
    }

    /**
     * Returns whether or not to find another CRL when no CRL DP is defined in the certificate.
     * @return true to find another CRL when no CRL DP is defined in the certificate,
     * false otherwise.
     */
    public boolean isLookUpCRLWithNoDP() {
        return lookUpCRLWithNoDP;
    }

    /**
     * Sets whether or not to find another CRL when no CRL DP is defined in the certificate.
     * @param v true to find another CRL when no CRL DP is defined in the certificate,
     * false otherwise.
     */
    public void setLookUpCRLWithNoDP(boolean v) {
        lookUpCRLWithNoDP = v;
    }

    /**
     * Returns the URL of the default directory server.
     * @return the URL of the default directory server.
     */
    public String getDefaultDirectoryServerUrl() {
        return defaultDirectoryServerUrl;
    }

    /**
     * Sets the URL of the default directory server.
     * @param v the URL of the default directory server.
     */
    public void setDefaultDirectoryServerUrl(String v) {
        defaultDirectoryServerUrl = v;
    }

}
