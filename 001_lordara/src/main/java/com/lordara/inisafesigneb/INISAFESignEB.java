/*
 * Wraps a PKCS#7 manager so callers can create and check signed data in a variant that lacks the
 * outer ContentInfo, and convert between that variant and the standard form. init reads a
 * properties file that sets the core change mode, optional core logging and the hash and signature
 * algorithm names. Every sign overload ends in the certificate/key-bytes form, which passes those
 * algorithm names to eb_sign. verify Base64-decodes its input, adds the ContentType with
 * addContentType, then hands the result to eb_verify. Most signing and verifying paths log
 * failures and return null or false instead of throwing.
 */
package com.lordara.inisafesigneb;

import com.lordara.core.INISAFECore;
import com.lordara.core.exception.INICoreException;
import com.lordara.core.util.FileHandler;
import com.lordara.core.util.LogUtil;
import com.lordara.core.wrapper.pkcs.pkcs7.PKCS7Manager;
import com.lordara.core.x509.x509CertificateInfo;
import com.lordara.inibase.logger.Logger;
import com.lordara.inibase.logger.PropertyConfigurator;
import com.lordara.pki.util.Base64Util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.cert.X509Certificate;
import java.util.Properties;

public class INISAFESignEB
{
    /**
     * One manager instance is static, so every instance of this class, on every thread, signs and
     * verifies through the same object.
     */
    public static PKCS7Manager pkcs7Manager = new PKCS7Manager();
    /**
     * Static, so a call to init on any instance changes the hash algorithm used by every later
     * sign call on all instances; SHA1 applies until init runs or when the key is missing.
     */
    public static String signatureHashAlg = "SHA1";
    public static String signatureAlg = "RSA15";
    public static Logger logger = Logger.getLogger(INISAFESignEB.class);
    /**
     * Stays null after the no-argument constructor; only loadProperties fills it, and init reads
     * it right after loading.
     */
    public Properties properties = null;
    public String cryptoChangeMode = null;
    public FileHandler fileHandler = new FileHandler();
    /**
     * Property key whose value must be "true", case-insensitive, to route core-module logging into
     * this class's logger.
     */
    public String coreLogKey = "isCoreLog";
    
    //version check
    static
    {
        // Parsed from the first three characters of each version string, so "4.1.22" becomes 4.1f,
        // and a minimum of 4.1f passes because 4.1f < 4.1f is false.
        float fCryptoVersion = 0f;
        float fPKIVersion = 0f;
        float fCoreVersion = 0f;
        
        try
        {
            // A version string shorter than three characters makes substring throw, and a
            // non-numeric prefix makes parseFloat throw; the catch below reports both cases as a
            // module installation problem.
            fCryptoVersion = Float.parseFloat(INISAFECore.getCryptoVersion()
                    .substring(0, 3));
            fPKIVersion = Float
                    .parseFloat(INISAFECore.getPKIVersion().substring(0, 3));
            fCoreVersion = Float
                    .parseFloat(INISAFECore.getVersion().substring(0, 3));
            
            // A version below its minimum is only logged, so class loading continues and the class
            // stays usable.
            if (fCryptoVersion < 4.1f || fPKIVersion < 1.1f || fCoreVersion < 2.2f)
            {
                logger.error("");
                logger.error("[확인 사항]");
                logger.error("INISAFE Crypto v4.1.22 이상을 적용하셔야 합니다.");
                logger.error("INISAFE PKI v1.1.33 이상을 적용하셔야 합니다.");
                logger.error("INISAFE Core v2.2.36 이상을 적용하셔야 합니다.");
                logger.error("JDK/JRE버전은 1.5이상을 사용하셔야 합니다.");
                logger.error("현재 INISAFE Crypto 버전: " + fCryptoVersion);
                logger.error("현재 INISAFE PKI 버전: " + fPKIVersion);
                logger.error("현재 INISAFE Core 버전: " + fCoreVersion);
                logger.error("");
            }
        }
        catch (Exception e)
        {
            // Any exception from reading the versions reaches here, including one from getting the
            // version strings.
            logger.error("[확인 사항]");
            logger.error("INISAFE Crypto, INISAFE PKI, INISAFE Core "
                    + "모듈이 설치되었는지 확인하십시오.");
        }
    }
    
