/*
 * Static string helpers: left padding, null and "null" normalisation, UTF-8 URL encoding and
 * decoding, formatting the current time, and HTML cleanup. htmlTagRemover strips tags first and
 * then hands the result to the private htmlconvert, which decodes hexadecimal character
 * references; most helpers return Empty or leave the text partly processed rather than throw.
 */
package com.sytalix.android.common;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringUtil
{
	public static final String Empty = "";
	public static final String Br = "\n";
	public static final String JsonNull = "null";

	/// <summary>
	/// 左側を指定文字で埋める
	/// </summary>
	/// <param name="val">対象の文字列</param>
	/// <param name="pad">埋める文字</param>
	/// <param name="digit">桁数</param>
	public static String padLeft(String val, String pad, int digit)
	{
		// Concatenating with Empty turns a null val into "null".
		String ret = Empty + val;
		int sub = digit - ret.length();
		if (sub > 0)
		{
			// Appends pad sub times in all, so padLeft("7", "0", 3) gives "007"; a longer pad
			// makes the result longer than digit.
			StringBuffer buf = new StringBuffer(sub).append(pad);
			for (int i = 1; i < sub; i++)
			{
				buf.append(pad);
			}
			ret = buf + ret;
		}
		return ret;
	}

	/// <summary>
	/// null→空に変換
	/// </summary>
	/// <param name="value">対象文字列</param>
	/// <returns>変換後文字列</returns>
	public static String null2string(String value)
	{
		// The literal text "null", as it appears in JSON, is also turned into Empty.
		if (value == null) value = Empty;
		else if (value.equals(JsonNull)) value = Empty;

		return value;
	}

	public static String url2encode(String value)
	{
		// Any exception leaves the result as Empty.
		String ret = Empty;
		try
		{
			ret = URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception ex)
		{
		}
		return ret;
	}

	public static String url2decode(String value)
	{
		String ret = Empty;
		try
		{
			// Decoding with ISO-8859-1 maps each escaped byte to one char; re-reading those bytes
			// as UTF-8 rebuilds multibyte characters, so "%C3%A9" becomes "é".
			ret = new String(URLDecoder.decode(value, "ISO-8859-1").getBytes("ISO-8859-1"), "UTF-8");
		}
		catch (Exception ex)
		{
		}
		return ret;
	}

	public static String date2string(String value)
	{
		long mTimeInMs = System.currentTimeMillis();

		java.sql.Date date = new java.sql.Date(mTimeInMs);
		// The pattern is used as given, so an invalid pattern throws from here.
		SimpleDateFormat sdf = new SimpleDateFormat(value);
		return sdf.format(date);
	}

	public static String htmlTagRemover(String str)
	{
		// The lazy match ends each tag at its first '>', and DOTALL lets a tag span line breaks.
		Pattern p = Pattern.compile("<.+?>", Pattern.DOTALL);
		Matcher m = p.matcher(str);
		String ret = m.replaceAll("");
		try
		{
			// If decoding throws, for instance on bad hex, the tag-stripped text is returned
			// undecoded.
			ret = StringUtil.htmlconvert(ret);
		}
		catch (Exception ex)
		{
		}

		return ret;
	}

	// Decodes hexadecimal numeric character references (&#xXXXX;)
	private static String htmlconvert(String srcNCRString)
	{
		String[] ncrStringSplit = srcNCRString.split("&#x");
		String ret = "";
		for (int i = 0; i < ncrStringSplit.length; i++)
			if (i > 0 && ncrStringSplit[i].indexOf(";") != -1)
			{
				// The hex code runs up to the first semicolon and the rest is appended as it is.
				// For example, "&#x41;bc; d" yields "Abc; d".
				int end = ncrStringSplit[i].indexOf(";");
				String code = ncrStringSplit[i].substring(0, end).trim();
				char c = (char) Integer.parseInt(code, 16);
				ret = ret + String.valueOf(c) + ncrStringSplit[i].substring(end + 1);
			}
			else
			{
				// Pieces without a reference are trimmed, so whitespace at their ends is lost.
				ret += ncrStringSplit[i].trim();
			}
		return ret;
	}

	public static String singlequote(String str)
	{
		// A null str gives "'null'".
		return '\'' + str + '\'';
	}
}
