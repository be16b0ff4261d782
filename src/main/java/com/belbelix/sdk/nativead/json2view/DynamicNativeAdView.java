/*
 * Builds a native ad view from a JSON layout template picked by the device's current orientation.
 * The public inflate looks up the layout for that orientation, and the private inflate passes it
 * to DynamicLayoutInflater together with the NativeAdViews holder class. It then moves the created
 * view's layout params and children into this instance and registers each holder field as an ad
 * asset view through the NativeAdView setters. The parent stored by the (Context, ViewGroup)
 * constructor, which BUILDER uses, is what the inflater receives; views made by the other
 * constructors pass a null parent.
 */
package com.belbelix.sdk.nativead.json2view;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.belbelix.sdk.json2view.DynamicLayoutTemplate;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.NativeAdView;

import org.json.JSONObject;

@Keep
public class DynamicNativeAdView extends NativeAdView {

    /**
     * Factory that binds the hosting parent to each new view, so a later inflate can hand that
     * parent to DynamicLayoutInflater.
     */
    public static final Builder BUILDER = new Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup parent) {
            return new DynamicNativeAdView(context, parent);
        }
    };

    /**
     * Set only by the (Context, ViewGroup) constructor and null for the other three constructors.
     */
    private ViewGroup parent;

    public DynamicNativeAdView(Context context) {
        super(context);
    }

    public DynamicNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public DynamicNativeAdView(Context context, ViewGroup parent) {
        super(context);
        this.parent = parent;
    }

    /**
     * The Configuration orientation value (portrait or landscape) selects the layout. A null
     * layout logs an error and leaves this view untouched and empty.
     */
    public void inflate(Context ctx, DynamicLayoutTemplate template) {
        final int orientation = ctx.getResources().getConfiguration().orientation;
        final JSONObject settings = template.getLayout(orientation);
        if (settings == null) {
            Logger.error("No template found for DynamicNativeAdView");
            return;
        }
        this.inflate(ctx, settings);
    }

    private void inflate(Context context, JSONObject settings) {
        final View templateView = DynamicLayoutInflater.
                createView(context, settings, parent, NativeAdViews.class);

        // Asset views are reached only through the tag, so the inflated root must be a
        // NativeAdView whose tag is a NativeAdViews holder. Otherwise the method logs and returns
        // without adding children or setting any asset view.
        if (!(templateView instanceof NativeAdView) ||
                !(templateView.getTag() instanceof NativeAdViews)) {
            Logger.error("Fail to create DynamicNativeView");
            return;
        }

        final NativeAdView nativeAdView = (NativeAdView) templateView;
        // Copies the template root's layout params so this view takes the size the template
        // declares.
        setLayoutParams(nativeAdView.getLayoutParams());

        // Move the inflated children into this view; each removal shifts the rest down, so the
        // first child is always the next one
        for (int i = 0, count = nativeAdView.getChildCount(); i < count; i++) {
            final View child = nativeAdView.getChildAt(0);
            if (child != null) {
                nativeAdView.removeView(child);
                this.addView(child);
            }
        }

        // A holder field whose view the template does not provide keeps its default null, and that
        // null is what the matching setter receives.
        final NativeAdViews nativeAdViews = (NativeAdViews) templateView.getTag();
        setIconView(nativeAdViews.icon);
        setMediaContainerView(nativeAdViews.mediaContainer);
        setCoverImageView(nativeAdViews.coverImage);
        setTextView(nativeAdViews.text);
        setTitleView(nativeAdViews.title);
        setCallToActionView(nativeAdViews.callToAction);
        setStarRatingView(nativeAdViews.starRating);
        setAdChoiceContainerView(nativeAdViews.adChoicesContainer);
        setAdChoiceIconView(nativeAdViews.adChoicesIcon);
        setAdAttributionView(nativeAdViews.attribution);
    }

    private static class NativeAdViews {

        @DynamicViewId(id = "native_ad_icon")
        public ImageView icon;

        @DynamicViewId(id = "native_ad_media_container")
        public ViewGroup mediaContainer;

        @DynamicViewId(id = "native_ad_image")
        public ImageView coverImage;

        @DynamicViewId(id = "native_ad_text")
        public TextView text;

        @DynamicViewId(id = "native_ad_title")
        public TextView title;

        @DynamicViewId(id = "native_ad_call_to_action")
        public TextView callToAction;

        @DynamicViewId(id = "native_ad_star_rating")
        public RatingBar starRating;

        @DynamicViewId(id = "native_ad_choices_container")
        public ViewGroup adChoicesContainer;

        @DynamicViewId(id = "native_ad_choices_icon")
        public ImageView adChoicesIcon;

        @DynamicViewId(id = "native_ad_attribution")
        public TextView attribution;

        public NativeAdViews() {}
    }
}
