package com.landicorp.android.eptapi.utils;

import android.os.SystemProperties;

/**
 * Terminal-wide settings read from system properties.
 */
public class SystemInfomation
{
	/**
	 * Log mode for Logger: 1 lets WARN and above only, anything else every level. Read from the
	 * system property "persist.sys.eptapi.logmode", 0 when unset.
	 */
	public static int getLogMode()
	{
		return SystemProperties.getInt("persist.sys.eptapi.logmode", 0);
	}
}
