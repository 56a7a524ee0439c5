/*
 * Uploads crash dump files from one directory on its own thread, sending one HTTPS POST per file.
 * run() picks files named "crashdump." followed by an integer and streams each file unchanged as
 * the request body. It then reads the status code to finish the request, and deletes the file only
 * when at least one byte went out and the status was 2xx. Files that fail stay in place for a
 * later run, and exceptions are logged as warnings.
 */
package com.lantarex.android.crash;

import com.lantarex.android.util.Assertions;
import com.lantarex.android.util.Logger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Posts each crashdump file as the raw request body and deletes the file only after a non-empty
 * upload that the server accepted.
 */
public class CrashDumpSubmitter extends Thread
{
	private File dumpDir;

	/**
	 * A null directory is rejected here rather than later, when run() lists it.
	 */
	public CrashDumpSubmitter(File path)
	{
		Assertions.requireNonNull(path);
		this.dumpDir = path;
		setName("CrashDumpSubmitter");
	}

	@Override
	public void run()
	{
		boolean success;
		int len = 0;
		Exception error;
		byte[] buffer = new byte[8192];
		HttpsURLConnection http;
		DataInputStream fIn;
		DataOutputStream dos;
		// File.list returns null when the path is not a readable directory, and then nothing is
		// sent.
		String[] fList = dumpDir.list( new DumpFileFilter());

		if (fList != null)
		{			
			for (String curr : fList)
			{
				File crashFile = new File(dumpDir, curr);
				success = false;
				int bw = 0;
				error = null;
	
				try
				{
					URL url = new URL("https://crashdump.example");
					http = (HttpsURLConnection)url.openConnection();
					http.setDoOutput(true);
					http.setDoInput(true);
					http.setUseCaches(false);
					http.setRequestMethod("POST");
					// The header declares the same multipart boundary that CrashReporter writes
					// into each dump, since the file already holds the form parts.
					http.setRequestProperty("Content-Type",
						"multipart/form-data; boundary=---------------------------7d43722015402c8");
					dos = new DataOutputStream(http.getOutputStream());
					fIn = new DataInputStream(new FileInputStream(crashFile.getAbsoluteFile()));
		
					// keep reading while the buffer gets filled completely
					do
					{
						len = 0;
						try
						{
							len = fIn.read(buffer);
						}
						catch(IOException ioex)
						{ }
		
						if (len > 0)
						{
							try
							{
								dos.write(buffer, 0, len);
								bw += len;
							}
							catch (IOException ioex)
							{ }
						}
					} while (len >= buffer.length);
	
					fIn.close();
					dos.flush();
					dos.close();
	
					// Forces the request to complete. Only a 2xx status counts as accepted.
					int status = http.getResponseCode();
		
					if (bw > 0 && status >= 200 && status < 300)
						success = true;
				}
				catch (Exception ex)
				{
					error = ex;
				}
	
				// A non-2xx status or an empty upload keeps the file but logs nothing; only an
				// exception is logged.
				if (success)
					crashFile.delete();
				else if (error != null)
				{
					Logger.logWarning(this, error);
				}
			}
		}
	}

	
	private class DumpFileFilter implements FilenameFilter
	{
		@Override
		public boolean accept(File dir, String name)
		{
			boolean res = false;
			if (name.startsWith("crashdump."))
			{
				try
				{
					// The 10 characters cut off are the "crashdump." prefix, so "crashdump.42"
					// passes, while "crashdump.log" and "crashdump." fail because parseInt throws.
					Integer.parseInt(name.substring(10));
					res = true;
				}
				catch (Exception ex)
				{ }
			}
			return res;
		}
	}
}
