package com.landicorp.android.eptapi.utils;

/**
 * Mutable int box for a value returned beside a status; the value is 0 until setValue is called.
 */
public class IntCallback
{
	public IntCallback()
	{}
	public void setValue(int value)
	{
		this.value = value;
	}
	public int getValue()
	{
		return value;
	}

    private int value;
}
