package com.belbelix.sdk.vast.player.ui;

import android.annotation.SuppressLint;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A convenience builder class that creates {@link RelativeLayout.LayoutParams} instances for use with
 * {@link android.view.View#setLayoutParams(ViewGroup.LayoutParams)}
 */
public class RelativeLayoutParams {

    private Integer width, height;
    private Integer leftMargin, rightMargin, topMargin, bottomMargin;
    /**
     * Created lazily. As a set, adding the same verb twice applies it once, and the order in which
     * rules are applied is not fixed.
     */
    private Set<Integer> rules;
    private Map<Integer, Integer> rulesWithValue;

    /**
     * Adds a rule that can be used to build a {@link RelativeLayout.LayoutParams} instance.
     *
     * @param verb the rule to be added.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams addRule(Integer verb) {
        // Verbs added here take the platform's default value for the rule.
        if (rules == null) {
            rules = new HashSet<>();
        }

        rules.add(verb);

        return this;
    }

    /**
     * Adds a rule that can be used to build a {@link RelativeLayout.LayoutParams} instance.
     *
     * @param verb    the rule to be added.
     * @param subject the value for the rule.
     * @return this for fluent APIs.
     */
    @SuppressLint("UseSparseArrays")
    public RelativeLayoutParams addRule(Integer verb, int subject) {
        if (rulesWithValue == null) {
            rulesWithValue = new HashMap<>();
        }

        // A later call with the same verb replaces the earlier subject value.
        rulesWithValue.put(verb, subject);

        return this;
    }

    /**
     * Builds a {@link RelativeLayout.LayoutParams} instance using this class' set methods.
     *
     * @return a {@link RelativeLayout.LayoutParams} instance.
     */
    public RelativeLayout.LayoutParams build() {
        // Width and height are required; the build fails instead of guessing a size.
        if (width == null) {
            throw new IllegalArgumentException("width");
        }

        if (height == null) {
            throw new IllegalArgumentException("height");
        }

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
        if (rules != null && !rules.isEmpty()) {
            for (Integer verb : rules) {
                layoutParams.addRule(verb);
            }
        }

        // Rules with values are applied after plain rules, so a verb in both sets ends up with the
        // mapped subject.
        if (rulesWithValue != null && !rulesWithValue.isEmpty()) {
            for (Map.Entry<Integer, Integer> entry : rulesWithValue.entrySet()) {
                layoutParams.addRule(entry.getKey(), entry.getValue());
            }
        }

        // Only margins that were set override the zero defaults of the LayoutParams.
        if (leftMargin != null) {
            layoutParams.leftMargin = leftMargin;
        }

        if (rightMargin != null) {
            layoutParams.rightMargin = rightMargin;
        }

        if (topMargin != null) {
            layoutParams.topMargin = topMargin;
        }

        if (bottomMargin != null) {
            layoutParams.bottomMargin = bottomMargin;
        }

        return layoutParams;
    }

    /**
     * Sets the {@link RelativeLayout.LayoutParams#bottomMargin} value of the built {@link RelativeLayout.LayoutParams}.
     *
     * @param bottomMargin the {@link RelativeLayout.LayoutParams#bottomMargin} value to be set.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams setBottomMargin(Integer bottomMargin) {
        this.bottomMargin = bottomMargin;
        return this;
    }

    /**
     * Sets the height of the built {@link RelativeLayout.LayoutParams}.
     *
     * @param height the height of the built {@link RelativeLayout.LayoutParams}.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams setHeight(Integer height) {
        this.height = height;
        return this;
    }

    /**
     * Sets the {@link RelativeLayout.LayoutParams#leftMargin} value of the built {@link RelativeLayout.LayoutParams}.
     *
     * @param leftMargin the {@link RelativeLayout.LayoutParams#leftMargin} value to be set.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams setLeftMargin(Integer leftMargin) {
        this.leftMargin = leftMargin;
        return this;
    }

    /**
     * Sets the {@link RelativeLayout.LayoutParams#rightMargin} value of the built {@link RelativeLayout.LayoutParams}.
     *
     * @param rightMargin the {@link RelativeLayout.LayoutParams#rightMargin} value to be set.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams setRightMargin(Integer rightMargin) {
        this.rightMargin = rightMargin;
        return this;
    }

    /**
     * Sets the {@link RelativeLayout.LayoutParams#topMargin} value of the built {@link RelativeLayout.LayoutParams}.
     *
     * @param topMargin the {@link RelativeLayout.LayoutParams#topMargin} value to be set.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams setTopMargin(Integer topMargin) {
        this.topMargin = topMargin;
        return this;
    }

    /**
     * Sets the width of the built {@link RelativeLayout.LayoutParams}.
     *
     * @param width the width of the built {@link RelativeLayout.LayoutParams}.
     * @return this for fluent APIs.
     */
    public RelativeLayoutParams setWidth(Integer width) {
        this.width = width;
        return this;
    }
}
