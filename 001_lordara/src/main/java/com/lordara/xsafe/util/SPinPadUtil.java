/*
 * Derives a second private key file for a certificate held by the CertificateManager. The
 * certificate's key file is copied beside it under the fixed name signSPinPri.key, and
 * CertUtil.changePassword then protects the copy with a new password. Both incoming passwords pass
 * through KeyPadCipher.getDecryptedString, the old one with mode 1 and the new one with mode 2,
 * and the plain results are zeroed after use. Certificates are looked up by index on each call.
 */
package com.lordara.xsafe.util;

import com.lordara.xsafe.cert.CertInfo;
import com.lordara.xsafe.cert.CertificateManager;
import com.lordara.xsafe.cert.INIXSAFEException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class SPinPadUtil
{
  public final CertificateManager certManager;
  /**
   * Static, so one value is shared by every instance and caller in the process.
   */
  public static String key = "";
  
  public SPinPadUtil(CertificateManager certManager)
  {
    this.certManager = certManager;
  }
  
  public static String getKey()
  {
    return key;
  }
  
  public static void setKey(String key)
  {
    SPinPadUtil.key = key;
  }
  
  /**
   * Throws INIXSAFEException with code 6303 when the index has no certificate. The copy is made
   * before the passwords are checked, so a call with either password null still leaves the copied
   * file in place and returns false; otherwise the result of changePassword is returned.
   */
  public boolean createPrivateKeyForSPinPad(int index, char[] oldPassword, char[] newPassword)
    throws Exception
  {
    CertInfo certInfo = this.certManager.getCertInfo(index);
    if (certInfo != null)
    {
      String pripath = getPrivateKeyPath(index);
      copyFile(certInfo.priPath, pripath);
      if ((oldPassword != null) && (newPassword != null))
      {
        char[] decryptedOldPassword = KeyPadCipher.getDecryptedString(oldPassword, 1);
        
        char[] decryptedNewPassword = KeyPadCipher.getDecryptedString(newPassword, 2);
        
        boolean result = com.lordara.xsafe.cert.CertUtil.changePassword(pripath, decryptedOldPassword, decryptedNewPassword);
        
        Arrays.fill(decryptedOldPassword, '\000');
        Arrays.fill(decryptedNewPassword, '\000');
        
        return result;
      }
      return false;
    }
    throw new INIXSAFEException("인덱스(" + index + ")에 해당하는 인증서 정보가 없습니다.", "6303");
  }
  
  @Deprecated
  public boolean createPrivateKeyForSPinPad(int index, String oldPassword, String newPassword)
    throws Exception
  {
    return createPrivateKeyForSPinPad(index, oldPassword.toCharArray(), newPassword.toCharArray());
  }
  
  /**
   * Returns null when the index has no certificate. The last 11 characters of the key path are cut
   * off and replaced, so "/a/b/ABCDEFGHIJK" becomes "/a/b/signSPinPri.key"; a path shorter than 11
   * characters throws StringIndexOutOfBoundsException.
   */
  public String getPrivateKeyPath(int index)
  {
    String spPripath = null;
    CertInfo certInfo = this.certManager.getCertInfo(index);
    if (certInfo == null) {
      return null;
    }
    String priPath = certInfo.priPath;
    String certPath = priPath.substring(0, priPath.length() - 11);
    spPripath = certPath + "signSPinPri.key";
    return spPripath;
  }
  
  public final boolean copyFile(String sourceFileName, String destinationFileName)
    throws INIXSAFEException
  {
    FileInputStream fis = null;
    FileOutputStream fos = null;
    
    // The char literal has the value 1024, so each read moves at most 1024 bytes.
    byte[] rdBuf = new byte['Ѐ'];
    
    int rdRet = 0;
    try
    {
      fis = new FileInputStream(sourceFileName);
    }
    catch (FileNotFoundException e)
    {
      IniSafeLog.error(e.getMessage());
      throw new INIXSAFEException("해당 파일을 찾을 수 없습니다." + " -> " + sourceFileName, e, "2003");
    }
    try
    {
      // Opening the output creates or truncates the destination. If that fails, the open input is
      // closed before throwing code 2003, the same code used for a missing source.
      fos = new FileOutputStream(destinationFileName);
    }
    catch (FileNotFoundException e)
    {
      IniSafeLog.error(e.getMessage());
      try
      {
        fis.close();
      }
      catch (IOException e1)
      {
        IniSafeLog.error(e1.getMessage());
      }
      throw new INIXSAFEException("해당 파일을 생성할 수 없습니다." + " -> " + destinationFileName, e, "2003");
    }
    try
    {
      // read returns -1 only at end of file and may fill less than the buffer, so only rdRet bytes
      // are written each time; a read or write failure becomes code 2005.
      while ((rdRet = fis.read(rdBuf)) != -1) {
        fos.write(rdBuf, 0, rdRet);
      }
     
      return true;
    }
    catch (IOException ioe)
    {
      IniSafeLog.error(ioe.getMessage());
      throw new INIXSAFEException("(" + sourceFileName + ")" + " -> " + "(" + destinationFileName + ")" + " 파일을 복사 중 오류가 발생하였습니다.", "2005");
    }
    finally
    {
      // Runs on success and on failure, closing the input and then the output.
      try
      {
        fis.close();
        fos.close();
      }
      catch (IOException e)
      {
        IniSafeLog.error(e.getMessage());
      }
    }
   
  }
}