    /****************************************************************************
     메소드명    : INISAFESignEB
     Input       : 
     Output      : 
     설명   : Normal Constructor
     ******************************************************************************/
    public INISAFESignEB()
    {
        // Forces change mode on without reading any configuration; properties stays null and the
        // algorithm fields keep whatever values they already hold.
        INISAFECore.setChangeMode(true);
    }
    
    /*****************************************************************************
     메소드명    : INISAFESignEB
     Input       : String - path
     Output      : 
     설명   : initialize instance
     ******************************************************************************/
    public INISAFESignEB(String path)
    {
        // Unlike the no-argument constructor this does not set change mode to true, so it only
        // changes when the file turns it off.
        init(path);
    }
    
    /*****************************************************************************
     메소드명    : init
     Input       : path
     Output      : 
     설명   : initialize instance
     ******************************************************************************/
    public void init(String path)
    {
        // Must come first because every later step reads properties; a load failure leaves an
        // empty Properties, so every lookup below falls back to its default.
        loadProperties(path);
        // The same file is also handed to the logging configurator, so one file holds both the
        // logging settings and the signing options.
        PropertyConfigurator.configure(path);
        // Defaults to "true" when the key is absent or the file could not be read.
        cryptoChangeMode = properties.getProperty("CryptoChangeMode", "true");
        
        // Only the exact word "false", in any case, turns change mode off; any other value leaves
        // the current mode as it is.
        if (cryptoChangeMode.equalsIgnoreCase("false"))
        {
            INISAFECore.setChangeMode(false);
        }
        
        logger.debug("Crypto 암호검증 사용 여부 옵션(false: 검증모드, true: 비검증모드)" +
                " : CryptoChangeMode [ "
                + cryptoChangeMode + " ]");
        
        // A missing key defaults to "false", so core logging stays off unless the value is set.
        if (properties.getProperty(coreLogKey, "false").equalsIgnoreCase("true"))
        {
            logger.debug("세부 로그를 남기기 위해 INISAFECore모듈 " +
                    "내의 로그[CoreLog]를 추가합니다.");
            INISAFECore.setCoreLogger(logger);
        }
        
        // Writes the static field, so this setting applies to all instances, not just this one.
        signatureHashAlg = properties.getProperty("inisafesign.signatureHashAlg",
                "SHA1");
        logger.debug("서명 해쉬 알고리즘 : " + signatureHashAlg);
        
        // Same static write for the signature algorithm, defaulting to RSA15.
        signatureAlg = properties.getProperty("inisafesign.signatureAlg",
                "RSA15");
        
    }
    
    /*****************************************************************************
     메소드명    : loadProperties
     Input       : String - path
     Output      : 
     설명   : load configuration file
     ******************************************************************************/
    public void loadProperties(String path)
    {
        // Replaced on each call, so loading again drops keys from an earlier file instead of
        // merging them.
        properties = new Properties();
        FileInputStream inputStream = null;
        try
        {
            inputStream = new FileInputStream(path);
            // A missing or unreadable file is logged and not rethrown, so callers cannot tell from
            // this method whether loading worked.
            properties.load(inputStream);
        }
        catch (Exception e)
        {
            logger.error("설정파일 로드중에 오류가 발생했습니다. Properties Path=["
                    + path +
                    "]", e);
            LogUtil.writeStackTrace(logger, e);
        }
        finally
        {
            if (inputStream != null)
            {
                try
                {
                    inputStream.close();
                }
                catch (Exception e)
                {
                    LogUtil.writeStackTrace(logger, e);
                }
            }
        }
    }
    
