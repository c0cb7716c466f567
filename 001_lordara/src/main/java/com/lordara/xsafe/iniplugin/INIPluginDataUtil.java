/*
 * Holds stateless helpers for text parsing, encoding and output building. They split delimited
 * key/value strings into Properties, parse counted file records and build JavaScript snippets.
 * They also load property files and resources, re-decode strings between charsets, and convert
 * bytes to hex or 5-bit digit strings. No fields are kept, so calls do not affect one another.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.pki.util.Base64Util;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class INIPluginDataUtil {

	/**
	 * Base64로 Encode한다
	*/
	public byte[] base64Encode(byte[] encodeData) throws Exception {
		return Base64Util.encode(encodeData);
	}

	/**
	 * Base64로 Decode한다.
	*/
	public byte[] base64Decode(byte[] decodeBuff) throws Exception {
		return Base64Util.decode(decodeBuff);
	}
	
	/**
	 * 데이터를  구분자 및 연결자별로 파싱한다.
	 * @param data 파싱데이터
	 * @param endString 구분자
	 * @param joinString 연결자(=,:)
	 * @return m 분해된 Properties
	*/
	public Properties parseToken(String data, String endString, String joinString) throws Exception{
		return parseToken(data, false, endString, joinString);
	}

	/**
	 * 데이터를  구분자 및 연결자별로 파싱한다.
	 * @param data 파싱데이터
	 * @param decodeFlag decoding 여부
	 * @param endString 구분자
	 * @param joinString 연결자(=,:)
	 * @return m 분해된 Properties
	*/
	public Properties parseToken(String data, boolean decodeFlag, String endString, String joinString) throws Exception{
		Properties m = new Properties();
		// StringTokenizer treats each character of endString as a separate delimiter and skips
		// empty tokens, so "a=1&&b=2" yields two entries.
		StringTokenizer st = new StringTokenizer(data, endString);
			while(st.hasMoreTokens()){
			StringTokenizer strToken = new StringTokenizer(st.nextToken(), joinString);
			// Only the first two pieces are used. Example with "&" and "=": "a=1&b=2&a=3" gives a
			// as a Vector of "1","3" and b as "2".
			String key = strToken.nextToken();
			String data2 = "";
			// A token with no joinString after the key, such as "flag", stores an empty value.
			if(strToken.hasMoreTokens()) data2 = strToken.nextToken();
			// Only the value is decoded; the one-argument URLDecoder.decode uses the platform
			// default charset.
			if(decodeFlag) data2 = URLDecoder.decode(data2);
			Object obj = m.get(key);

			if(obj == null){
				m.put(key, data2);
			}else{
				if(obj instanceof String){
					Vector vec = new Vector();
					vec.addElement(obj);
					vec.addElement(data2);
					m.put(key, vec);
				}else{
					((Vector)obj).addElement(data2);
					m.put(key, obj);
				}
			}
		}
		return m;
	}

	/**
	 * Fields are found by position, not by name: "cnt=N" comes first, then N records of four
	 * join-separated values stored as en, fn, fd and fs with a 1-based suffix. With "&" and "=",
	 * "cnt=1&en=a&fn=b&fd=c&fs=d" gives cnt "1", en1 "a", fn1 "b", fd1 "c" and fs1 "d".
	 */
	public Properties parseFileToken(String data, boolean decodeFlag, String endString, String joinString) throws Exception{
		int currentIndex = data.indexOf("cnt=");
		int nextIndex = data.indexOf(endString, currentIndex);
		String sizeStr = data.substring(currentIndex+4, nextIndex);

		// Skips the one character after the count; in the example above this moves from index 5 to
		// 6.
		currentIndex = nextIndex+1;
		Properties prop = new Properties();
		prop.put("cnt", sizeStr);
		int cnt = Integer.parseInt(sizeStr);
		for(int i=0; i<cnt; i++){
			// 각 값의 시작 위치는 직전 연결자 다음부터 다시 찾는다
			currentIndex = data.indexOf(joinString, currentIndex) + 1;
			nextIndex = data.indexOf(endString, currentIndex);
			prop.put("en"+(i+1), data.substring(currentIndex, nextIndex));
			currentIndex = data.indexOf(joinString, currentIndex) + 1;
			nextIndex = data.indexOf(endString, currentIndex);
			prop.put("fn"+(i+1), data.substring(currentIndex, nextIndex));
			currentIndex = data.indexOf(joinString, currentIndex) + 1;
			nextIndex = data.indexOf(endString, currentIndex);
			prop.put("fd"+(i+1), data.substring(currentIndex, nextIndex));
			currentIndex = data.indexOf(joinString, currentIndex) + 1;
			nextIndex = data.indexOf(endString, currentIndex);

			// Only the fs field may run to the end of data, because the last record has no
			// trailing endString.
			if(nextIndex == -1){ nextIndex = data.length();}
			prop.put("fs"+(i+1), data.substring(currentIndex, nextIndex));
		}
		return prop;
	}

	public String makeJavaScript(String data, String url, String endString) throws Exception {
		return makeJavaScript(data, url, endString, true);
	}

	/**
	 * Each endString token goes into a JavaScript string literal as is, followed by an escaped
	 * newline. "ab|cd" with "|" gives s +="ab\n"; and s +="cd\n";, then the page writes
	 * Idecrypt(s), which the page must define.
	 */
	public String makeJavaScript(String data, String url, String endString, boolean writeBodyFlag) throws Exception {
		StringBuilder sb = new StringBuilder();
		StringTokenizer st =  new StringTokenizer(data, endString);

		if(writeBodyFlag){
			sb.append("<script language=javascript src=\"").append(url).append("\"></script>\n");
		}

		sb.append("<script language=\"javascript\">\n");
		sb.append("var s=\"\";\n");
		while(st.hasMoreTokens()){
			String buf = st.nextToken();
			sb.append("s +=\"").append(buf).append("\\n\";\n");
		}
		sb.append("document.write(Idecrypt(s));\n");
		sb.append("</script>");

		return sb.toString();
	}

	/**
	 * @param filePath
	 *            Properties 파일 경로
	 * @return Properties
	 */
	public Properties loadProperties(String filePath) throws Exception {
		// Properties.load on a stream reads ISO-8859-1. A missing file throws
		// IllegalArgumentException, and errors on close are ignored.
		Properties prop = new Properties();
		File file = null;
		FileInputStream fis = null;
		BufferedInputStream bis = null;

		file = new File(filePath);
		if (file.exists()) {
			try {
				fis = new FileInputStream(file);
				bis = new BufferedInputStream(fis);
				prop.load(bis);
			} finally {
				try {
					bis.close();
					fis.close();
				} catch (Exception ignore) {
				}
			}

		} else {
			throw new IllegalArgumentException(filePath + " file not found");
		}

		return prop;
	}

	/**
	 * Class 기준 경로의 리소스를 InputStream으로 읽는다.
	 * @param fileName 파일명
	 * @return InputStream
	 */
	public InputStream loadInputStream(String fileName) throws Exception {
		return loadInputStream(this, fileName);
	}

	/**
	 * 명시된 객체의 Class 기준 경로의 리소스를 InputStream으로 읽는다.
	* @param obj - 객체
	 * @param fileName 파일명
	 * @return InputStream
	 */
	public InputStream loadInputStream(Object obj, String fileName) throws Exception {
		InputStream inputStream = null;

		// The name resolves against obj's class package unless it starts with "/"; the caller owns
		// the returned stream and must close it.
		inputStream = obj.getClass().getResourceAsStream(fileName);
		if (inputStream != null) {
			return inputStream;
		} else {
			throw new Exception("fail to load InputStream");
		}
	}

	public String getInputString(InputStream is) throws Exception {
		int oneChar;
		StringBuilder inputStr = new StringBuilder();
		// Each byte becomes one char in the range 0 to 255. The stream is not closed here.
		while ((oneChar = is.read()) != -1) {
			inputStr.append((char) oneChar);
		}
		return inputStr.toString();
	}

	public String etk(String str) throws Exception {
		// Treats each char as one raw byte and decodes those bytes as KSC5601; kte below does the
		// reverse.
		return new String(str.getBytes("8859_1"), "KSC5601");
	}

	public String kte(String str) throws Exception {
		return new String(str.getBytes("KSC5601"), "8859_1");
	}
	
	public String checkServerIP(String[] serverIPs) {
		InetAddress inets[] = null;

		try {
			// Compares every address found for the local host name with the list, and returns null
			// on the first match. If nothing matches, it returns the list in brackets, e.g.
			// {"A","B"} gives "[A][B]"; a lookup failure returns the exception text.
			inets = InetAddress.getAllByName(InetAddress.getLocalHost().getHostName());
			for (int i = 0; i < inets.length; i++) {
				String ip = inets[i].getHostAddress();
				for (int j = 0; j < serverIPs.length; j++) {
					if (ip.equals(serverIPs[j])) {
						return null;
					}
				}
			}
		} catch (Exception ex) {
			return ex.toString();
		}

		StringBuilder sb = new StringBuilder();
		for (int k = 0; k < serverIPs.length; k++) {
			sb.append("[").append(serverIPs[k]).append("]");
		}
		return sb.toString();
	}

	public void printHex(byte[] hBytes) {
		for (int i = 0; i < hBytes.length; i++)
			System.out.print("0x" + Integer.toHexString(hBytes[i] & 0xff) + ",");
		System.out.println();
	}

	public byte[] convertHex(byte[] data) {
		char[] hex = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
		byte[] tt = new byte[data.length * 2];
		int k = 0;
		for (int j = 0; j < data.length; j++) {
			// The byte is promoted to int before the shift, and masking keeps only the high nibble
			// even for negative bytes. 0xAB gives 'a' then 'b' as lowercase ASCII.
			tt[k++] = (byte) hex[(data[j] >>> 4) & 0x0F];
			tt[k++] = (byte) hex[(data[j]) & 0x0F];
		}
		return tt;
	}

	public byte[] reconvertHex(byte[] src) {
		int j = 0;
		// Inverse of convertHex: the bytes "ab" give 0xAB. An odd trailing character is dropped
		// because the length is halved.
		byte[] dst = new byte[src.length / 2];
		for (int i = 0; i < dst.length; i++) {
			int value = ((byte) Character.digit((char) src[j++], 16) << 4) & 0xf0;
			value |= (byte) (Character.digit((char) src[j++], 16) & 0x0f);
			dst[i] = (byte) value;
		}

		return dst;
	}

	public String replaceString(String strSrc, String strFind,
			String strTarget){
		int intSrcPosition = 0;
		int intIndexOfPosition = 0;
		int intFindLength = strFind.length();
		StringBuilder sbData = new StringBuilder();
		// Replaces literal occurrences left to right without overlap, e.g. "aaa" with "aa"→"b"
		// gives "ba".
		while ((intIndexOfPosition = strSrc.indexOf(strFind, intSrcPosition)) != -1) {
			sbData.append(strSrc.substring(intSrcPosition, intIndexOfPosition));
			sbData.append(strTarget);
			intSrcPosition = intIndexOfPosition + intFindLength;
		}
		sbData.append(strSrc.substring(intSrcPosition));
		return sbData.toString();
	}


	public String makeByteToHexa(byte[] pDecrypt) {
		int copyIndex = pDecrypt.length * 2;
		int copySource = 0;
		StringBuffer tempBuffer = new StringBuffer();
		byte[] input = new byte[copyIndex];
		
		for (int i=0; i < copyIndex; ) {
			// Splits each byte into two nibbles; each nibble prints as one hex digit, so {0x0A,
			// 0xFF} gives "0aff".
			input[i++] = (byte) ((pDecrypt[copySource++] & 0x0F0) >>> 4);
			input[i++] = (byte) (pDecrypt[copySource-1] & 0x0F);
		}
		
		for(int j=0; j<copyIndex; j++) {
			tempBuffer.append(Integer.toString(input[j], 16));
		}
		return tempBuffer.toString();
	}
	
	
	public String make5BitToString(byte[] pDecrypt){
		int length = pDecrypt.length;
		int temp_length = length;
		int j=0,i=0,k=0;
		byte[] tempdata;
		int imsi;
		
		imsi = length / 5;
		k = length % 5;
		StringBuilder sb = new StringBuilder();
		// Input is zero-padded to a multiple of 5 bytes, so 7 bytes become 10 and produce 16
		// values.
		if(k!=0){
			imsi++;
			tempdata = new byte[imsi*5];
			System.arraycopy(pDecrypt, 0, tempdata, 0, temp_length);
			j = temp_length;
			temp_length = imsi *5;
			while(j<temp_length){
				tempdata[j++]=0;
			}
			// 5바이트마다 8개의 5비트 값이 나온다
			temp_length = imsi *8;
		}else{
			tempdata = pDecrypt;
			temp_length = (imsi)*8;
		}
		
		j=0;
		i=0;
		byte[] input = new byte[temp_length];
		while(j < temp_length ){
			// The eight values per group are each 5 bits wide, 0 to 31, and print as one or two
			// unpadded hex digits. A single byte 0xFF, padded with four zeros, gives 31, 28 and
			// six zeros, so "1f1c000000".
			input[j++] =  (byte)((tempdata[i] & 0xf8 ) >>> 3  ) ;
			input[j++] =  (byte) (((tempdata[i] & 0x07 ) << 2 )  | ( (tempdata[i+1] & 0xC0 )>>> 6 )) ;
			input[j++] =  (byte)((tempdata[i+1] & 0x3E ) >> 1 ) ;
			input[j++] =  (byte)((( tempdata[i+1] & 0x01 ) << 4 ) | ((tempdata[i+2] & 0xf0)>>> 4 ) ) ;
			input[j++] =  (byte)((( tempdata[i+2] & 0x0F ) << 1 ) | (( tempdata[i+3] & 0x80 )>>> 7 ) ) ;
			input[j++] =  (byte)(( tempdata[i+3] & 0x7C ) >> 2 ) ;
			input[j++] =  (byte)(( ( tempdata[i+3] & 0x03 ) << 3 ) |  ( (tempdata[i+4] & 0xE0 )>>> 5 )) ;
			input[j++] =  (byte)(tempdata[i+4] & 0x1F ) ;
			i += 5;
		}
		
		for(int idx=0; idx < j; idx++)
		{
			sb.append(Integer.toString(input[idx], 16));
		}
		return sb.toString();
	}
			
	public String makeScriptString(String inputData, String resultName) {
		return makeScriptString(inputData, resultName, 64);
	}
	
	public String makeScriptString(String inputData, String resultName, int inputCopyCnt) {
		int i=0;
		int searchIndex=0;
		int endIndex=0;
		int inputDataCopyCnt= 0;
		int inputDataCopyRestCnt= 0;
		
		int inputDataLength = inputData.length();
		// Emits one append line per full chunk, then one for any remainder. "abcde" with name r
		// and chunk 2 gives r=""; then r+="ab"; r+="cd"; r+="e"; each on its own line.
		inputDataCopyCnt = inputDataLength / inputCopyCnt;
		inputDataCopyRestCnt = inputDataLength % inputCopyCnt;
		
		StringBuilder sb = new StringBuilder();
		sb.append(resultName).append("=");
		sb.append("\"\";");
		sb.append("\n");
		
		while (i < inputDataCopyCnt)
		{
			sb.append(resultName).append("+=");
			searchIndex  = i * inputCopyCnt;
			endIndex = searchIndex + inputCopyCnt;
			sb.append("\"").append(inputData.substring(searchIndex, endIndex)).append("\";");
			sb.append("\n");
			i++;
		}
		
		if(inputDataCopyRestCnt != 0){
			sb.append(resultName).append("+=");
			sb.append("\"").append(inputData.substring(i*inputCopyCnt)).append("\";");
			sb.append("\n");
		}
	    
		return sb.toString();
	}
	
	public String makeFileToFormData( String fileDataStr) {
		String equal = "=";
		String amp = "&";
		String line = System.getProperty ( "line.separator" );

		// Each character of the platform line separator is a delimiter, so blank lines are
		// skipped.
		StringTokenizer st = new StringTokenizer( fileDataStr, line );

		StringBuilder sb = new StringBuilder();

		while ( st.hasMoreElements() ) {
			String token = st.nextToken ();
			String name = token;
			String value = "";
			int eqIndex = token.indexOf( equal );
			
			if ( eqIndex == -1 ) {
				value = "";
			} else {
				name = token.substring ( 0, eqIndex );

				// Only the value is encoded, using the platform default charset; the name is
				// copied as is. "a=x y" then "b" gives "a=x+y&b=".
				value = URLEncoder.encode( token.substring ( eqIndex + 1 ) );
			}
			
			sb.append( name );
			sb.append( equal );
			sb.append( value );
			sb.append( amp );
		}

		int len = 0;
		String rtnStr = sb.toString();
		// Drops the trailing "&"; empty input returns "".
		if ( (len = rtnStr.length()) > 1 ) {
			rtnStr = rtnStr.substring( 0 , len-1 );
		}

		return rtnStr;
	}
	
}
