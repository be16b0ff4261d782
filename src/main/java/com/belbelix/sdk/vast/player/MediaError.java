package com.belbelix.sdk.vast.player;

/**
 * A media player failure; VastPlayer maps its code to a VAST error code.
 */
public class MediaError {

    /** The media could not be opened (VAST 401). */
    static final int NOT_FOUND = 0;
    /** The media could not be played (VAST 405). */
    static final int UNPLAYABLE = 1;
    /** The media timed out (VAST 402). */
    static final int TIMEOUT = 2;
    /** Any other failure (VAST 900). */
    static final int UNDEFINED = 3;

    private final int code;

    /**
     * code is one of the four constants above.
     */
    MediaError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