    ///////////////////////////////////////////////////////////////////////////
    // PKCS7 데이터 생성
    ///////////////////////////////////////////////////////////////////////////
    
    
    /*****************************************************************************
     메소드명    : addContentType
     Input       : string  -  plain
     Output      : String  -  서명데이터
     설명        : 금결원 타입의 서명데이터를 검증하기 위해서 필요한 ContentInfo값 추가.
     ******************************************************************************/
    public String addContentType(String plain) throws Exception
    {
        // Expects Base64 text, converts it to raw DER, adds the ContentType, and re-encodes, so
        // input and output are both Base64 strings.
        byte[] bPlain = Base64Util.decode(plain.getBytes());
        byte[] result = Base64Util.encode(addContentType(bPlain));
        return new String(result);
        
    }
    
    
    /*****************************************************************************
     메소드명    : addContentType
     Input       : byte[]
     Output      :
     설명   : SignedData를 표준규격 포맷으로 전환
     (금결원 서명데이터를 검증하기 위해서 필요한 ContentInfo값 추가)
     ******************************************************************************/
    public byte[] addContentType(byte[] plain) throws Exception
    {
        try
        {
            // Any failure from the manager is logged and replaced by an IllegalArgumentException
            // with a fixed message that does not carry the original exception as its cause.
            return pkcs7Manager.addContentType(plain);
        }
        catch (Exception e)
        {
            logger.error("금결원 타입의 PKCS7SignedData에 " +
                    " ContentType를 추가하는 중 오류가 발생했습니다.", e);
            
            LogUtil.writeStackTrace(logger, e);
            
            // Callers such as verify catch this as a plain Exception.
            throw new IllegalArgumentException("Argument is not PKCS7 SignedData : maybe ContentType is exist");
        }
    }
    
    /*****************************************************************************
     메소드명    : removeContentType
     Input       : string  -  signedData  (서명데이터)
     Output      : String  -  서명데이터
     설명        : 서명데이터에서 ContentInfo 벨류를 삭제
     ******************************************************************************/
    public String removeContentType(String signedData) throws Exception
    {
        // Passes false as the flag for the Base64 encoder.
        return removeContentType(signedData, false);
    }
    
    /*****************************************************************************
     메소드명    : removeContentType
     Input       : string  -  signedData  (서명데이터)
     Output      : String  -  서명데이터
     설명        : 서명데이터에서 ContentInfo 벨류를 삭제
     ******************************************************************************/
    public String removeContentType(String signedData, boolean isEncode)
    throws Exception
    {
        byte[] bSigned = Base64Util.decode(signedData.getBytes());
        byte[] result = removeContentType(bSigned);
        
        // The flag is forwarded unchanged to the two-argument Base64 encoder.
        return new String(Base64Util.encode(result, isEncode));
    }
    
    /*****************************************************************************
     메소드명    : removeContentType
     Input       : byte[]
     Output      :
     설명   : SignedData에서 ContentInfo값 삭제
     ******************************************************************************/
    public byte[] removeContentType(byte[] signedData) throws Exception
    {
        try
        {
            // Unlike addContentType, failures here are logged and the same exception is rethrown
            // unchanged.
            return pkcs7Manager.removeContentType(signedData);
        }
        catch (Exception e)
        {
            logger.error("PKCS7SignedData에서 ContentInfo를 제거 하는 중 오류가 발생했습니다.", e);
            LogUtil.writeStackTrace(logger, e);
            
            throw e;
        }
    }
    
    /*****************************************************************************
     메소드명    : sign
     Input       : String - cert 인증서 파일명
     String - pkcs8file 개인키 파일명
     String - keyPassword 개인키 패스워드
     String - plainText 원문
     Output      :
     설명   : 금결원 타입의 서명데이터 생성
     ******************************************************************************/
    public byte[] sign(String cert, String pkcs8file, String keyPassword,
            String plainText)
    {
        logger.info(" sign plainText : " + plainText);
        try
        {
            // Loads the certificate from a file path and reads the private key as raw bytes, then
            // goes through the byte-array sign overload.
            X509Certificate x509Cert = x509CertificateInfo.
                    loadCertificateFromFile(cert);
            
            byte[] priKey = readFile(pkcs8file);
            
            // plainText.getBytes() uses the platform default charset, so the signed bytes for
            // non-ASCII text depend on the JVM the code runs on.
            return sign(
                    x509Cert,
                    priKey,
                    keyPassword,
                    plainText.getBytes());
        }
        catch (IOException e)
        {
            logger.error("개인키 읽는 중 오류가 발생했습니다. Key Path=["
                    + pkcs8file + "]", e);
            
            LogUtil.writeStackTrace(logger, e);
        }
        catch (Exception e)
        {
            logger.error("금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다. Cert=["
                    + cert
                    + "],key=["
                    + pkcs8file
                    + "],pwd=["
                    + "****" + "]", e);
            LogUtil.writeStackTrace(logger, e);
        }
        
        // Reached after either catch; the byte-array overload also returns null on failure, so
        // null is the only failure signal a caller gets.
        return null;
    }
    
