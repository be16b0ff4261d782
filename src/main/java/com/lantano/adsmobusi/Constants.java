package com.lantano.adsmobusi;

/**
 * The settings an ad carries, as AdInfo names them.
 */
final class Constants {
    private Constants() {
    }

    /**
     * Each setting here has a single value.
     */
    enum AutoStates {
        AUTO_OFF
    }

    enum BannerSize {
        B320x50
    }

    enum BannerAutoPosition {
        BOTTOM
    }

    enum MuteStates {
        MUTE_OFF
    }
}
