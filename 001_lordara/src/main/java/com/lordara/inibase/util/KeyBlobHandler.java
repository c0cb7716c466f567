/*
 * Stores secret keys on a PKCS#11 token and uses them to encrypt and decrypt data. One shared
 * instance, made by getInstance, opens the device and the token in a chosen slot, logs in on one
 * session and opens a second session for all key lookups, creations and deletions. Each encrypt or
 * decrypt call opens its own short-lived session and closes it in a finally block. The last key
 * found or created for each algorithm is cached in static fields, and lookups return that cached
 * key first. Results come back as ResKeyBlob objects holding a four-digit result code ("0000" on
 * success) and output bytes, while a few helpers run DESede or SEED in software through the Java
 * cipher API instead.
 */
package com.lordara.inibase.util;

import com.lordara.core.INISAFECore;
import com.lordara.cryptox.SecretKey;
import com.lordara.cryptox.SecretKeyFactory;
import com.lordara.pkcs.pkcs11.DefaultMutexMethod;
import com.lordara.pkcs.pkcs11.Device;
import com.lordara.pkcs.pkcs11.Mechanism;
import com.lordara.pkcs.pkcs11.PKCS11Exception;
import com.lordara.pkcs.pkcs11.Session;
import com.lordara.pkcs.pkcs11.Token;
import com.lordara.pkcs.pkcs11.objects.DESedeKey;
import com.lordara.pkcs.pkcs11.objects.PKCS11Object;
import com.lordara.pkcs.pkcs11.objects.SEEDKey;
import com.lordara.pki.util.ArrayComparator;
import com.lordara.pki.util.Hex;

