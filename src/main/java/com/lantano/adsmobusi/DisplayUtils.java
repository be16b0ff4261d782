package com.lantano.adsmobusi;

import android.content.Context;

final class DisplayUtils {
    private DisplayUtils() {
    }

    /**
     * Converts density-independent pixels to screen pixels, e.g. 50 dp on a density-3 screen
     * gives 150.
     */
    static int dpToPx(Context context, int dp) {
        // Rounds to the nearest pixel, e.g. 15 dp at density 1.5 gives 23.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
