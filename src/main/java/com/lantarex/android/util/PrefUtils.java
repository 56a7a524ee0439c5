/*
 * Gives static access to the app's default SharedPreferences. init must run before any getter or
 * putter, since they use prefs directly; repeat calls only log a debug line. The single static
 * INSTANCE is registered as the change listener and forwards each changed key to the changes
 * signal.
 */
package com.lantarex.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lantarex.android.observer.SingleSignal;

public class PrefUtils implements SharedPreferences.OnSharedPreferenceChangeListener
{
	private static final PrefUtils INSTANCE = new PrefUtils();
	private static final String TAG = PrefUtils.class.getSimpleName();

	private static SharedPreferences prefs;
	public static final SingleSignal<String> changes = new SingleSignal<String>();


	public static void init(Context context)
	{
		if (prefs == null)
		{
			prefs = PreferenceManager.getDefaultSharedPreferences(context);
			prefs.registerOnSharedPreferenceChangeListener(INSTANCE);
		}
		else
		{
			Logger.logDebug(TAG, "PrefUtils already initialized.");
		}
	}

	public static int getInt(String key)
	{
		// A missing key reads as 0 here and as "" in getString.
		return prefs.getInt(key, 0);
	}

	public static String getString(String key)
	{
		return prefs.getString(key, "");
	}

	public static void putInt(String key, int value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key, value);
		editor.apply();
	}

	public static void putString(String key, String value)
	{
		SharedPreferences.Editor editor = prefs.edit();
		// A null or empty value removes the key, so getString returns "" either way; apply writes
		// asynchronously.
		if ((value == null) || (value.isEmpty()))
		{
			editor.remove(key);
		}
		else
		{
			editor.putString(key, value);
		}
		editor.apply();
	}


	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
	{
		changes.emitSingle(key);
	}
}
