/*
 * Fetches a time string from a configured URL and returns the whole response body as text. The
 * constructor parses the URL once and records whether its protocol is https. getServerTime then
 * either POSTs through an Apache HttpClient built per call (https) or opens a plain URLConnection
 * (otherwise). Both paths use the static timeout, so setTimeout on one instance changes it for
 * every instance. Any failure is logged and reported as INIXSAFEProtocolException.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.cert.INIXSAFEProtocolException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AndroidServerTimeManager implements InterfaceServerTimeManager {
	public final String timeUrl;
	public boolean useHttps;
	/**
	 * Milliseconds, used as both the connect and the read timeout; volatile so a value set on one
	 * thread is seen by requests made on another.
	 */
	public static volatile int timeout = 5000;

	/**
	 * Parsing here makes a malformed URL fail when the object is built rather than on the first
	 * request; any protocol other than "https" leaves useHttps false.
	 */
	public AndroidServerTimeManager(String timeUrl) throws MalformedURLException {
		this.timeUrl = timeUrl;
		URL url = new URL(this.timeUrl);
		if(url.getProtocol().equals("https")){
			useHttps = true;
		}
	}

	/**
	 * The first client only supplies a scheme registry and a params object carrying the current
	 * timeout; the returned client reuses both with a ThreadSafeClientConnManager, so the timeouts
	 * apply to connecting and to socket reads.
	 */
	public static DefaultHttpClient getThreadSafeClient() {
		DefaultHttpClient client = new DefaultHttpClient();
		ClientConnectionManager mgr = client.getConnectionManager();
		HttpParams params = client.getParams();
		HttpConnectionParams.setConnectionTimeout(params,timeout );
		HttpConnectionParams.setSoTimeout(params, timeout);
		
		client = new DefaultHttpClient(new ThreadSafeClientConnManager(params,mgr.getSchemeRegistry()), params);
	      
	    return client;
	}
	
	@Override
	public void setTimeout(int timeOutInt) {
		timeout = timeOutInt;
	}

	@Override
	public String getServerTime() throws INIXSAFEProtocolException {
		String serverTime = null;
		BufferedReader br = null;
		DefaultHttpClient httpClient = null;
		try {
			if(useHttps){
				httpClient = getThreadSafeClient();
				// The https entry is replaced with the library's default SSL socket factory, with
				// 443 as the port used when the URL names none.
				httpClient.getConnectionManager().getSchemeRegistry().unregister("https");
	            httpClient.getConnectionManager().getSchemeRegistry().register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
	            HttpPost httpPost = new HttpPost(this.timeUrl);
	            HttpResponse response = httpClient.execute(httpPost);
	            // Integer division maps any 2xx code to 2, e.g. 204/100 = 2 passes while 301/100 =
	            // 3 throws; the catch below logs this and throws it again as the same exception
	            // type.
	            if(response.getStatusLine().getStatusCode() / 100 != 2){
	            	throw new INIXSAFEProtocolException("Fail to get server time from server", 5010);
	            }
	            br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			}else{
				URL url = new URL(timeUrl);
				URLConnection conn = url.openConnection();
				conn.setConnectTimeout(timeout);
				conn.setReadTimeout(timeout);
				
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}
	
			int ch;
			StringBuffer sb = new StringBuffer();
			
			// Reads one char at a time with the platform default charset until end of stream.
			while((ch=br.read())!=-1){
				sb.append((char)ch);
			}
			serverTime = sb.toString();
		} catch (Exception e) {
			IniSafeLog.error("Fail to get server time from server", e);
			throw new INIXSAFEProtocolException("Fail to get server time from server", 5010);
		} finally {
			try {
				br.close();
			} catch (Exception e) {
			}
			if(httpClient != null){
				// Each call builds its own client, so shutting down its connection manager here
				// releases that call's connections.
				httpClient.getConnectionManager().shutdown();
			}
		}
		return serverTime;
	}
}
