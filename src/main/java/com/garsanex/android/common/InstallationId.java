package com.garsanex.android.common;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;

public class InstallationId
{
	private static String installationId = null;
	private static String guid = null;
	
	/**
	 * Returns an Installation ID, which is stable across the instances 
	 * of application. If it is run the first time on this phone, then a random 
	 * 16-digit hex string is generated and split with dashes, e.g.
	 * "xxxx-xxxx-xxxx-xxxx" 
	 */
	public synchronized static String getInstallationId(Context context)
	{
		if (installationId == null)
		{
			File installation = new File(context.getFilesDir(), "INSTALLATION");
			
			try {
				if (!installation.exists()) {
					writeInstallationIdFile(installation);
				}
				
				// if existing file goes wrong
				installationId = readIdFile(installation);
				// 19 is 16 hex digits plus 3 dashes; any other length is treated as a damaged file
				// and regenerated.
				if (installationId == null || installationId.length() != 19)
				{
					installation.delete();
					writeInstallationIdFile(installation);
					installationId = readIdFile(installation);
				}
			}
			catch (Exception e) {
				// I/O errors are rethrown unchecked, so callers get no null id.
				throw new RuntimeException(e);
			}
		}
 
		return installationId;
	}

	/**
	 * Returns a GUID string of the following structure:
	 * installation_id-xxxx-xxxx-xxxx-xxxx-xxxx-xxxx-xxxx-xxxx-mmmm
	 * where the first part is the value got from getInstallationId
	 * and the last part is taken from the hash of the device model
	 */
	public synchronized static String getGuid(Context context)
	{
		if (guid == null)
		{
			File guidFile = new File(context.getFilesDir(), "GUID");
			
			try {
				if (!guidFile.exists()) {
					// writeGuidFile prefixes installationId, so it must be loaded first or the
					// GUID would start with "null".
					if (installationId == null) {
						getInstallationId(context);
					}
					writeGuidFile(guidFile);
				}
				
				// if existing file goes wrong
				guid = readIdFile(guidFile);
				// 64 = 19 (installation id) + 1 dash + 19 + 1 dash + 19 + 1 dash + 4 model-hash
				// chars.
				if (guid == null || guid.length() != 64)
				{
					guidFile.delete();
					getInstallationId(context);
					writeGuidFile(guidFile);
					guid = readIdFile(guidFile);
				}
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
 
		return guid;
	}

	private static String readIdFile(File file) throws IOException
	{
		RandomAccessFile f = new RandomAccessFile(file, "r");

		//noinspection MismatchedReadAndWriteOfArray
		byte[] bytes = new byte[(int) f.length()];
		f.readFully(bytes);
		f.close();

		// Decoded with the platform default charset; the content is ASCII hex and dashes, so that
		// gives the same text.
		String id = new String(bytes);

		return id;
	}

	private static void writeGuidFile(File file) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);

		String id = installationId + '-';

		SecureRandom rnd = new SecureRandom();
		// %016x pads to 16 digits even for small or negative longs, so the dashes land at fixed
		// positions.
		StringBuilder part = new StringBuilder(String.format("%016x", rnd.nextLong()));
		for(int i = 0; i < 3; ++i)
			part.insert(i * 5 + 4, '-');
		id += part;
		id += '-';

		part = new StringBuilder(String.format("%016x", rnd.nextLong()));
		for(int i = 0; i < 3; ++i)
			part.insert(i * 5 + 4, '-');
		id += part;
		id += '-';

		id += Md5Util.md5(Build.MODEL).substring(0, 4);

		out.write(id.getBytes());
		out.close();
	}

	private static void writeInstallationIdFile(File file) throws IOException
	{
		FileOutputStream out = new FileOutputStream(file);

		SecureRandom rnd = new SecureRandom();
		StringBuilder s = new StringBuilder(String.format("%016x", rnd.nextLong()));
		for(int i = 0; i < 3; ++i)
			s.insert(i * 5 + 4, '-');

	    out.write(s.toString().getBytes());
	    out.close();
	}

}
