package com.landicorp.android.eptapi.utils;

/**
 * A tag given as hex text and its value bytes.
 */
public class ParamPair
{
	public ParamPair(String key, byte[] value)
	{
		this.key = key;
		this.value = value;
	}
	public String getKey()
	{
		return key;
	}
	public byte[] getValue()
	{
		return value;
	}

    private String key;
    private byte[] value;
}
