/*
 * Static logging facade. Each v, d, i, w, e and wtf call forwards its level, tag, message and
 * optional throwable to a replaceable LogPrinter and returns what it returns. The default printer
 * filters through isLoggable, then calls the matching android.util.Log method, using the throwable
 * overload only when one is given. Filtering combines a runtime minimum level with a log mode read
 * once from SystemInfomation. In mode 1, anything below LEVEL_WARN is dropped. A printer installed
 * with setPrinter replaces the default entirely and so bypasses this filter.
 */
package com.landicorp.android.eptapi.utils;

import android.util.Log;

public class Logger
{
	
	/**
	 * Levels are plain ordered integers; isLoggable compares them numerically, so this order
	 * defines severity.
	 */
	public static final int LEVEL_VERBOSE = 0;
	public static final int LEVEL_DEBUG = 1;
	public static final int LEVEL_INFO = 2;
	public static final int LEVEL_WARN = 3;
	public static final int LEVEL_ERROR = 4;
	public static final int LEVEL_WTF = 5;

	public interface LogPrinter
	{
		int println(int level, String tag,String text, Throwable e);
	}
	
	/**
	 * In mode 1 both conditions must hold; e.g. minLevel 0 in mode 1 still drops LEVEL_INFO, while
	 * minLevel 4 drops LEVEL_WARN in any mode.
	 */
	private static boolean isLoggable(int level)
    {
		if(logMode == 1)
		{
			if(level < Logger.LEVEL_WARN)
				return false;
		}
		return level >= minLevel; 
    }
	
	public static void setMinLevel(int level)
	{
		minLevel = level;
	}
	
	/**
	 * A null printer is ignored, so the printer field stays non-null for the logging methods that
	 * dereference it.
	 */
	public static void setPrinter(LogPrinter p)
	{
		if(p == null)
			return;
		printer = p;
	}
 
    public static int v( String tag, String msg) {
		return printer.println(Logger.LEVEL_VERBOSE, tag,msg,null);
	}
    
    public static int v( String tag, String msg, Throwable e) {
    	return printer.println(Logger.LEVEL_VERBOSE, tag,msg ,e);
	}

	public static int d( String tag, String msg) {
		return printer.println(Logger.LEVEL_DEBUG, tag,msg,null);
	}

	public static int d( String tag, String msg, Throwable e) {
		return printer.println(Logger.LEVEL_DEBUG, tag,msg ,e);
	}

	 
    public static int w( String tag, String msg) {
		return printer.println(Logger.LEVEL_WARN, tag,msg,null);
	}

    public static int w( String tag, String msg, Throwable e) {
    	return printer.println(Logger.LEVEL_WARN, tag,msg ,e);
	}

	 
    public static int e( String tag, String msg) {
		return printer.println(Logger.LEVEL_ERROR, tag,msg,null);
	}

	public static int e( String tag, String msg, Throwable e) {
		return printer.println(LEVEL_ERROR, tag,msg ,e);
	}

	public static int i( String tag, String msg) {
		return printer.println(Logger.LEVEL_INFO, tag,msg,null);
	}

	
	public static int i( String tag, String msg, Throwable e) {
		return printer.println(Logger.LEVEL_INFO, tag,msg ,e);
	
	}

	public static int wtf( String tag, String msg) {
		return printer.println(Logger.LEVEL_WTF, tag,msg,null);
	
	}

	public static int wtf( String tag, String msg, Throwable e) {
		return printer.println(Logger.LEVEL_WTF, tag,msg ,e);
	}

	private static int minLevel = 0;
	/**
	 * This is read once during class initialisation, so later changes to the system setting are
	 * not seen.
	 */
	private static int logMode = SystemInfomation.getLogMode();
	private static LogPrinter printer = new LogPrinter()
	{

		@Override
		public int println(int level, String tag, String text, Throwable e)
		{
			// Filtered messages return 0, the same value an unknown level gets after the switches.
			if (!isLoggable(level))
				return 0;

			// Only the throwable overloads of Log receive e, so a null throwable takes the
			// two-argument calls below.
			if (e != null)
			{
				switch (level)
				{
				case Logger.LEVEL_VERBOSE:
					return Log.v(tag, text, e);
				case Logger.LEVEL_DEBUG:
					return Log.d(tag, text, e);
				case Logger.LEVEL_INFO:
					return Log.i(tag, text, e);
				case Logger.LEVEL_WARN:
					return Log.w(tag, text, e);
				case Logger.LEVEL_ERROR:
					return Log.e(tag, text, e);
				case Logger.LEVEL_WTF:
					return Log.wtf(tag, text, e);
				}
			}
			else
			{
				switch (level)
				{
				case Logger.LEVEL_VERBOSE:
					return Log.v(tag, text);
				case Logger.LEVEL_DEBUG:
					return Log.d(tag, text);
				case Logger.LEVEL_INFO:
					return Log.i(tag, text);
				case Logger.LEVEL_WARN:
					return Log.w(tag, text);
				case Logger.LEVEL_ERROR:
					return Log.e(tag, text);
				case Logger.LEVEL_WTF:
					return Log.wtf(tag, text);
				}
			}
			
			// This is reached only for a level outside 0 to 5, which no switch case covers.
			return 0;

		}

	};
}
