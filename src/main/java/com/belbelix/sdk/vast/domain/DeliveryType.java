package com.belbelix.sdk.vast.domain;

/**
 * A media file's delivery attribute.
 */
public enum DeliveryType {
    STREAMING,
    PROGRESSIVE;

    /**
     * Null for a missing or unknown delivery.
     */
    static DeliveryType parse(String delivery) {
        // Case-insensitive; a null delivery matches neither name and gives null.
        if ("streaming".equalsIgnoreCase(delivery)) {
            return STREAMING;
        }
        return "progressive".equalsIgnoreCase(delivery) ? PROGRESSIVE : null;
    }
}