    /*****************************************************************************
     메소드명    : sign
     Input       : String - cert 인증서 파일명
     String - pkcs8file 개인키 파일명
     String - keyPassword 개인키 패스워드
     String - plainText 원문
     String - sigAlg 오류 로그에만 기록됨
     Output      :
     설명   : 금결원 타입의 서명데이터 생성
     ******************************************************************************/
    public byte[] sign(String cert, String pkcs8file, String keyPassword,
            String plainText, String sigAlg)
    {
        logger.info(" sign plainText : " + plainText);
        
        try
        {
            X509Certificate x509Cert = x509CertificateInfo.
                    loadCertificateFromFile(cert);
            
            byte[] priKey = readFile(pkcs8file);
            
            // sigAlg has no effect on signing; the algorithms still come from the static fields
            // that init sets.
            return sign(
                    x509Cert,
                    priKey,
                    keyPassword,
                    plainText.getBytes());
        }
        catch (IOException e)
        {
            logger.error("개인키 읽는 중 오류가 발생했습니다. Key Path=["
                    + pkcs8file + "]", e);
            
            LogUtil.writeStackTrace(logger, e);
        }
        catch (Exception e)
        {
            logger.error("금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다. Cert=["
                    + cert
                    + "],key=["
                    + pkcs8file
                    + "],pwd=["
                    + "****"
                    + "]"
                    + ", alg=[" + sigAlg + "]", e);
            
            LogUtil.writeStackTrace(logger, e);
        }
        
        // As in the overload above, every failure ends here with null.
        return null;
    }
    
    /*****************************************************************************
     메소드명    : sign
     Input       : X509Certificate cert, byte[] pri, String keyPass, byte[] plain
     Output      : 
     설명   : 금결원 타입의 서명데이터 생성
     ******************************************************************************/
    public byte[] sign(X509Certificate cert, byte[] pri, String keyPass, byte[] plain)
    {
        // Stays null unless eb_sign returns normally, so both catch paths return null.
        byte[] result = null;
        OutputStream keyStoreOutputStream = null;
        logger.info("Cert=[" + cert.getIssuerDN().toString() +
                "],key=["
                + "****" + "],pwd=[" + "****" +
                "],plain=[" + plain + "]");
        
        try
        {
            // Hash and signature algorithm come from the static fields, so the last init call on
            // any instance decides them.
            result = pkcs7Manager.eb_sign(
                    cert,
                    pri,
                    keyPass,
                    plain,
                    signatureHashAlg,
                    signatureAlg);
        }
        catch (INICoreException e)
        {
            logger.error("금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다.", e);
            
            LogUtil.writeStackTrace(logger, e);
        }
        catch (Exception e)
        {
            logger.error("금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다. ", e);
            LogUtil.writeStackTrace(logger, e);
        }
        finally
        {
            if (keyStoreOutputStream != null)
            {
                try
                {
                    keyStoreOutputStream.close();
                }
                catch (Exception e)
                {
                    LogUtil.writeStackTrace(logger, e);
                }
            }
        }
        
        // null means signing failed; the reason is only in the log.
        return result;
    }
    
