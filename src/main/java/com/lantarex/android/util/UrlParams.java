/*
 * Collects parameters in a HashMap and renders them as an application/x-www-form-urlencoded
 * string, with each key and value UTF-8 URL-encoded and pairs joined by '&'. Pair order follows
 * HashMap iteration, not insertion, and putting a key again replaces its value. If encoding fails,
 * the result is "".
 */
package com.lantarex.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class UrlParams
{
	private HashMap<String, String> params = new HashMap<String, String>();

	public void put(String key, String value)
	{
		params.put(key, value);
	}

	@Override
	public String toString()
	{
		String str = "";
		StringBuilder sb = new StringBuilder();

		try
		{
			for (Map.Entry<String, String> entry : params.entrySet())
			{
				if (sb.length() > 0)
					sb.append('&');
				sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
				sb.append('=');
				sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
			}
			
			str = sb.toString();
		}
		catch (UnsupportedEncodingException ex)
		{
			Logger.logWarning(this, ex);
		}

		return str;
	}
}
