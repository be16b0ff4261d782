package com.dalvibex.sdk;

import android.util.Log;

/**
 * Writes the SDK's errors and messages to the device log.
 */
public class ErrorReporter
{
	public static void report(Exception e) {
		// The message is the exception's toString, or "null" for a null exception.
		Log.e("DalviBex", String.valueOf(e), e);
	}

	public static void info(String tag, String message) {
		Log.i(tag, message);
	}

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
