/*
 * Converts a KeyValueStore to and from one string of key=value pairs separated by ';', and turns a
 * list of strings into ';'-terminated entries. Newline, NUL and DEL are written as the backslash
 * escapes n, 0 and d. Backslash and ';' get a leading backslash, and so does '=' inside keys.
 * decode reverses the pair format, reading an escaped character literally unless it is n, 0 or d.
 */
package com.lantarex.android.util;

import java.util.List;
import java.util.Vector;

public class StringCodec
{
	public static String encode(KeyValueStore hm)
	{
		String		key;
		String		str;
		char		ch;
		StringBuilder	sb = new StringBuilder();
	
		for (int idx = 0; idx < hm.size(); idx++)
		{
			key = hm.keyAt(idx);
			str = hm.get(key);			
			if (sb.length() > 0)
				sb.append(";");

			for (int c = 0, ll = key.length(); c < ll; ++c)
			{
				ch = key.charAt(c);				
				switch (ch)
				{					
					case '\n':
						sb.append("\\n");
						break;

					case '\0':
						sb.append("\\0");
						break;

					case (char)127:
						sb.append("\\d");
						break;

					default:
						if ((ch == '\\') || (ch == '=') || (ch == ';'))
							sb.append('\\');
						sb.append(ch);
						break;
				}
			}
			// Values need no escaped '=' because decode treats only the first unescaped '=' of a
			// pair as the separator; key "a=b" with value "x;y" encodes as a\=b=x\;y.
			sb.append("=");						
			for (int c = 0, ll2 = str.length(); c < ll2; ++c)
			{
				ch = str.charAt(c);
				switch (ch)
				{
					case '\n':
						sb.append("\\n");
						break;
					case '\0':
						sb.append("\\0");
						break;
					case (char)127:
						sb.append("\\d");
						break;
					default:
						if ((ch == '\\') || (ch == ';'))
							sb.append('\\');
						sb.append(ch);
						break;
				}
			}
		}
		// No ';' follows the last pair, because decode adds one.
		return sb.toString();
	}
	
	public static String encodeList(List<String> l)
	{		
		return encodeVector(new Vector<String>(l));
	}
	
	public static String encodeVector(Vector<String> s) 
	{
		char		ch;
		String		line;
		StringBuilder	sb = new StringBuilder();
		
		for (int idx = 0, ss=s.size(); idx < ss; ++idx)
		{
			line = s.elementAt(idx);
			// A null element adds only its ';' terminator, so ["a", null, "b;c"] becomes a;;b\;c;.
			if (line != null)
			{				
				for (int c = 0, ll = line.length(); c < ll; ++c)
				{
					ch = line.charAt(c);				
					switch (ch)
					{					
						case '\n':
							sb.append("\\n");
							break;

						case '\0':
							sb.append("\\0");
							break;

						case (char)127:
							sb.append("\\d");
							break;

						default:
							if ((ch == ';') || (ch == '\\'))
								sb.append('\\');
							sb.append(ch);							
							break;
					}
				}
			}				
			sb.append(";");
		}
		return sb.toString();
	}
	
	public static KeyValueStore decode(String s) 
	{	  
		KeyValueStore ss = new KeyValueStore();
		StringBuilder lastKey = new StringBuilder();
		StringBuilder lastVal = new StringBuilder();
		char		ch,uch;	
		boolean inKey = true;

		// The appended ';' ends the last pair; an empty input leaves only that ';' in key mode, so
		// the result is an empty store.
		StringBuilder strBuf = new StringBuilder(s).append(";");

		for (int c = 0, ll=strBuf.length(); c < ll; ++c)
		{
			ch = strBuf.charAt(c);

			if (inKey)      // in the midst of the key
			{                
				if (ch == '\\') 
				{           // an escaped char
					uch=strBuf.charAt(++c);

					switch (uch) 
					{
						case 'n':
							uch = '\n';
							break;
						case '0':
							uch = 0;
							break;
						case 'd':
							uch = 127;
							break;
					}
					lastKey.append(uch);
				}                 
				else if (ch=='=')     // key is done
				{
					inKey=false;
				}
				else 
				{				   // a normal character
					// A ';' seen in key mode stays in the key, so text without '=' merges into the
					// next key: "a;b=c" yields key "a;b".
					lastKey.append(ch);                     
				} 
			}
			else              // in the midst of the value
			{
				if(ch=='\\')   // an escape char
				{            
					uch=strBuf.charAt(++c);

					switch (uch) 
					{
						case 'n':
							uch = '\n';
							break;
						case '0':
							uch = 0;
							break;
						case 'd':
							uch = 127;
							break;
					}

					lastVal.append(uch);
				}
				else if(ch==';')  // value is done
				{
					// When a key repeats, put keeps the last value.
					ss.put(lastKey.toString(),lastVal.toString());

					lastKey.setLength(0);
					lastVal.setLength(0);
					inKey=true;
				}
				else                  // a normal character
				{
					lastVal.append(ch);
				}
			}              
		}
		return ss;
	}
}
