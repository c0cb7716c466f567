package com.lordara.pkix.cmp.client.util;

import com.lordara.pkix.cmp.PKIMessage;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Debug dump of the messages of an exchange: the DER goes to the named file in the folder given by
 * the system property com.lordara.pkix.cmp.dump; without it nothing is written.
 */
public class PKIMessageDump
{
	public static void dumpFile(PKIMessage message, String fileName) throws Exception
	{
		String dir = System.getProperty("com.lordara.pkix.cmp.dump");
		if (dir == null || message == null)
			return;
		try (FileOutputStream out = new FileOutputStream(new File(dir, fileName))) {
			out.write(message.getEncoded());
		}
	}
}
