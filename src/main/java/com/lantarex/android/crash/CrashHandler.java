/*
 * Handles an uncaught exception by logging the thread name and stack trace and running an optional
 * pre-crash action. Unless a debugger is attached, it then passes the exception to CrashReporter,
 * and finally runs a post-crash action if one is set.
 */
package com.lantarex.android.crash;

import android.os.Debug;

import com.lantarex.android.util.Logger;

public class CrashHandler implements Thread.UncaughtExceptionHandler 
{
	private CrashReporter reporter;
	private Runnable preCrashAction;
	private Runnable postCrashAction;
	
	
	public CrashHandler(CrashReporter crashReporter) 
	{
		this.reporter = crashReporter;
	}
	
	public void setPreCrashAction(Runnable r)
	{
		preCrashAction = r;
	}
	
	
	@Override
	public void uncaughtException(Thread thread, Throwable ex) 
	{
		// Clears the process-wide default handler first, so exceptions raised later no longer
		// reach a default handler.
		Thread.setDefaultUncaughtExceptionHandler(null);
		String stacktrace = Logger.stackTraceToString(ex);
		
		Logger.logError(this, "Exception occurred in Thread: " + thread.getName());
		Logger.logError(this, "Stack is: " + stacktrace);
		
		if (preCrashAction != null)
		{
			preCrashAction.run();
		}
		
		if (!Debug.isDebuggerConnected())
		{
			reporter.reportException(ex);
		}
		
		if (postCrashAction != null)
		{
			postCrashAction.run();
		}
	}
}
