package com.landicorp.android.eptapi.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;

/**
 * Text to and from the terminal's bytes, GBK (GB2312 and ASCII) by default.
 */
public class StringCodec
{
	private static final Charset GBK = Charset.forName("GBK");

	public static byte[] encode(String text)
	{
		return text.getBytes(GBK);
	}

	/**
	 * Null or empty bytes give "".
	 */
	public static String decode(byte[] bytes)
	{
		if(bytes == null || bytes.length == 0)
			return "";
		return new String(bytes, GBK);
	}

	/**
	 * The first of UTF-8 and GBK that decodes the bytes without error, or null for binary data
	 * (bytes that neither decodes, or control bytes other than tab, CR and LF).
	 */
	public static String detectCharset(byte[] bytes)
	{
		if(bytes == null)
			return null;
		for(byte b : bytes)
		{
			if((b >= 0 && b < 0x20 && b != '\t' && b != '\r' && b != '\n') || b == 0x7F)
				return null;
		}
		for(String name : new String[] {"UTF-8", "GBK"})
		{
			try
			{
				Charset.forName(name).newDecoder().decode(ByteBuffer.wrap(bytes));
				return name;
			}
			catch (CharacterCodingException e)
			{
			}
		}
		return null;
	}
}
