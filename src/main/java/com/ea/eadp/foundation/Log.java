/*
 * Wraps android.util.Log with printf-style formatting: each level method passes its priority to
 * one private println, which formats only when arguments are given and appends the stack trace of
 * a trailing Throwable.
 */
package com.ea.eadp.foundation;

/**
 * Formatted logging to android.util.Log. A Throwable given as the last argument is logged with
 * its stack trace.
 */
public class Log
{
	/*
	 ******************************
	 * STATIC METHODS
	 ******************************
	 */

	public static void verbose(final String tag, final String format, final Object... args)
	{
		println(android.util.Log.VERBOSE, tag, format, args);
	}

	public static void debug(final String tag, final String format, final Object... args)
	{
		println(android.util.Log.DEBUG, tag, format, args);
	}

	public static void info(final String tag, final String format, final Object... args)
	{
		println(android.util.Log.INFO, tag, format, args);
	}

	public static void warn(final String tag, final String format, final Object... args)
	{
		println(android.util.Log.WARN, tag, format, args);
	}

	public static void error(final String tag, final String format, final Object... args)
	{
		println(android.util.Log.ERROR, tag, format, args);
	}

	private static void println(final int priority, final String tag, final String format, final Object... args)
	{
		// With no arguments the format is logged unchanged, so warn(TAG, "100% done") is not
		// parsed as a format string.
		String message = args.length == 0 ? format : String.format(format, args);
		// The trailing Throwable still fills a format placeholder if one exists, and its stack
		// trace is then added on a new line.
		if (args.length > 0 && args[args.length - 1] instanceof Throwable)
		{
			message += "\n" + android.util.Log.getStackTraceString((Throwable) args[args.length - 1]);
		}

		android.util.Log.println(priority, tag, message);
	}
}
