package com.belbelix.sdk.logger;

/**
 * The SDK's log, written to the device log channel.
 */
public final class Logger {

    private static final DeviceLoggingChannel deviceChannel = new DeviceLoggingChannel();

    private Logger() {
    }

    public static void debug(String message) {
        deviceChannel.debug(message);
    }

    public static void error(String message) {
        // No throwable is passed, so error entries carry only the message.
        deviceChannel.error(message, null);
    }
}
