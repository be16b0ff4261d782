package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Full-screen template that adds a close button to the feed-style views.
 */
@Keep
public class FullscreenNativeAdView extends NativeAdView {

    View closeBtn;
    View.OnClickListener onCloseBtnListener;

    /**
     * Builder used to create {@link FullscreenNativeAdView}s.
     * It can be supplied to {@link NativeAdPool#load(Context, String, Builder)} in order to provide a
     * {@link FullscreenNativeAdView} as the adView to be filled.
     */
    public static final Builder BUILDER = new Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup rootView) {
            return inflateFullscreenAdView(context, rootView);
        }

        public FullscreenNativeAdView inflateFullscreenAdView(Context context, ViewGroup rootView) {
            FullscreenNativeAdView adView = (FullscreenNativeAdView) LayoutInflater.from(context).inflate(
                    R.layout.avo_nativead_fullscreen, rootView, false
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
            ImageView adImage = adView.findViewById(R.id.native_ad_image);
            adImage.setAdjustViewBounds(true);
            adView.setCoverImageView(adImage);
            // Called last so the button is looked up after inflation and gets any listener already
            // set.
            adView.setCloseBtn(R.id.native_ad_self_close);
            return adView;
        }
    };


    public FullscreenNativeAdView(Context context) {
        super(context);
    }

    public FullscreenNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullscreenNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Assigns the close button view and attaches the current close listener to it.
     *
     * @param closeBtnId the id of the close button view
     */
    public void setCloseBtn(int closeBtnId) {
        closeBtn = findViewById(closeBtnId);
        if (closeBtn != null) {
            closeBtn.setOnClickListener(onCloseBtnListener);
        }
    }

    /**
     * Sets the click listener for the {@link #closeBtn} view.
     *
     * @param onCloseBtnListener the click listener for the close button.
     */
    void setCloseBtnListener(View.OnClickListener onCloseBtnListener) {
        this.onCloseBtnListener = onCloseBtnListener;
        if (closeBtn != null) {
            // if the close button is already inflated to the adView,
            // update the listener immediately
            closeBtn.setOnClickListener(onCloseBtnListener);
        }
    }
}
