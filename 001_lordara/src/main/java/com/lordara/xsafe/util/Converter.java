package com.lordara.xsafe.util;

import com.lordara.core.exception.INICoreException;
import com.lordara.pki.util.Base64Util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 포맷 변환 클래스이다.
 *
 */
public class Converter {
	
	/**
	 * char 배열을 byte 배열로 변환
	 * @param cArray Converting대상 char[]
	 * @return byte[]
	 */
	public static byte[] charArrayToByteArray(char[] cArray){
		//char[] -> byte[]
		CharBuffer cb = CharBuffer.wrap(cArray);
		// The encoder's backing array can be longer than the output. Copy position..limit, then
		// zero the whole array so no password bytes linger. Example: "abc" gives 3 bytes.
		ByteBuffer bb = Charset.forName("UTF-8").encode(cb);
		byte[] bytes = Arrays.copyOfRange(bb.array(), bb.position(), bb.limit());
		java.util.Arrays.fill( bb.array(), (byte)0 );
		return bytes;
	}
	
	/**
	 * byte 배열을 char 배열로 변환
	 * @param bArray Converting대상 byte[]
	 * @return char[]
	 */
	public static char[] byteArrayToCharArray(byte[] bArray){
		//byte[] -> char[]
		ByteBuffer bb = ByteBuffer.wrap(bArray);
		// Malformed UTF-8 is replaced, not rejected. The backing char array is zeroed after the
		// copy.
		CharBuffer cb = Charset.forName("UTF-8").decode(bb);
		char[] chars = Arrays.copyOfRange(cb.array(), cb.position(), cb.limit());
		java.util.Arrays.fill( cb.array(), '\0' );
		return chars;
	}

	/**
	 * @param certDer DER 인코딩된 인증서
	 * @return DER 인코딩된 인증서를 PEM_CERTIFICATE(Base64) 형태로 변환한다.
	 * @throws IOException
	 */
	public static byte[] derCertToPemCert(final byte[] certDer) throws IOException {

		String retCert = "";

		retCert += "-----BEGIN CERTIFICATE-----";
		retCert += "\n";

		// The line breaks come only from the added "\n" and whatever Base64Util.encode emits.
		// getBytes uses the platform default charset.
		retCert += new String(Base64Util.encode(certDer));

		retCert += "-----END CERTIFICATE-----";
		retCert += "\n";

		return retCert.getBytes();
	}
	
	/**
	 * @param certPem PEM_CERTIFICATE 형태의 인증서.
	 * @return Base64 디코딩된 인증서
	 * @throws IOException
	 */
	public static byte[] pemCertToDerCert(final byte[] certPem) throws IOException {

		String certString= new String(certPem);
		
		// Only the two marker lines are stripped. Any line breaks stay in the text passed to
		// Base64Util.decode.
		certString 	= certString.replaceAll("-----BEGIN CERTIFICATE-----", "");
		certString 	= certString.replace("-----END CERTIFICATE-----", "");
		
		return Base64Util.decode(certString.getBytes());
	}
	
	/**
	 * HTTP파라메터 형식 문자열을 key, value 쌍의 배열로 변환
	 * @param strData HTTP파라메터 형식 문자열
	 * @return String[][] HTTP파라메터를 "="로 나눈 문자열 배열의 배열
	 */
	public static String[][] toKeyValueList(String strData) {
		if (strData == null)
			return null;

		// A value runs lazily until the next "&key=" or the end, so it may itself contain '&'.
		// Example: "a=1&b=x&y" gives [a,1] and [b,x&y]. An empty string gives an empty array.
		Matcher m = Pattern.compile("([^&=]+)=(.*?)(?=&[^&=]+=|$)").matcher(
				strData);
		List<String[]> p = new ArrayList<String[]>();
		while (m.find()) {
			int startIdx = m.start();
			int endIdx = m.end();

			String data = strData.substring(startIdx, endIdx);
			int idx = data.indexOf("=");
			if (idx != -1) {
				String key = data.substring(0, idx);
				String value = data.substring(idx + 1);
				p.add(new String[] { key, value });
			}
		}
		return p.toArray(new String[p.size()][2]);
	}
	
	/**
	 * 경로와 파일이름을 파라미터로하여
	 * 파일내용을 byte[]로 전달받는다.
	 * 
	 * @param filePath
	 * @return 파일내용
	 * @throws INICoreException
	 */
	public static byte[] filePathToByteArray(String filePath) throws INICoreException, FileNotFoundException {
	    
	    byte[] fileByteArray;
	    FileInputStream fileInputStream = null;
	    DataInputStream dataInputStream = null;
        
        // The buffer size comes from available(). readFully fails with an EOFException, reported
        // as INICoreException, if fewer bytes can be read.
        try {
            
            if(filePath == null)
                throw new NullPointerException("파일 경로가 null 입니다.");
            
            File file = new File(filePath);
            if(!file.exists())
                throw new FileNotFoundException(filePath);

            // file input stream
            fileInputStream = new FileInputStream( filePath );
            
            // data input stream
            dataInputStream = new DataInputStream( fileInputStream );
            
            // file size
            fileByteArray= new byte[dataInputStream.available()];
            
            // read file
            dataInputStream.readFully( fileByteArray );
                
        } catch (FileNotFoundException fnfe) {
            // These rethrows keep only the message, not the original stack trace.
            throw new FileNotFoundException(fnfe.getMessage());
        } catch (NullPointerException npe) {
            throw new NullPointerException(npe.getMessage());
        } catch (IOException ioe) {
            throw new INICoreException("IOException : " + ioe.toString());
        } finally {
            
            if(fileInputStream != null)
                try { fileInputStream.close(); } catch (IOException ioe1) {}
            
            if(dataInputStream != null)
                try { dataInputStream.close(); } catch (IOException ioe1) {}
        }
        
        return fileByteArray;        
	}
}
