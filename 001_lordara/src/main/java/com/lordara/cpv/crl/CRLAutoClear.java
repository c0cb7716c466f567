package com.lordara.cpv.crl;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Deletes the CRL files cached under a store path once a day, so that they are fetched anew.
 */
public class CRLAutoClear {
	public static final long PERIOD = 24L * 60 * 60 * 1000;

	private static Timer timer;

	public static synchronized void startClear(final String storePath) {
		if (storePath == null || storePath.equals("") || timer != null) {
			return;
		}
		timer = new Timer("CRLAutoClear", true);
		timer.schedule(new TimerTask() {
			public void run() {
				File[] dirs = new File(storePath).listFiles();
				if (dirs == null) {
					return;
				}
				for (int i = 0; i < dirs.length; i++) {
					File[] files = dirs[i].listFiles();
					for (int j = 0; files != null && j < files.length; j++) {
						if (files[j].getName().endsWith(".crl")) {
							files[j].delete();
						}
					}
				}
			}
		}, PERIOD, PERIOD);
	}
}
