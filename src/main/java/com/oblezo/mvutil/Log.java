/*
 * Wraps android.util.Log with one process-wide minimum level and prefixes each logged message with
 * the local time as HH:MM:SS,mmm. Each level method compares the static logLevel with its own
 * level and returns 0 without logging when filtered out; otherwise it passes the stamped text to
 * the matching platform call and returns that call's result. The stamping reuses the last
 * formatted second through shared static fields.
 */
package com.oblezo.mvutil;

import java.util.Calendar;
import java.util.Date;

public class Log {
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	/**
	 * Higher than every platform level, so once set, each level method's check is true and nothing
	 * is logged.
	 */
	public static final int NONE = 100;

	private static long previousTime;
	/**
	 * Defaults to DEBUG, so the v methods log nothing until setLogLevel lowers it to VERBOSE.
	 */
	private static int logLevel = DEBUG;
	private static final Calendar calendar = Calendar.getInstance();
	/**
	 * Cached "HH:MM:SS," text for the second stored in previousTime; it is only read while that
	 * second matches.
	 */
	private static final char[] previousTimeWithoutMillis = new char[ /* HH:MM:SS, */9];

	public static void setLogLevel(int logLevel) {
		switch (logLevel) {
			case VERBOSE:
			case DEBUG:
			case INFO:
			case WARN:
			case ERROR:
			case NONE:
				Log.logLevel = logLevel;
				break;
			default:
				throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + logLevel);
		}
	}

	public static boolean isLoggable(String tag, int level) {
		// Ignores logLevel; only NONE is answered here, and other levels defer to the platform's
		// per-tag check.
		return level == NONE ? false : android.util.Log.isLoggable(tag, level);
	}

	public static String getStackTraceString(Throwable tr) {
		return android.util.Log.getStackTraceString(tr);
	}

	public static int v(String tag, String msg) {
		return logLevel > VERBOSE ? 0 : android.util.Log.v(tag, addCurrentTime(msg));
	}

	public static int v(String tag, String msg, Throwable tr) {
		return logLevel > VERBOSE ? 0 : android.util.Log.v(tag, addCurrentTime(msg), tr);
	}

	public static int d(String tag, String msg) {
		return logLevel > DEBUG ? 0 : android.util.Log.d(tag, addCurrentTime(msg));
	}

	public static int d(String tag, String msg, Throwable tr) {
		return logLevel > DEBUG ? 0 : android.util.Log.d(tag, addCurrentTime(msg), tr);
	}

	public static int i(String tag, String msg) {
		return logLevel > INFO ? 0 : android.util.Log.i(tag, addCurrentTime(msg));
	}

	public static int i(String tag, String msg, Throwable tr) {
		return logLevel > INFO ? 0 : android.util.Log.i(tag, addCurrentTime(msg), tr);
	}

	public static int w(String tag, String msg) {
		return logLevel > WARN ? 0 : android.util.Log.w(tag, addCurrentTime(msg));
	}

	public static int w(String tag, String msg, Throwable tr) {
		return logLevel > WARN ? 0 : android.util.Log.w(tag, addCurrentTime(msg), tr);
	}

	public static int e(String tag, String msg) {
		return logLevel > ERROR ? 0 : android.util.Log.e(tag, addCurrentTime(msg));
	}

	public static int e(String tag, String msg, Throwable tr) {
		return logLevel > ERROR ? 0 : android.util.Log.e(tag, addCurrentTime(msg), tr);
	}

	private static String addCurrentTime(String msg) {
		StringBuilder sbuf = new StringBuilder();
		final Date date = new Date();
		final long now = date.getTime();
		final int millis = (int) (now % 1000);
		// Subtracting millis truncates to the whole second: now 12345 gives millis 345 and key
		// 12000, so later calls within that second skip the Calendar work.
		if (now - millis == previousTime) {
			sbuf.append(previousTimeWithoutMillis);
		} else {
			calendar.setTime(date);
			int start = sbuf.length();
			int hour = calendar.get(Calendar.HOUR_OF_DAY);
			if (hour < 10) {
				sbuf.append('0');
			}
			sbuf.append(hour);
			sbuf.append(':');
			int mins = calendar.get(Calendar.MINUTE);
			if (mins < 10) {
				sbuf.append('0');
			}
			sbuf.append(mins);
			sbuf.append(':');
			int secs = calendar.get(Calendar.SECOND);
			if (secs < 10) {
				sbuf.append('0');
			}
			sbuf.append(secs);
			sbuf.append(',');
			// Copies the nine chars just built into the cache before previousTime marks it as
			// current.
			sbuf.getChars(start, sbuf.length(), previousTimeWithoutMillis, 0);
			previousTime = (now - millis);
		}
		//Add millis
		if (millis < 100) {
			sbuf.append('0');
		}
		if (millis < 10) {
			sbuf.append('0');
		}
		sbuf.append(millis);

		// A message containing a newline starts on its own line after the stamp; otherwise a space
		// separates them.
		sbuf.append(msg.indexOf('\n') != -1 ? '\n' : ' ');

		sbuf.append(msg);
		return sbuf.toString();
	}
}
