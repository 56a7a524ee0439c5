/*
 * Turns an exception into a crash dump file and then ends the process. reportException stores the
 * exception text and stack trace as parameters. writeCrashDump writes a dump only if at least ten
 * minutes have passed since the last one, tracked in preferences as whole seconds. The dump is a
 * multipart/form-data body named "crashdump.<seconds>" in the dump directory, which
 * CrashDumpSubmitter later posts unchanged.
 */
package com.lantarex.android.crash;

import com.lantarex.android.util.KeyValueStore;
import com.lantarex.android.util.Logger;
import com.lantarex.android.util.PrefUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class CrashReporter
{
	/**
	 * Each parameter becomes one form part, in the store's sorted key order; calling addParam
	 * again with the same key overwrites it.
	 */
	private KeyValueStore params = new KeyValueStore();
	private File dumpDir;
	private File logFile = null;


	public void setDumpDir(File dir)
	{
		dumpDir = dir;
	}

	public void addParam(String key, String value)
	{
		params.put(key, value);
	}

	public void reportException(Throwable ex)
	{
		writeCrashDump(ex.toString(), Logger.stackTraceToString(ex), true);
	}

	private void writeCrashDump(String errorMessage, String stacktrace, boolean stopProcess)
	{
		addParam("ExceptionCode", errorMessage);
		addParam("ExceptionAddress", stacktrace);

		// write at most one dump every ten minutes
		int lastDump = PrefUtils.getInt("last_crash_dump");
		int current = (int)(System.currentTimeMillis() / 1000);
		// current is in seconds, and a missing stored value reads as 0, so the first dump is
		// written; with lastDump 1000, a crash at 1599 is skipped and one at 1600 is written.
		if ((current - lastDump) >= 10 * 60)
		{
			// The timestamp is saved before writing, so a failed write still starts a new
			// ten-minute gap.
			PrefUtils.putInt("last_crash_dump", current);
			try
			{
				DumpWriter dw = new DumpWriter();
				dw.start();
				// join waits for the writer, so the process is killed only after the dump was
				// written or failed; errors from start or join are ignored.
				dw.join();
			}
			catch (Exception ex)
			{ }
		}

		if (stopProcess)
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
	}
	
	
	private class DumpWriter extends Thread
	{
		@Override
		public void run()
		{
			String curr;
			FileInputStream fIn = null;

			if (dumpDir == null)
			{
				Logger.logError(this, "The Crashdump storage directory has not been set. " +
					"Crashdumps are disabled!");
			}
			else
			{
				try
				{
					// The seconds suffix passes the integer check in CrashDumpSubmitter's file
					// filter.
					curr = "crashdump." + String.valueOf(System.currentTimeMillis() / 1000);
					File crashFile = new File(dumpDir.getAbsolutePath(), curr);
					DataOutputStream dos = new DataOutputStream(
						new FileOutputStream(crashFile.getAbsolutePath(), false));

					for (int idx = 0, ls = params.size(); idx < ls; ++idx)
					{
						StringBuffer sb = new StringBuffer();
						sb.append("--").append("---------------------------7d43722015402c8").
							append("\r\nContent-Disposition: form-data; name=\"").
							append(params.keyAt(idx)).append("\"\r\n\r\n").append(params.get(params.keyAt(idx))).append("\r\n");							
						dos.write(sb.toString().getBytes("UTF8"));
					}

					if (logFile != null)
					{
						// Log-Datei mit anhaengen, falls vorhanden
						StringBuffer str = new StringBuffer();
						str.append("--").append("---------------------------7d43722015402c8").
						append("\r\nContent-Disposition: form-data; name=\"LOG\"; filename=\"").
						append(logFile.getName()).append("\"\r\n").append(
						"Content-Type: application/octet-stream\r\n\r\n");
						dos.write(str.toString().getBytes("UTF8"));
	
						try
						{
							fIn = new FileInputStream(logFile); 
							byte[] data = new byte[1024];
							int count;
							while((count = fIn.read(data)) != -1)
								dos.write(data, 0, count);
						}
						finally
						{
							if (fIn != null)
								fIn.close();
						}
					}
						
					// The boundary with a trailing "--" closes the multipart body.
					dos.write("\r\n-----------------------------7d43722015402c8--\r\n".getBytes("UTF8"));
					dos.flush();
					dos.close();
				}
				catch (Exception ex)
				{
					Logger.logWarning(this, ex);
				}
			}
		}
	}
}