import java.io.ByteArrayOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public final class KeyBlobHandler {
	
	/**
	 * Only this flag is per instance; when true, the insert, decrypt-and-insert and cipherTest
	 * methods log progress, lengths and parity checks.
	 */
	public boolean verbose = false;
    /**
     * The constructor writes these configuration fields, and initialize reads them; because they
     * are static, each new instance overwrites them for every caller.
     */
    public static int slotIndex;
    public static String deviceName;
    public static String pin; 

    /**
     * Shared handles that initialize sets; getInstance runs initialize again when either session
     * field is null.
     */
    public static Token token = null; 
    public static Device device = null;
    public static Session loginSession = null;
    public static Session workSession = null;
    /**
     * Cached key objects that the lookup methods return before searching the token; the insert
     * methods replace them with each newly created key.
     */
    public static DESedeKey desKey = null;
    public static SEEDKey seedKey = null;
    /**
     * IV for every DES3_CBC operation; no method changes it.
     */
    public static final byte[] IV = Hex.parseHexaString("0000000000000000");
    /**
     * IV for SEED_CBC and SEED_CBC_PAD in the overloads that take no IV argument; setIVParameter
     * replaces it for all callers.
     */
    public static byte[] IV_SPEC = "LORDARA PLUGIN..".getBytes();
    
	/**
	 * Holds the shared instance, which getInstance creates on its first call.
	 */
	public static final class SingletonHolder {
		public static KeyBlobHandler instance = null;
	}
	
	/**
	 * Stores the arguments into the static configuration fields, so initialize reads whatever the
	 * latest constructor call supplied.
	 */
	public KeyBlobHandler (int slotIndex, String deviceName, String pin) {
		this.slotIndex = slotIndex;
		this.deviceName = deviceName;
		this.pin = pin;
	}
	
	/**
	 * The arguments take effect only on the first call; later calls return the existing instance
	 * and ignore them, calling initialize again only when loginSession or workSession has been set
	 * to null.
	 */
	public static KeyBlobHandler getInstance (int slotIndex, String deviceName, String pin) throws PKCS11Exception {
		if (SingletonHolder.instance == null) {
			SingletonHolder.instance = new KeyBlobHandler(slotIndex, deviceName, pin);
			SingletonHolder.instance.initialize();
		}
		else if (loginSession == null || workSession == null){
			SingletonHolder.instance.initialize();
		}
		
		return SingletonHolder.instance;
	}
	
    /**
     * Checks the parity bits of the first eight bytes of a DES key.
     */
    public static boolean isParityAdjusted (byte[] key) throws IllegalArgumentException {
    		
    	// For each of the first eight bytes, counts which of bits 7 to 1 are set and needs the low
    	// bit to make the total odd. An odd count needs low bit 0 and an even count needs low bit
    	// 1. Example: 0x01 has no high bits set (even) and low bit 1, so it passes; 0x03 has bit 1
    	// set (odd) and low bit 1, so it fails. Bytes past the eighth are never checked.
    	if(key == null){
    		throw new IllegalArgumentException("null key");
    	}
    	
    	if(key.length < 8) {
    		throw new IllegalArgumentException("Wrong key size");
    	}

		byte temp = 0;
		int count = 0;

		// Each mask picks one of bits 7 down to 1; bit 0 is left out because it is the bit being
		// checked.
		byte[] nadManipulatedTable = new byte[7];

		nadManipulatedTable[0] = (byte) 0x80; // 128;
		nadManipulatedTable[1] = (byte) 0x40; // 64;
		nadManipulatedTable[2] = (byte) 0x20; // 32;
		nadManipulatedTable[3] = (byte) 0x10; // 16;
		nadManipulatedTable[4] = (byte) 0x08; // 8;
		nadManipulatedTable[5] = (byte) 0x04; // 4;
		nadManipulatedTable[6] = (byte) 0x02; // 2;

		for (int i = 0; i < 8; i++) {
			count = 0;
			temp = 0;
			for (int j = 0; j < 7; j++) {
				// Each mask has one bit set, so the AND equals the mask exactly when that bit is
				// set in the key byte. This holds for 0x80 too, since both sides are the same
				// negative byte.
				temp = (byte) (key[i] & nadManipulatedTable[j]);
				if (temp == nadManipulatedTable[j]) {
					count++;
				}
			}

			if ((count & 1) == 1) {
				temp = (byte) (key[i] & 1);
				if (temp == 1) {
					return false;
				}
			} else {
				temp = (byte)(key[i] & 1);
				if (temp != 1) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Stores the caller's array itself and returns it, so later changes to that array change the
	 * IV used by later calls.
	 */
	public final byte[] setIVParameter (byte[] iv) {
		IV_SPEC = iv;
		return IV_SPEC;
	}
	
    /**
     * Order matters: the mutex method is set before the device is fetched, the device is
     * initialized before its slots are listed, and the login session is opened and logged in
     * before the work session.
     */
    public final void initialize() throws PKCS11Exception {
        Device.setMutexMethod(new DefaultMutexMethod());
        device = Device.getInstance(deviceName);
        try {
        	// Any exception from device initialization is swallowed, and the method goes on to
        	// read the slot list.
        	device.initialize(true);
        }catch(Exception e) {
        	//ignore the exception.
        }
        // slotIndex indexes the array that getSlotList returns; an index outside it throws
        // ArrayIndexOutOfBoundsException, which is not caught here.
        token = device.getSlotList (true) [slotIndex].getToken();
        loginSession = token.openSession(true, true);
        try {
            // A failed login, for example from a wrong pin, is swallowed, and the work session is
            // still opened.
            loginSession.login (1L, pin.getBytes());
        }catch(Exception e){
        	//ignore the exception.
        }
        workSession = token.openSession(true, false);
    }

    /**
     * Deletes the DESede key that findSecretKeyBlob returns, then creates a new token key from the
     * raw bytes. Any exception during the lookup or the delete returns code 2001 before anything
     * is created.
     */
    public final ResKeyBlob insertKeyBlob (byte[] keyBlob, String keyBlobID) {

    	ResKeyBlob reskb = new ResKeyBlob();

    	try {
    		DESedeKey savedKey = findSecretKeyBlob (keyBlobID);
    		workSession.destroyObject(savedKey);
		} catch (Exception e) {
			reskb.setRescode("2001");
			return reskb;
		}

        try {
            // The raw bytes become a DESede secret through the factory, then a token object with
            // the label, encrypt and decrypt flags and the private flag set.
            SecretKeySpec keySpec = new SecretKeySpec(keyBlob, "DESede");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DESede");
            SecretKey     sKey = keyFactory.generateSecret (keySpec);

            DESedeKey key = new DESedeKey (sKey);
            key.setTokenObject (true);
            key.setLabel (keyBlobID);
            key.setEncrypt (true);
            key.setDecrypt (true);
            key.setPrivateObject (true);
            key.setKeyType (21L);
            // The created object becomes the cached desKey, so later lookups return it whatever
            // label they ask for.
            desKey = (DESedeKey) workSession.createObject (key);

            if (verbose) {
            	INISAFECore.CoreLogger (4, "\n  [insertKeyBlob]");
            	INISAFECore.CoreLogger (4, "  ##########################################");
            	INISAFECore.CoreLogger (4, "            HELLO! HSM!  :-)                ");
            	INISAFECore.CoreLogger (4, "            DES3 KEY LOAD BLOB SUCCESS!!    ");
            	INISAFECore.CoreLogger (4, "  ##########################################");
            	INISAFECore.CoreLogger (4, "\n");	
            }
            reskb.setRescode("0000");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			reskb.setRescode("2002");
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			reskb.setRescode("2003");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			reskb.setRescode("5001");
		} catch (PKCS11Exception e) {
			e.printStackTrace();
			reskb.setRescode("2000");
		}

		return reskb;
    }

    /**
     * Deletion runs only when a key is found. The found key is removed on the work session, then a
     * template with the label and decrypt flag is searched on the login session and each match is
     * destroyed as well. Any exception in this stage returns 2001.
     */
    public final ResKeyBlob insertKeyBlob (byte[] keyBlob, String keyBlobID, String algorithm) {

    	ResKeyBlob reskb = new ResKeyBlob();

    	try {
    		PKCS11Object savedKey = findSecretKeyBlob (keyBlobID, algorithm);
    		if (savedKey != null) {
    			workSession.destroyObject(savedKey);
    			
				if ("DESede".equals(algorithm)) {
					savedKey = new DESedeKey();
					((DESedeKey) savedKey).setLabel(keyBlobID);
					((DESedeKey) savedKey).setDecrypt(true);
				} else if ("SEED".equals(algorithm)) {
					savedKey = new SEEDKey();
					((SEEDKey) savedKey).setLabel(keyBlobID);
					((SEEDKey) savedKey).setDecrypt(true);
				}

				// findObjectsInit, findObjects and findObjectsFinal run in that order on the same
				// session; each findObjects call returns at most 10 objects.
				loginSession.findObjectsInit (savedKey);
				PKCS11Object[] pkcsObjects = loginSession.findObjects (10);
				
				loginSession.findObjectsFinal ();
				
				for (int i=0; i<pkcsObjects.length; i++) {
					PKCS11Object object = pkcsObjects [i];
					loginSession.destroyObject(object);
				}
			}
		} catch (Exception e) {
			reskb.setRescode("2001");
			return reskb;
		}

		// These locals hide the static desKey, so the static cache fields below are named through
		// the class.
		SecretKey     sKey = null;
		SecretKeyFactory keyFactory = null;
		DESedeKey desKey = null;
		SEEDKey seedkey = null;
		
		try {
			// The algorithm string is compared case-sensitively, so only "DESede" and "SEED" build
			// a key object here.
			if ("DESede".equals(algorithm)) {
				SecretKeySpec keySpec = new SecretKeySpec (keyBlob, "DESede");
				keyFactory = SecretKeyFactory.getInstance ("DESede");
				sKey = keyFactory.generateSecret (keySpec);

				desKey = new DESedeKey (sKey);
				desKey.setTokenObject (true);
				desKey.setLabel (keyBlobID);
				desKey.setEncrypt (true);
				desKey.setDecrypt (true);
				desKey.setPrivateObject (true);
				
			} else if ("SEED".equals(algorithm)) {
				SecretKeySpec keySpec = new SecretKeySpec (keyBlob, "SEED");
				try {
					keyFactory = SecretKeyFactory.getInstance ("SEED", "Lordara");
				} catch (NoSuchProviderException e) {
					e.printStackTrace();
				}
				sKey = keyFactory.generateSecret (keySpec);
				
				seedkey = new SEEDKey(sKey);
				seedkey.setTokenObject(true);
				seedkey.setLabel (keyBlobID);
				seedkey.setEncrypt(true);
				seedkey.setDecrypt(true);
				seedkey.setPrivateObject(true);
			}
			
            if ("DESede".equals(algorithm)) {
            	desKey.setKeyType (21L);
            	// Each created object replaces the matching static cache field.
            	KeyBlobHandler.desKey = (DESedeKey) workSession.createObject (desKey);
            } else if ("SEED".equals(algorithm)) {
            	seedkey.setKeyType (3728959909L);
            	KeyBlobHandler.seedKey = (SEEDKey) workSession.createObject (seedkey);
            }
            
            if (verbose) {
            	INISAFECore.CoreLogger (4, "\n  [insertKeyBlob]");
            	INISAFECore.CoreLogger (4, "  ##########################################");
            	INISAFECore.CoreLogger (4, "            HELLO! HSM!  :-)                ");
            	INISAFECore.CoreLogger (4, "            " + algorithm + " KEY LOAD BLOB SUCCESS!!    ");
            	INISAFECore.CoreLogger (4, "  ##########################################");
            	INISAFECore.CoreLogger (4, "\n");	
            }
            reskb.setRescode("0000");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			reskb.setRescode("2002");
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			reskb.setRescode("2003");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			reskb.setRescode("5001");
		} catch (PKCS11Exception e) {
			e.printStackTrace();
			reskb.setRescode("2000");
		}

		return reskb;
    }
    
    /**
     * Returns the cached desKey whenever one is set, without comparing labels. Otherwise it
     * searches the work session for a DESede key with this label and caches the first match. With
     * no match, indexing the empty array throws, the exception is printed, and null is returned
     * because desKey is still null.
     */
    public final DESedeKey findSecretKeyBlob (String keyBlobID) throws PKCS11Exception {

        if (desKey != null) {
            return desKey;
        }

        DESedeKey key = new DESedeKey ();
        key.setLabel(keyBlobID);
        
        try {
			workSession.findObjectsInit (key);
	        PKCS11Object[] pkcsObjects = workSession.findObjects (10);
	        workSession.findObjectsFinal ();
	        desKey = (DESedeKey)pkcsObjects[0];
		} catch (Exception e) {
			e.printStackTrace();
		}
        
        return desKey;
    }

    /**
     * "DESede" is matched exactly; every other value, including "SEED_CBC", uses the cached SEED
     * key or a SEED template. An empty search returns null.
     */
    public final PKCS11Object findSecretKeyBlob (String keyBlobID, String algorithm) throws PKCS11Exception {
    	
    	com.lordara.pkcs.pkcs11.objects.SecretKey key = null;
		
    	if ("DESede".equals(algorithm)) {
    		if (KeyBlobHandler.desKey != null) {
            	return KeyBlobHandler.desKey;
            }
    		key = new DESedeKey ();
    		((DESedeKey) key).setLabel(keyBlobID);
			
		} else {
			// every algorithm other than DESede is looked up as a SEED key
			if (KeyBlobHandler.seedKey != null) {
            	return KeyBlobHandler.seedKey;
            }
			key = new SEEDKey ();
			((SEEDKey) key).setLabel(keyBlobID);
		}

        PKCS11Object retObject = null;

        try {
        	workSession.findObjectsInit (key);
        	PKCS11Object[] pkcsObjects = workSession.findObjects (10);
        	if(pkcsObjects.length <= 0){
    			return null;
        	}
        	workSession.findObjectsFinal ();
        	retObject = pkcsObjects[0];
        	
        	// Only exactly "DESede" or "SEED" stores the found object in the cache. A key found
        	// under "SEED_CBC" or "SEED_CBC_PAD" is returned but not cached.
        	if ("DESede".equals(algorithm)) {
            	KeyBlobHandler.desKey = (DESedeKey)retObject;
            } else if ("SEED".equals(algorithm)) {
            	KeyBlobHandler.seedKey = (SEEDKey)retObject;	
            }
        	
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return retObject;
    }
    
    /**
     * Decrypts encryptedKey with DES3_ECB under the key found for keyBlobID, in a temporary
     * session. The result is then inserted as a DESede key labelled targetKeyBlobID. The decrypted
     * bytes come back in resdata together with the insert's code, even when that code is not 0000.
     * Codes: 1003 key lookup failed, 1000 decryption failed.
     */
    public final ResKeyBlob decryptAndInsertKeyBlob(byte[] encryptedKey, String keyBlobID, String targetKeyBlobID) {

    	ResKeyBlob reskb = new ResKeyBlob ();
    	Session desSession = null;
    	try {
    		DESedeKey   keyDESede = null;
    		try {
    			keyDESede = findSecretKeyBlob (keyBlobID);
    			if (keyDESede == null) {
    				reskb.setRescode("1003");
    				return reskb;		
				}
    			
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			reskb.setRescode("1003");
    			return reskb;			
    		}

    		byte[] decryptedKey = null;
    		try {
    			desSession = token.openSession(true, false);
    			desSession.decryptInit (Mechanism.DES3_ECB, keyDESede);

    			if (verbose) {
    				INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] before decrypted HEX key [" 
    								+ Hex.dumpHex(encryptedKey) + "], bytes length [" + encryptedKey.length + "]");
    			}
    			
    			// isParityAdjusted throws IllegalArgumentException for inputs shorter than eight
    			// bytes; the check runs only when verbose is on.
    			if (verbose) {
    				INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] before parity bit check ["
    								+ isParityAdjusted(encryptedKey) + "]");
    			}

    			decryptedKey = desSession.decrypt(encryptedKey);

    			if (verbose) {
    				INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] after decrypted key, bytes length ["
    								+ decryptedKey.length + "]");
    			}
    			
    			if (verbose) {
    				INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] after parity bit check [" 
    							+ isParityAdjusted(decryptedKey) + "]");
    			}

    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			reskb.setRescode("1000");
    			return reskb;
    		}
    		
    		// Appends the first half of the key's hex text. With two hex characters per byte, a
    		// 16-byte K1 followed by K2 becomes the 24-byte K1 K2 K1, and an 8-byte input grows to
    		// only 12 bytes.
    		if (decryptedKey.length <= 16) {
    			// extend a two-part key to three parts by appending its first half
    			String tempHSEED = Hex.dumpHex(decryptedKey);
    			String tempHSEED5 = tempHSEED.substring(0, (tempHSEED.length()/2));
    			tempHSEED += tempHSEED5;
    			decryptedKey = Hex.parseHexaString(tempHSEED);
    			if (verbose) {
    				INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] Modified KEY, bytes length ["
    							+ decryptedKey.length + "]");
				}
    			
    			if (verbose) {
    				INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] parity bit check [" 
    							+ isParityAdjusted(decryptedKey) + "]");
				}
    		}

    		if (verbose) {
    			INISAFECore.CoreLogger (4, "[decryptAndInsertKeyBlob] after decrypt, start insert!!!!");
    		}
    		
    		// Goes through the single-algorithm insertKeyBlob, so the target is always stored as
    		// DESede and becomes the cached desKey.
    		ResKeyBlob insertReskb = insertKeyBlob (decryptedKey, targetKeyBlobID);
    		reskb.setRescode (insertReskb.getRescode());
    		reskb.setResdata (decryptedKey);
    		
    	} finally {
        	// Runs on every path after the session was opened, including the early return for a
        	// decryption failure.
        	if (desSession != null) {
        		try {
        			desSession.close();
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        	}
    	}
    	
    	return reskb;
    }

    /**
     * Single-part DES3_CBC encryption with the fixed IV and the key from the DESede lookup. Codes:
     * 3001 key lookup threw, 3002 session could not open, 3000 encryption failed.
     */
    public final ResKeyBlob encryptData (byte[] originalData, String keyBlobID) {

    	Session desSession = null;
    	ResKeyBlob resultData = new ResKeyBlob ();
    	try {
    		DESedeKey keyObj = findSecretKeyBlob (keyBlobID);
    		try {
    			desSession = token.openSession(true, false);
    		} catch (Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("3002");
    			return resultData;
    		}
    		
    		try {
                Mechanism mechanism = Mechanism.DES3_CBC;
                mechanism.setParameter (IV);
                
                desSession.encryptInit (mechanism, keyObj);
                byte[] encData  = desSession.encrypt (originalData);

                resultData.setRescode("0000");
                resultData.setResdata(encData);
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("3000");
    		}
    		
    	} catch (PKCS11Exception e) {
    		e.printStackTrace();
    		resultData.setRescode("3001");
    	} finally {
    		if (desSession != null) {
    			try {
    				desSession.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}

    	return resultData;
    }

    /**
     * Chooses the mechanism from algorithm: "DESede" uses DES3_CBC with the fixed IV and 8-byte
     * chunks. SEED, SEED_CBC and SEED_CBC_PAD, matched ignoring case, use 16-byte chunks, with
     * IV_SPEC for the two CBC modes. Error codes match the DESede-only overload.
     */
    public final ResKeyBlob encryptData (byte[] originalData, String keyBlobID, String algorithm) {

    	ByteArrayOutputStream    byteArrayOutputStream = new ByteArrayOutputStream(    );
    	Session desSession = null;
    	ResKeyBlob resultData = new ResKeyBlob ();
    	try {
    		PKCS11Object keyObj = findSecretKeyBlob (keyBlobID, algorithm);
    		try {
    			desSession = token.openSession(true, false);
    		} catch (Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("3002");
    			return resultData;
    		}
    		
    		try {
    			int plusByteIndex = 16;
    			 if ("DESede".equals(algorithm)) {
    				Mechanism mechanism = Mechanism.DES3_CBC;
    				mechanism.setParameter (IV);
        			
    				desSession.encryptInit (mechanism, ((DESedeKey) keyObj));
    				plusByteIndex = 8;
        		} else if ("SEED".equalsIgnoreCase(algorithm)) {
        			desSession.encryptInit (Mechanism.SEED_ECB, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC;
        			mechanism.setParameter (IV_SPEC);
        			
        			desSession.encryptInit (mechanism, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC_PAD".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC_PAD;
        			mechanism.setParameter (IV_SPEC);
        			
        			desSession.encryptInit (mechanism, ((SEEDKey) keyObj));
        		}
    			
    			byte[] encData  = null;
    			// Inputs of 16 bytes or fewer use one encrypt call; longer inputs go through
    			// encryptUpdate in chunks.
    			if (originalData.length <= 16) {
    				encData = desSession.encrypt (originalData);
    			} else {
    				int indexNo = 0;
    				while (true) {
    					// Trace for DESede with 20 bytes: full chunks at index 0 and 8. At index
    					// 16 only 4 bytes remain, so the else branch passes those 4 and finishes.
    					// With 32 bytes and 16-byte chunks, index 32 is not below the length, so
    					// an empty update and encryptFinal end the loop.
    					if ((indexNo < originalData.length) && ((originalData.length - indexNo) >= plusByteIndex)) {
    						encData = desSession.encryptUpdate (originalData, indexNo, plusByteIndex);
    						if (encData != null && encData.length > 0) {
    							try {
    								byteArrayOutputStream.write (encData);
    							} catch (Exception e) {
    								return null;
    							}
    						}
    					} else {
    						desSession.encryptUpdate (originalData, indexNo, originalData.length - indexNo);
    						encData = desSession.encryptFinal ();
    						if (encData != null) {
    							try {
    								byteArrayOutputStream.write (encData);
    							} catch (Exception e) {
    								// a failed write of the final block is ignored
    							}
    						}
    						// The result is every update's output plus the final output, in order.
    						encData = byteArrayOutputStream.toByteArray();
    						break;
    					}
    					
    					indexNo = indexNo + plusByteIndex;
    				}
    			}
    			
    			resultData.setRescode("0000");
                resultData.setResdata(encData);
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("3000");
    		}
    		
    	} catch (PKCS11Exception e) {
    		e.printStackTrace();
    		resultData.setRescode("3001");
    	} finally {
    		if (desSession != null) {
    			try {
    				desSession.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}

    	return resultData;
    }
    
    /**
     * Same as the three-argument encryptData, except SEED_CBC and SEED_CBC_PAD use the caller's
     * ivParameter instead of IV_SPEC; DESede still uses the fixed IV.
     */
    public final ResKeyBlob encryptData (byte[] originalData, byte[] ivParameter, String keyBlobID, String algorithm) {

    	ByteArrayOutputStream    byteArrayOutputStream = new ByteArrayOutputStream(    );
    	Session desSession = null;
    	ResKeyBlob resultData = new ResKeyBlob ();
    	try {
    		PKCS11Object keyObj = findSecretKeyBlob (keyBlobID, algorithm);
    		try {
    			desSession = token.openSession(true, false);
    		} catch (Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("3002");
    			return resultData;
    		}
    		
    		try {
    			int plusByteIndex = 16;
    			 if ("DESede".equals(algorithm)) {
    				Mechanism mechanism = Mechanism.DES3_CBC;
    				mechanism.setParameter (IV);
        			
    				desSession.encryptInit (mechanism, ((DESedeKey) keyObj));
    				plusByteIndex = 8;
        		} else if ("SEED".equalsIgnoreCase(algorithm)) {
        			desSession.encryptInit (Mechanism.SEED_ECB, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC;
        			mechanism.setParameter (ivParameter);
        			
        			desSession.encryptInit (mechanism, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC_PAD".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC_PAD;
        			mechanism.setParameter (ivParameter);
        			
        			desSession.encryptInit (mechanism, ((SEEDKey) keyObj));
        		}
    			 
    			 
    			byte[] encData  = null;
    			
				// The chunking rules and the trace in the three-argument overload apply here
				// unchanged.
				if (originalData.length <= 16) {
					encData = desSession.encrypt (originalData);
				} else {
					int indexNo = 0;
					while (true) {
						if ((indexNo < originalData.length) && ((originalData.length - indexNo) >= plusByteIndex)) {
							encData = desSession.encryptUpdate (originalData, indexNo, plusByteIndex);
							if (encData != null && encData.length > 0) {
								try {
									byteArrayOutputStream.write (encData);
								} catch (Exception e) {
									return null;
								}
							}
						} else {
							desSession.encryptUpdate (originalData, indexNo, originalData.length - indexNo);
							encData = desSession.encryptFinal ();
							if (encData != null) {
								try {
									byteArrayOutputStream.write (encData);
								} catch (Exception e) {
									// a failed write of the final block is ignored
								}
							}
							encData = byteArrayOutputStream.toByteArray();
							break;
						}
						
						indexNo = indexNo + plusByteIndex;
					}
				}
    			
    			resultData.setRescode("0000");
                resultData.setResdata(encData);
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("3000");
    		}
    		
    	} catch (PKCS11Exception e) {
    		e.printStackTrace();
    		resultData.setRescode("3001");
    	} finally {
    		if (desSession != null) {
    			try {
    				desSession.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}

    	return resultData;
    }

    /**
     * Single-part DES3_CBC decryption with the fixed IV. Only the output of decrypt is returned;
     * decryptFinal's return value is discarded. Codes: 4001 key lookup threw, 4002 session could
     * not open, 4000 decryption failed.
     */
    public final ResKeyBlob decryptData (byte[] encryptedKey, String keyBlobID) {
    	Session desSession = null;
    	ResKeyBlob resultData = new ResKeyBlob ();
    	try {
    		DESedeKey keyObj = findSecretKeyBlob (keyBlobID);
    		try {
    			desSession = token.openSession(true, false);
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("4002");
    			return resultData;
    		}
    		
    		try {
    			Mechanism mechanism = Mechanism.DES3_CBC;
				mechanism.setParameter (IV);
				desSession.decryptInit (mechanism, keyObj);
    			byte[] encData  = desSession.decrypt (encryptedKey);
    			desSession.decryptFinal ();
    			resultData.setResdata (encData);    			
    			resultData.setRescode("0000");   			
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("4000");
    		}
    		
    	} catch (PKCS11Exception e) {
    		e.printStackTrace();
    		resultData.setRescode("4001");
    	} finally {
    		if (desSession != null) {
    			try {
    				desSession.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}

    	return resultData;
    }
    
    /**
     * Decrypts in one call whatever the length. Here "DESede" and "SEED" are matched
     * case-sensitively, while SEED_CBC and SEED_CBC_PAD ignore case and use IV_SPEC.
     */
    public final ResKeyBlob decryptData (byte[] encryptedKey, String keyBlobID, String algorithm) {
    	ByteArrayOutputStream   byteArrayOutputStream = new ByteArrayOutputStream(    );
    	Session desSession = null;
    	ResKeyBlob resultData = new ResKeyBlob ();
    	try {
    		PKCS11Object keyObj = findSecretKeyBlob (keyBlobID, algorithm);
    		try {
    			desSession = token.openSession(true, false);
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("4002");
    			return resultData;
    		}
    		
    		try {
    			if ("DESede".equals(algorithm)) {
        			Mechanism mechanism = Mechanism.DES3_CBC;
    				mechanism.setParameter (IV);
    				desSession.decryptInit (mechanism, ((DESedeKey) keyObj));
        		} else if ("SEED".equals(algorithm)) {
        			desSession.decryptInit (Mechanism.SEED_ECB, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC;
        			mechanism.setParameter (IV_SPEC);
        			
        			desSession.decryptInit (mechanism, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC_PAD".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC_PAD;
        			mechanism.setParameter (IV_SPEC);
        			
        			desSession.decryptInit (mechanism, ((SEEDKey) keyObj));
        		}
    			byte[] encData  = desSession.decrypt (encryptedKey);
    			resultData.setResdata(encData);
    			resultData.setRescode("0000");   			
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("4000");
    		}
    		
    	} catch (PKCS11Exception e) {
    		e.printStackTrace();
    		resultData.setRescode("4001");
    	} finally {
    		if (desSession != null) {
    			try {
    				desSession.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}

    	return resultData;
    }
    
    /**
     * Same as the three-argument decryptData, but the CBC SEED modes use the caller's ivParameter;
     * DESede keeps the fixed IV.
     */
    public final ResKeyBlob decryptData (byte[] encryptedKey, byte[] ivParameter, String keyBlobID, String algorithm) {
    	ByteArrayOutputStream   byteArrayOutputStream = new ByteArrayOutputStream(    );
    	Session desSession = null;
    	ResKeyBlob resultData = new ResKeyBlob ();
    	try {
    		PKCS11Object keyObj = findSecretKeyBlob (keyBlobID, algorithm);
    		try {
    			desSession = token.openSession(true, false);
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("4002");
    			return resultData;
    		}
    		
    		try {
    			if ("DESede".equals(algorithm)) {
        			Mechanism mechanism = Mechanism.DES3_CBC;
    				mechanism.setParameter (IV);
    				desSession.decryptInit (mechanism, ((DESedeKey) keyObj));
        		} else if ("SEED".equals(algorithm)) {
        			desSession.decryptInit (Mechanism.SEED_ECB, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC;
        			mechanism.setParameter (ivParameter);
        			
        			desSession.decryptInit (mechanism, ((SEEDKey) keyObj));
        		} else if ("SEED_CBC_PAD".equalsIgnoreCase(algorithm)) {
        			Mechanism mechanism = Mechanism.SEED_CBC_PAD;
        			mechanism.setParameter (ivParameter);
        			
        			desSession.decryptInit (mechanism, ((SEEDKey) keyObj));
        		}
    			byte[] encData  = desSession.decrypt (encryptedKey);
    			resultData.setResdata(encData);
    			resultData.setRescode("0000");   			
    		} catch (PKCS11Exception e) {
    			e.printStackTrace();
    			resultData.setRescode("4000");
    		}
    		
    	} catch (PKCS11Exception e) {
    		e.printStackTrace();
    		resultData.setRescode("4001");
    	} finally {
    		if (desSession != null) {
    			try {
    				desSession.close();
    			} catch (Exception e) {
    				e.printStackTrace();
    			}
    		}
    	}

    	return resultData;
    }
    
    /**
     * Encrypts and then decrypts data with kek through the software "DESede" cipher, using the
     * provider's default mode and padding, and compares the result with the input. Results are
     * printed only when verbose is set, and any exception is printed rather than thrown.
     */
    public final void cipherTest(byte[] kek, byte[] data) {

        try {

            if (verbose) {
            	System.out.println("  [cipherTest] parity bit check ["
    						+ isParityAdjusted (kek) + "]");
            }

            if (verbose) {
            	System.out.println("  [cipherTest] data [" + new String (data) + "]");
            }

            Cipher cipher = Cipher.getInstance ("DESede");
            
            SecretKeySpec keySpec = new SecretKeySpec (kek, "DESede");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("DESede");
            SecretKey     sKey = keyFactory.generateSecret (keySpec);

            cipher.init (Cipher.ENCRYPT_MODE, sKey);
            byte[] enc_output = cipher.doFinal (data);

            if (verbose) {
            	System.out.println("  [cipherTest] test enc output : "
    						+ Hex.dumpHex(enc_output));
            }

            cipher.init (Cipher.DECRYPT_MODE, sKey);
            byte[] dec_output = cipher.doFinal (enc_output);

            if (ArrayComparator.equals (data, dec_output)) {
                if (verbose) {
                	System.out.println("  [cipherTest] cipherTest is ...  - OK - ");
                }
            }
            else {
                if (verbose) {
                	System.out.println (
                		"  [cipherTest] cipherTest is ...   >>> Wrong decryption!! <<<       "
                    );
                }

                if (verbose) {
                	System.out.println("  [cipherTest] test dec outuput : "
                				+ Hex.dumpHex (dec_output)
                    );
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * The key ID comes before the key bytes here, unlike insertKeyBlob. An existing SEED key is
     * deleted first, and any failure there returns 2001. Exceptions outside the listed types make
     * the method return null instead of a ResKeyBlob.
     */
    public final ResKeyBlob insertSEEDKeyBlob (String keyBlobID, byte[] keyBlob) {

    	ResKeyBlob reskb = new ResKeyBlob ();
    	SEEDKey seedKey = new SEEDKey();
    	
    	try {
    		SEEDKey savedKey = (SEEDKey)findSecretKeyBlob (keyBlobID, "SEED");
    		workSession.destroyObject(savedKey);
		} catch (Exception e) {
			reskb.setRescode("2001");
			return reskb;
		}

        try {
            SecretKeySpec keySpec = new SecretKeySpec (keyBlob, "SEED");
            SecretKeyFactory keyFactory = SecretKeyFactory.getInstance ("SEED");
            SecretKey     sKey = keyFactory.generateSecret (keySpec);

            seedKey = new SEEDKey (sKey);
            seedKey.setTokenObject (true);
            seedKey.setLabel (keyBlobID);
            seedKey.setEncrypt (true);
            seedKey.setDecrypt (true);
            seedKey.setPrivateObject (true);
            seedKey.setKeyType (3728959909L);
            KeyBlobHandler.seedKey = (SEEDKey) workSession.createObject (seedKey);
            
            reskb.setRescode("0000");
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			reskb.setRescode("2002");
		} catch (InvalidKeySpecException e) {
			e.printStackTrace();
			reskb.setRescode("2003");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			reskb.setRescode("5001");
		} catch (PKCS11Exception e) {
			e.printStackTrace();
			reskb.setRescode("2000");
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		}
        
		return reskb;
    }
    
    /**
     * Software SEED in ECB mode with no padding, so src must be a whole number of 16-byte blocks.
     * Any failure is printed and null is returned, even though the method declares Exception.
     */
    public final byte[] cipher_enc (byte[] kek, byte[] src) throws Exception {

        byte[] output = null;

        try {
            Cipher cipher = Cipher.getInstance("SEED/ECB/NoPadding", "Lordara");

            SecretKeyFactory keyFactory =
                SecretKeyFactory.getInstance("SEED");

            SecretKeySpec keySpec =
                new SecretKeySpec(kek, "SEED");

            SecretKey sKey = keyFactory.generateSecret(keySpec);

            cipher.init(Cipher.ENCRYPT_MODE, sKey);

            output = cipher.doFinal(src);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }
    
    /**
     * The inverse of cipher_enc with the same key handling; src must also be a whole number of
     * 16-byte blocks, and failures return null.
     */
    public final byte[] cipher_dec (byte[] kek, byte[] src) throws Exception {

        byte[] output = null;

        try {
            Cipher cipher = Cipher.getInstance("SEED/ECB/NoPadding", "Lordara");

            SecretKeyFactory keyFactory =
                SecretKeyFactory.getInstance("SEED");

            SecretKeySpec keySpec =
                new SecretKeySpec (kek, "SEED");

            SecretKey sKey = keyFactory.generateSecret(keySpec);

            cipher.init (Cipher.DECRYPT_MODE, sKey);

            output = cipher.doFinal(src);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        return output;
    }
}
