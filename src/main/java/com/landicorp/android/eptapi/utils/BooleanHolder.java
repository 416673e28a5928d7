/*
 * Mutable holder for one boolean flag, which starts false until setFlag is called.
 */
package com.landicorp.android.eptapi.utils;

public class BooleanHolder
{
	public BooleanHolder()
	{}
	public void setFlag(boolean flag)
	{
		this.flag = flag;
	}
	public boolean getFlag()
	{
		return flag;
	}

    private boolean flag;
}
