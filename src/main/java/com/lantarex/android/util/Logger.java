/*
 * Writes to android.util.Log at one of four levels and derives the tag from the caller argument;
 * the Throwable overloads log the printed stack trace as the message.
 */
package com.lantarex.android.util;

import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public abstract class Logger {
	public enum Level {
		INFO,
		DEBUG,
		WARNING,
		ERROR,
	}

	public static void logInfo(Object caller, String message) {
		log(Level.INFO, tagOf(caller), message);
	}

	public static void logDebug(Object caller, String message) {
		log(Level.DEBUG, tagOf(caller), message);
	}

	public static void logWarning(Object caller, String message) {
		log(Level.WARNING, tagOf(caller), message);
	}

	public static void logError(Object caller, String message) {
		log(Level.ERROR, tagOf(caller), message);
	}

	public static void logInfo(Object caller, Throwable err) {
		logInfo(caller, stackTraceToString(err));
	}

	public static void logDebug(Object caller, Throwable err) {
		logDebug(caller, stackTraceToString(err));
	}

	public static void logWarning(Object caller, Throwable err) {
		logWarning(caller, stackTraceToString(err));
	}

	private static void log(Level level, String tag, String message) {
		switch(level) {
		case INFO:
			Log.i(tag, message);
			return;
		case DEBUG:
			Log.d(tag, message);
			return;
		case WARNING:
			Log.w(tag, message);
			return;
		case ERROR:
			Log.e(tag, message);
			return;
		}
	}

	/**
	 * A Class gives its simple name, a String is used as is, any other object gives its class's
	 * simple name, and null gives the tag "null".
	 */
	private static String tagOf(Object caller) {
		if (caller == null)
			return "null";

		if (caller instanceof Class) {
			Class<?> clazz = (Class<?>) caller;

			String simpleName = clazz.getSimpleName();
			// Anonymous classes have an empty simple name, so the fully qualified name is used
			// instead.
			if (simpleName.isEmpty()) {
				simpleName = clazz.getName();
			}

			return simpleName;
		}

		String tag;
		if (caller instanceof String) {
			tag = (String) caller;
		} else {
			tag = caller.getClass().getSimpleName();

			if (tag.isEmpty()) {
				tag = caller.getClass().getName();
			}
		}

		return tag;
	}

	/**
	 * Returns the stack trace of the exception as a string
	 * @param t Exception to get the stack of
	 * @return String form of the stack trace
	 */
	public static String stackTraceToString(Throwable t) {
		StringWriter sw = new StringWriter();
		// printStackTrace includes any cause chain in the captured text.
		t.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public static String escape(String str) {
		// Backslashes are escaped first so that the backslashes added for quotes and newlines are
		// not doubled; a"b becomes a\"b.
		return str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
	}
}