    /*****************************************************************************
     메소드명    : sign
     Input       : X509Certificate cert, byte[] pri, String keyPass, byte[] plain
     Output      : 
     설명   : 금결원 타입의 서명데이터 생성 (isEncode가 true이면 Base64 인코딩)
     ******************************************************************************/
    public byte[] sign(X509Certificate cert, byte[] pri,
            String keyPass, byte[] plain,
            boolean isEncode)
    {
        byte[] result = null;
        OutputStream keyStoreOutputStream = null;
        logger.info("Cert=[" + cert.getIssuerDN().toString() +
                "],key=["
                + "****" + "],pwd=[" + "****" +
                "],plain=[" + plain + "]");
        
        try
        {
            result = pkcs7Manager.eb_sign(
                    cert,
                    pri,
                    keyPass,
                    plain,
                    signatureHashAlg,
                    signatureAlg);
            
            // Encoding runs only after a successful eb_sign; on failure result stays null and is
            // returned unencoded.
            if (isEncode)
            {
                result = Base64Util.encode(result);
            }
        }
        catch (INICoreException e)
        {
            logger.error("금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다. ", e);
            
            LogUtil.writeStackTrace(logger, e);
        }
        catch (Exception e)
        {
            logger.error("금결원 타입의 PKCS7SignedData 생성 중 오류가 발생했습니다. ", e);
            
            LogUtil.writeStackTrace(logger, e);
        }
        finally
        {
            if (keyStoreOutputStream != null)
            {
                try
                {
                    keyStoreOutputStream.close();
                }
                catch (Exception e)
                {
                    LogUtil.writeStackTrace(logger, e);
                }
            }
        }
        
        // Returns Base64 bytes when isEncode is true and raw DER otherwise, or null after any
        // failure.
        return result;
    }
    
    ///////////////////////////////////////////////////////////////////////////
    /*****************************************************************************
     메소드명    : verify
     Input       : Base64String  - signedData
     Output      : boolean - true : 성공, false : 실패
     설명   : 금결원 타입 서명데이터 검증
     ******************************************************************************/
    public boolean verify(byte[] signedData)
    {
        byte[] signedData_with_contenttype = null;
        
        try
        {
            // Expects Base64 input: decodes it, then adds the ContentType so the standard verifier
            // can parse it; an exception at either step is only logged.
            signedData_with_contenttype = this.addContentType(Base64Util
                    .decode(signedData));
        }
        catch (IOException e)
        {
            logger.error("서명데이터를 Base64 decode중 오류가 발생했습니다.", e);
            LogUtil.writeStackTrace(logger, e);
        }
        catch (Exception e)
        {
            logger.error("금결원 포맷의 서명데이터 검증위해서 ContentType을 추가하는 중 오류가 발생했습니다.", e);
            LogUtil.writeStackTrace(logger, e);
        }
        
        // If the step above failed, signedData_with_contenttype is still null and is passed on as
        // null.
        return eb_verify(signedData_with_contenttype);
    }
    
    /*****************************************************************************
     메소드명    : eb_verify
     Input       : byte[] signedData
     Output      : 
     설명   : Normal PKCS7SignedData를 검증
     ******************************************************************************/
    public boolean eb_verify(byte[] signedData)
    {
        // Stays false unless the manager's verify returns normally.
        boolean result = false;
        try
        {
            // Only INICoreException is caught, so an unchecked exception from the manager reaches
            // the caller instead of producing false.
            result = pkcs7Manager.verify(signedData);
        }
        catch (INICoreException e)
        {
            logger.error("서명 데이터 검증 중 오류가 발생했습니다.", e);
            LogUtil.writeStackTrace(logger, e);
        }
        // false covers both a signature that fails to verify and an error during verification.
        return result;
    }
    
    /*****************************************************************************
     메소드명    : readFile
     Input       : String - path
     Output      : byte[] - 파일 내용
     설명   : file read
     ******************************************************************************/
    public byte[] readFile(String path) throws IOException
    {
        // Reads the whole file through the instance's file handler; an IOException goes to the
        // caller, which in the path-based sign overloads is logged and turned into a null result.
        return fileHandler.readAll(path);
    }
}
