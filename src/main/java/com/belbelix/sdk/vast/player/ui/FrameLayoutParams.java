package com.belbelix.sdk.vast.player.ui;

import android.widget.FrameLayout;

/**
 * A convenience builder class that creates {@link FrameLayout.LayoutParams} instances for use with
 * {@link android.view.View#setLayoutParams(ViewGroup.LayoutParams)}
 */
public class FrameLayoutParams {

    /**
     * Boxed values so that "not set" differs from zero; gravity is optional but width and height
     * are required.
     */
    private Integer width, height, gravity;

    /**
     * Builds a {@link FrameLayout.LayoutParams} instance using this class' set methods.
     *
     * @return a {@link FrameLayout.LayoutParams} instance.
     */
    public FrameLayout.LayoutParams build() {
        // Width and height have no default; a missing one fails the build with
        // IllegalArgumentException.
        if (width == null) {
            throw new IllegalArgumentException("width");
        }

        if (height == null) {
            throw new IllegalArgumentException("height");
        }

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(width, height);
        // When no gravity is set, the platform default from the LayoutParams constructor is kept.
        if (gravity != null) {
            layoutParams.gravity = gravity;
        }

        return layoutParams;
    }

    /**
     * Sets the {@link FrameLayout.LayoutParams#gravity} value of the built {@link FrameLayout.LayoutParams}.
     *
     * @param gravity the {@link FrameLayout.LayoutParams#gravity} value to be set.
     * @return this for fluent APIs.
     */
    public FrameLayoutParams setGravity(Integer gravity) {
        this.gravity = gravity;
        return this;
    }

    /**
     * Sets the height of the built {@link FrameLayout.LayoutParams}.
     *
     * @param height the height of the built {@link FrameLayout.LayoutParams}.
     * @return this for fluent APIs.
     */
    public FrameLayoutParams setHeight(Integer height) {
        this.height = height;
        return this;
    }

    /**
     * Sets the width of the built {@link FrameLayout.LayoutParams}.
     *
     * @param width the width of the built {@link FrameLayout.LayoutParams}.
     * @return this for fluent APIs.
     */
    public FrameLayoutParams setWidth(Integer width) {
        this.width = width;
        return this;
    }
}
