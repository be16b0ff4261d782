package com.belbelix.sdk.mediation;

public class VisibilityOptions {

    /**
     * The share of the view's area, in percent, that must be on screen for it to count as
     * visible.
     */
    final int minVisiblePercent;

    /**
     * The range is not checked; the checker multiplies this by the view's area.
     */
    public VisibilityOptions(int minVisiblePercent) {
        this.minVisiblePercent = minVisiblePercent;
    }
}
