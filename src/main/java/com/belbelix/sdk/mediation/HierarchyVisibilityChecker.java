package com.belbelix.sdk.mediation;

import android.graphics.Rect;
import android.view.View;

/**
 * A view is visible when it and all its parents are shown, and at least the options' share of its
 * area is on screen.
 */
public class HierarchyVisibilityChecker implements VisibilityChecker {

    @Override
    public boolean isVisible(View view, VisibilityOptions options) {
        final Rect visibleRect = new Rect();
        // getGlobalVisibleRect returns false when no part of the view is on screen.
        if (!view.isShown() || !view.getGlobalVisibleRect(visibleRect)) {
            return false;
        }
        final long area = (long) view.getWidth() * view.getHeight();
        // Zero area never counts as visible. Longs keep the products from overflowing. Example: a
        // 100x100 view with 50x100 on screen gives 5000*100 >= 10000*50, so it passes at 50%.
        return area > 0
                && (long) visibleRect.width() * visibleRect.height() * 100 >= area * options.minVisiblePercent;
    }
}
