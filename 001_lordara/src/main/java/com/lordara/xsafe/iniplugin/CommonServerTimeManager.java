/*
 * Fetches a time string from a URL with HttpURLConnection and bounds the wait with a Timer instead
 * of connection timeouts. Once the connection is opened, a ConnectionTimerTask is scheduled to
 * fire after timeout ms; it disconnects the connection unless it has been marked finished, which
 * happens once getInputStream returns. The body is then read to the end as text, and the timer is
 * cancelled in finally on every path.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.cert.INIXSAFEProtocolException;
import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Timer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class CommonServerTimeManager implements InterfaceServerTimeManager {
	public final String timeUrl;
	/**
	 * Milliseconds before the timer task fires; static and shared by every instance.
	 */
	public static volatile int timeout = 5000;

	/**
	 * The URL is not parsed here, so a malformed URL surfaces from getServerTime as
	 * INIXSAFEProtocolException.
	 */
	public CommonServerTimeManager(String timeUrl) throws MalformedURLException {
		this.timeUrl = timeUrl;
	}

	@Override
	public void setTimeout(int timeOutInt) {
		timeout = timeOutInt;
	}

	@Override
	public String getServerTime() throws INIXSAFEProtocolException {
		String serverTime = null;
		BufferedReader br = null;
		Timer timer = null;
		try {
			IniSafeLog.debug("Start to connect");
			
			URL url = new URL(timeUrl);
			ConnectionTimerTask task = null;
			if(url.getProtocol().equals("https")){
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				// This changes the process-wide default factory, using TLS with the default key
				// and trust managers; it is set before openConnection so the new connection picks
				// it up.
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
				
				IniSafeLog.debug("Open connect");
				HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
				
				IniSafeLog.debug("Get Inputstream");
				task = new ConnectionTimerTask(conn);
				timer = new Timer();
				timer.schedule(task, timeout);
	
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}else{
				IniSafeLog.debug("Open connect");
				HttpURLConnection conn = (HttpURLConnection) url.openConnection();
				
				IniSafeLog.debug("Get Inputstream");
				task = new ConnectionTimerTask(conn);
				timer = new Timer();
				timer.schedule(task, timeout);
	
				br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			}
			// Marked only after the stream is obtained, so the timer bounds connecting and waiting
			// for the response, not reading the body.
			task.setFinished(true);
	
			int ch;
			StringBuffer sb = new StringBuffer();
			while ((ch = br.read()) != -1) {
				sb.append((char) ch);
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
			if (timer != null) {
				// A Timer created this way runs a non-daemon thread, so cancelling it is what
				// stops that thread after each call.
				timer.cancel();
			}
		}
		return serverTime;
	}
}
