/*
 * Native ad view for list rows; its BUILDER inflates the list template and binds icon, text,
 * title, call to action, star rating, ad choices and attribution views, with no media container or
 * cover image. Measuring is inherited unchanged.
 */
package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;

@Keep
public class ListNativeAdView extends NativeAdView {


    /**
     * Builder used to create {@link ListNativeAdView}s.
     * It can be supplied to {@link NativeAdPool#load(Context, String, Builder)} in order to provide a
     * {@link ListNativeAdView} as the adView to be filled.
     */
    public static final Builder BUILDER = new Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup rootView) {
            return inflateListAdView(context, rootView);
        }

        // The inflated layout root must be a ListNativeAdView or the cast throws; rootView only
        // supplies layout params, since the view is not attached.
        public ListNativeAdView inflateListAdView(Context context, ViewGroup rootView) {
            ListNativeAdView adView = (ListNativeAdView) LayoutInflater.from(context).inflate(
                    R.layout.avo_nativead_list, rootView, false
            );
            adView.setIconView(R.id.native_ad_icon);
            adView.setTextView(R.id.native_ad_text);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setStarRatingView(R.id.native_ad_star_rating);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);
            return adView;
        }
    };


    public ListNativeAdView(Context context) {
        super(context);
    }

    public ListNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}
