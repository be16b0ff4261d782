/*
 * Writes SDK log messages to Android logcat under one fixed tag. Each method prints when its level
 * is at or above the channel's minimum level, or when logcat reports the tag loggable at that
 * priority. That means a device-side tag setting can turn on output the level alone would filter
 * out.
 */
package com.belbelix.sdk.logger;

import android.util.Log;

class DeviceLoggingChannel extends LoggingChannel {

    private static final String TAG = "Belbelix_SDK";

    /**
     * Logs verbose messages
     */
    void verbose(String message, String... extra) {
        if (Level.VERBOSE.ordinal() >= logLevel.ordinal() || Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, message);
        }
    }

    /**
     * Log the debug messages, split into numbered parts when longer than LOGGER_ENTRY_MAX_LEN
     */
    void debug(String message, String... extra) {
        if (Level.DEBUG.ordinal() >= logLevel.ordinal() || Log.isLoggable(TAG, Log.DEBUG)) {
            final int LOGGER_ENTRY_MAX_LEN = 4000;
            // Number of full 4000-character chunks. For example, a 9000-character message gives 2,
            // so parts 0 to 2 cover 0-4000, 4000-8000 and 8000-9000, while a message under 4000
            // characters gives 0 and is printed in one call.
            final int HIGHER_LIMIT = message.length() / LOGGER_ENTRY_MAX_LEN;
            if (HIGHER_LIMIT > 0) {
                Log.d(TAG, "Chunk message follow : " + message.length());
                for (int i = 0; i <= HIGHER_LIMIT; i++) {
                    Log.d(TAG, "Part_" + i + "_" + HIGHER_LIMIT + ": " + message.substring(
                            i * LOGGER_ENTRY_MAX_LEN,
                            Math.min((i + 1) * LOGGER_ENTRY_MAX_LEN, message.length())));
                }
            } else {
                Log.d(TAG, message);
            }
        }
    }

    /**
     * Log the info messages as a String
     */
    void info(String message, String... extra) {
        if (Level.INFO.ordinal() >= logLevel.ordinal() || Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, message);
        }
    }

    /**
     * Log warning messages
     */
    void warn(String message, String... extra) {
        if (Level.WARN.ordinal() >= logLevel.ordinal() || Log.isLoggable(TAG, Log.WARN)) {
            Log.w(TAG, message);
        }
    }

    /**
     * Logs the error messages
     */
    void error(String errorString, Throwable t, String... extra) {
        if (Level.ERROR.ordinal() >= logLevel.ordinal() || Log.isLoggable(TAG, Log.ERROR)) {
            // The throwable's stack trace is written to logcat along with the message.
            Log.e(TAG, errorString, t);
        }
    }
}
