/*
 * Holds the minimum level shared by the device and server channels; it starts at ERROR unless a
 * constructor or setLevel changes it.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.NonNull;

abstract class LoggingChannel {

    Level logLevel = Level.ERROR;

    LoggingChannel() {
    }

    LoggingChannel(@NonNull Level logLevel) {
        this.logLevel = logLevel;
    }

    Level getLevel() {
        return logLevel;
    }

    void setLevel(Level level) {
        logLevel = level;
    }
}
