/*
 * Checked exception that carries a message and an action string, returning its own stored message
 * from getMessage.
 */
package com.belbelix.sdk.mraid;

public class MraidActionException extends Exception {
    private final String message;
    private final String action;

    public MraidActionException(String message, String action) {
        this.message = message;
        this.action = action;
    }

    public String getAction() {
        return action;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
