/*
 * Native ad view for feed layouts whose BUILDER inflates the feed template and binds its child
 * views (icon, media, text, title, call to action, rating, ad choices, attribution, cover image)
 * to the NativeAdView slots. On each measure, onMeasure sizes the cover image to the full given
 * width at a 16:9 ratio, capped by a dimension resource, before the normal measure runs.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

@Keep
public class FeedNativeAdView extends NativeAdView {

    /**
     * Builder used to create {@link FeedNativeAdView}s.
     * It can be supplied to {@link NativeAdPool#load(Context, String, Builder)} in order to provide a
     * {@link FeedNativeAdView} as the adView to be filled.
     */
    public static final Builder BUILDER = new Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup rootView) {
            return inflateFeedAdView(context, rootView);
        }

        // The root of the inflated layout must be a FeedNativeAdView or the cast throws; passing
        // rootView with false supplies layout params without attaching the view.
        public FeedNativeAdView inflateFeedAdView(Context context, ViewGroup rootView) {
            FeedNativeAdView adView = (FeedNativeAdView) LayoutInflater.from(context).inflate(
                    R.layout.avo_nativead_feed, rootView, false
            );

            adView.setIconView(R.id.native_ad_icon);
            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);
            // The template must contain native_ad_image, otherwise the next line throws on null;
            // adjustViewBounds keeps the image's own aspect inside the size set in onMeasure.
            ImageView adImage = adView.findViewById(R.id.native_ad_image);
            adImage.setAdjustViewBounds(true);
            adView.setCoverImageView(adImage);
            return adView;
        }
    };


    public FeedNativeAdView(Context context) {
        super(context);
    }

    public FeedNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FeedNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Skipped when there is no cover image or the width spec carries size 0, leaving measurement
     * entirely to the parent class.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        ImageView coverImageView = getCoverImageView();

        if (coverImageView != null && parentWidth > 0) {
            // forces the ImageView to have 16:9 aspect ratio
            int mediaMeasuredHeight = (int) (parentWidth * 0.5625f);
            int maxMediaMeasuredHeight =
                    coverImageView.getResources().getDimensionPixelSize(
                            R.dimen.avo_nativead_feed_media_max_height
                    );
            mediaMeasuredHeight =
                    mediaMeasuredHeight > maxMediaMeasuredHeight ? maxMediaMeasuredHeight : mediaMeasuredHeight;

            // Updating the layout params as well as measuring keeps the image at this size when
            // the parent class measures children again.
            coverImageView.getLayoutParams().width = parentWidth;
            coverImageView.getLayoutParams().height = mediaMeasuredHeight;
            coverImageView.measure(
                    MeasureSpec.makeMeasureSpec(parentWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mediaMeasuredHeight, MeasureSpec.EXACTLY)
            );
        }

        // Runs after the image is sized, so the layout measures around the fixed 16:9 image.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
