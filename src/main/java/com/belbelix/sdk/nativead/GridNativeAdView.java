package com.belbelix.sdk.nativead;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.vast.NativeVastPlayerView;

/**
 * Square grid cell template with media, title and call to action only.
 */
@Keep
public class GridNativeAdView extends NativeAdView {

    /**
     * Smallest allowed cell edge; at density 2.0 it is 320 px.
     */
    public static final int MIN_CELL_SIZE_IN_DP = 160;

    /**
     * Builder used to create {@link GridNativeAdView}s.
     * It can be supplied to {@link NativeAdPool#load(Context, String, Builder)} in order to provide a
     * {@link GridNativeAdView} as the adView to be filled.
     */
    public static final Builder BUILDER = new Builder() {
        @Override
        public NativeAdView createAdView(Context context, ViewGroup rootView) {
            return inflateGridAdView(context, rootView);
        }

        /**
         * Inflates the grid template for native ads
         *
         * @param context the context used to inflate the view.
         * @param rootView the view group used as root for the rendered ad.
         *                 Should be null if no appropriate view can be found.
         * @return the inflated view for the {@link NativeAd} object.
         */
        public GridNativeAdView inflateGridAdView(Context context, ViewGroup rootView) {
            GridNativeAdView adView = (GridNativeAdView) LayoutInflater.from(context).inflate(
                    R.layout.avo_nativead_grid, rootView, false
            );
            adView.setMediaContainerView(R.id.native_ad_media_container);
            adView.setTitleView(R.id.native_ad_title);
            adView.setCallToActionView(R.id.native_ad_call_to_action);
            adView.setAdChoiceContainerView(R.id.native_ad_choices_container);
            adView.setAdChoiceIconView(R.id.native_ad_choices_icon);
            adView.setAdAttributionView(R.id.native_ad_attribution);
            ImageView adImage = adView.findViewById(R.id.native_ad_image);
            // Bounds are not adjusted because the cell forces a square image size.
            adImage.setAdjustViewBounds(false);
            adView.setCoverImageView(adImage);
            // set square cell size if possible
            if (rootView != null) {
                float density = rootView.getResources().getDisplayMetrics().density;
                // Half the shorter side of the root, e.g. a 1080x1920 root gives 540 px cells;
                // this relies on the root already being measured, otherwise 0 falls back to the
                // minimum.
                int availableSpace = Math.min(rootView.getMeasuredWidth(), rootView.getMeasuredHeight());
                int gridCellSize = (availableSpace / 2);
                int minAllowedSize = (int) (MIN_CELL_SIZE_IN_DP * density);
                if (gridCellSize < minAllowedSize) {
                    Logger.warn("Your grid cell is too small for this template. Size will be set to minimal appropriate.");
                    gridCellSize = minAllowedSize;
                }
                ViewGroup.LayoutParams params = adView.getLayoutParams();
                params.width = gridCellSize;
                params.height = gridCellSize;
                adView.setLayoutParams(params);
            }
            return adView;
        }
    };

    public GridNativeAdView(Context context) {
        super(context);
    }

    public GridNativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GridNativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
        int parentHeight = MeasureSpec.getSize(heightMeasureSpec);

        // Uses the smaller side, so the square fits both; a side whose mode is UNSPECIFIED sets no
        // bound, as the height does in a scrolling grid.
        int parentSize = MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ? parentWidth
                : MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED ? parentHeight
                : parentWidth < parentHeight ? parentWidth : parentHeight;
        if (parentSize > 0) {
            //forces square layout
            getLayoutParams().height = parentSize;
            getLayoutParams().width = parentSize;

            //sets the height and width for ad view itself
            setMeasuredDimension(parentSize, parentSize);

            //bypass measure onto children and the vast player view
            int measuredSpec = MeasureSpec.makeMeasureSpec(parentSize, MeasureSpec.EXACTLY);
            // Children are measured at the square size before the final super pass.
            measureChildrenWithSpec(measuredSpec);

            //let super measure itself again size the new layout params
            super.onMeasure(measuredSpec, measuredSpec);
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Measures all direct children of {@link GridNativeAdView} with the given spec,
     * and also the vast player view inside the media container view, if any.
     *
     * @param measureSpec value to pass to child measure step
     */
    private void measureChildrenWithSpec(int measureSpec) {
        //measure children for square
        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            childView.measure(measureSpec, measureSpec);
        }

        // The vast player sits deeper than direct children, so it is measured on its own.
        ViewGroup mediaContainer = getMediaContainerView();
        if (mediaContainer != null) {
            NativeVastPlayerView vastPlayerView = mediaContainer
                    .findViewById(R.id.avo_nativead_vast_player_view);
            if (vastPlayerView != null) {
                vastPlayerView.measure(measureSpec, measureSpec);
            }
        }
    }
}
