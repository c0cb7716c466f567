/*
 * Splits an absolute URL string into protocol, host, optional port and file path, and can rebuild
 * it from those parts. The constructor parses left to right: the protocol ends at the first colon,
 * the authority starts after the next "//", and the file begins at the first slash after that. The
 * port is read only from a colon that lies before the file part. Each rejected shape is logged and
 * raised as IllegalArgumentException.
 */
package com.lordara.core.util;

import com.lordara.core.INISAFECore;

/**
 * 일반적인 URL을 Protocol, host, port, file 등 Component별로 분리하고 조합하는 역활을 한다.
 *
 */
public class URLData{
	private String slash     = "/";
	private String doubleSlash = "//";
	private String colon    = ":";
	
	private String url =null;
	private String protocol = null; 
	private String host = null;
	/**
	 * Stays -1 when the URL has no port; getURL and toString then omit the port.
	 */
	private int port = -1;
	/**
	 * Holds everything from the first slash after the host, query included, and stays empty when
	 * there is none.
	 */
	private String file = "";

    public URLData() {
    }
    
    public URLData(String spec) throws Exception
    {
        this.url = spec;
        if (spec == null) {
			INISAFECore.CoreLogger(1, "malformed url: " +spec);
			throw new IllegalArgumentException("malformed url: " +spec);
		}
        
                
		int i=0, index = 0;
		int limit = spec.length();

		// protocol 찾는부분
		if ((index = spec.indexOf(colon, index)) != -1 && index != i) {
			protocol = spec.substring(i, index);
			INISAFECore.CoreLogger(4, "protocol[" + protocol + "]");
		} else {					
		 	INISAFECore.CoreLogger(1, "malformed url: " + spec);
			throw new IllegalArgumentException("malformed url: "+spec);
		}

		//      host:port attribute
		if (((i = spec.indexOf(doubleSlash, index)) != -1) 					
	 		&& (i + 2 != limit)) {
			i = i + 2;
		} else {			 			
			INISAFECore.CoreLogger(1, "malformed url: " + spec);
			throw new IllegalArgumentException("malformed url: " + spec);
		}

		// is there going to be a file portion?
		if ( (index = spec.indexOf(slash, i)) != -1) {
			if (i == index) {
			 	INISAFECore.CoreLogger(1, "malformed url: " + spec);
				throw new IllegalArgumentException(
					"malformed url: " + spec);
			}
			 file = spec.substring(index, limit);
			 // Shortening limit keeps the host and port search inside the authority, so a colon in
			 // the path is not taken as a port.
			 limit = index;
		}

		// is there going to be a port portion?
		if ( (index = spec.indexOf(colon, i)) == -1 || index >= limit) {
		 	host = spec.substring(i, limit);
			return;
		} else {
			if (i == index || (index + 1) == limit) {
			 	INISAFECore.CoreLogger(1, "malformed url: " + spec);
				throw new IllegalArgumentException(
					"malformed url: " + spec);
			}
			host = spec.substring(i, index);	 		
			try {						
				port = Integer.parseInt(spec.substring(index + 1, limit));
				if(port < 0 || port > 65535) {
					INISAFECore.CoreLogger(1, "port가 잘못되었습니다( port: " + port );
					throw new IllegalArgumentException("malformed url: " + spec);
				}									
			} catch (Exception e) {
				INISAFECore.CoreLogger(1, "malformed url: " + spec);
				throw new IllegalArgumentException("malformed url: " + spec);
			}
			
			INISAFECore.CoreLogger(4, "host[" + host + "]");			
		}          
    }
	
    
	public String getProtocol()
	{
		return this.protocol;
	}

	public String getHost()
	{
		return this.host;
	}
	
	public int getPort()
	{
		return this.port;
	}

	public String getFile()
	{
		return file;
	}
	
	public String getRelativeFile()
	{
		// Drops the leading slash, so "/a/b" gives "a/b"; an empty file or "/" alone is returned
		// unchanged.
		if(file.length() > 1) {
			return file.substring(1);
		} else {
			return file;
		}
	}

	public String getURL()
	{
		// Rebuilds only protocol, host and port; the file part is left out, unlike toString.
		StringBuffer buff = new StringBuffer();

		buff.append(protocol);
		buff.append(colon);
		buff.append(doubleSlash);
        
		buff.append(host);
        
		if(port != -1) {
			buff.append(colon);
			buff.append(port);
		}

		return buff.toString();
	}

	public String toString()
	{
		StringBuffer buff = new StringBuffer();
        
		buff.append(protocol);
		buff.append(colon);
		buff.append(doubleSlash);
        
		buff.append(host);
        
		if(port != -1) {
			buff.append(colon);
			buff.append(port);
		}

		// file already starts with the slash
		if(file.length() != 0) {
			buff.append(file);
		}
        
		return	buff.toString();
	}
    
	/**
	 * Parses a sample LDAP URL whose file part holds a distinguished name and query, then prints
	 * the rebuilt string and the path without its slash.
	 */
	public static void main(String[] args) throws Exception {
		String url_str = "ldap://ds.yessign.or.kr:389/ou=dp4p1,ou=AccreditedCA,o=yessign,c=kr?certificateRevocationList";

		URLData url = new URLData(url_str);
		System.out.println("output: " + url.toString());
        
		System.out.println(url.getRelativeFile());
	}
}
