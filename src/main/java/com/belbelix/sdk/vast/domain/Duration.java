/*
 * Turns a VAST time into milliseconds. Hours and minutes must be integers, and the seconds may
 * carry a fraction.
 */
package com.belbelix.sdk.vast.domain;

/**
 * A VAST time value, "HH:MM:SS" or "HH:MM:SS.mmm".
 */
public final class Duration {

    public final long millis;

    private Duration(long millis) {
        this.millis = millis;
    }

    /**
     * Null for a missing or unreadable time.
     */
    static Duration parse(String time) {
        if (time == null) {
            return null;
        }
        final String[] parts = time.trim().split(":");
        // "00:15" has two parts and gives null, as does any text without exactly three parts.
        if (parts.length != 3) {
            return null;
        }
        try {
            // For example, "01:02:03.5" gives 3600 + 120 + 3.5 = 3723.5 seconds, rounded to
            // 3723500 ms.
            final double seconds = Integer.parseInt(parts[0]) * 3600
                    + Integer.parseInt(parts[1]) * 60
                    + Double.parseDouble(parts[2]);
            return new Duration(Math.round(seconds * 1000));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
