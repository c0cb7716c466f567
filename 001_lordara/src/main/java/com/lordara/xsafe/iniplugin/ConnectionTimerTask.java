/*
 * Timer task that disconnects a connection if the caller has not reported completion before the
 * task runs. The caller creates it with the connection, schedules it, and calls setFinished(true)
 * once the awaited step is done. finished is volatile because the caller thread writes it and the
 * timer thread reads it.
 */
package com.lordara.xsafe.iniplugin;

import com.lordara.xsafe.util.mlog.IniSafeLog;

import java.net.HttpURLConnection;
import java.util.TimerTask;

import javax.net.ssl.HttpsURLConnection;

public class ConnectionTimerTask extends TimerTask {
	public final Object connection;
	public volatile boolean finished;

	public ConnectionTimerTask(Object conn) {
		this.connection = conn;
	}

	@Override
	public void run() {
		IniSafeLog.debug("isFinish : " + finished);
		if (!finished) {
			// HttpsURLConnection extends HttpURLConnection, so both branches call the same
			// disconnect; any other object is only logged.
			if(connection instanceof HttpsURLConnection){
				// HttpsURLConnection일경우
				((HttpsURLConnection) connection).disconnect();
			}else if(connection instanceof HttpURLConnection){
				// HttpURLConnection일경우
				((HttpURLConnection) connection).disconnect();
			}else{
				IniSafeLog.debug("NOTHING");
			}
			// Thrown on the timer's own thread, which ends that Timer; the thread that scheduled
			// the task does not receive this exception.
			throw new RuntimeException("socket timeout");
		}
	}

	public void setFinished(boolean finished) {
		IniSafeLog.debug("SetFinish : " + finished);
		this.finished = finished;
	}
}
