/*
 * Log levels in ascending severity, so channels filter messages by comparing ordinals.
 */
package com.belbelix.sdk.logger;

import android.support.annotation.Nullable;
import android.text.TextUtils;

public enum Level {

    PRIVATE,

    VERBOSE,

    DEBUG,

    INFO,

    WARN,

    ERROR;

    @Nullable
    public static Level parse(@Nullable String levelString) {
        // Names match case-insensitively; a null, empty or unknown string yields null.
        if (!TextUtils.isEmpty(levelString)) {
            for (final Level level : Level.values()) {
                if (level.name().equalsIgnoreCase(levelString)) {
                    return level;
                }
            }
        }
        return null;
    }
}
