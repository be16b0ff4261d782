package com.belbelix.sdk.vast.domain;

import java.io.IOException;

/**
 * A VAST document that lacks its version or any ad.
 */
public class InvalidVastException extends IOException {

    public InvalidVastException(String message) {
        // As an IOException, it reaches the same catch blocks as read failures.
        super(message);
    }
}
