/*
 * Decides whether a view counts as visible under the given options.
 */
package com.belbelix.sdk.mediation;

import android.view.View;

public interface VisibilityChecker {

    boolean isVisible(View view, VisibilityOptions options);
}
