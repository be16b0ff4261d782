package com.belbelix.sdk.nativead;

import android.content.Context;

import com.belbelix.sdk.mediation.StandaloneVisibilityChecker;
import com.belbelix.sdk.nativead.factory.NativeAdFactory;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.NativeAdCallback;

/**
 * Pool class for loading {@link NativeAd}s.
 *
 * <p/>
 *
 * Use {@link #load(Context, String)}, along with a valid adUnitId, to
 * attempt a new {@link NativeAd} request. This method will return either a new or cached {@link NativeAd}.
 * <br/>
 * Use
 * {@link #load(Context, String, NativeAdView.Builder, NativeAdView.Attributes, NativeAdCallback)}
 * to assign adView builder, adViewAttributes and a {@link NativeAdCallback} on the {@link NativeAd}.
 * <br/>
 * Use
 * {@link #load(Context, String, NativeAdView.Builder, NativeAdCallback)}
 * to provide your own adView.
 * Where your adView is:
 * <ul>
 * <li>{@link com.belbelix.sdk.nativead.ListNativeAdView}
 * <li>{@link com.belbelix.sdk.nativead.FullscreenNativeAdView}
 * <li>{@link com.belbelix.sdk.nativead.GridNativeAdView}
 * <li>{@link com.belbelix.sdk.nativead.FeedNativeAdView}
 * <li>custom {@link NativeAdView} (see {@link DynamicNativeAdView})
 * </ul>
 */
public class NativeAdPool {

    /**
     * One registry for the process, shared by every load call.
     */
    private static final NativeAdRegistry registry = new NativeAdRegistry(NativeAdCache.getDefault());

    /**
     * Static-only API.
     */
    private NativeAdPool() {
        // do not instantiate
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context, String adUnitId) {
        return load(context, adUnitId, null, null, null);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adCallback a callback to be notified for {@link NativeAd} lifecycle.
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context, String adUnitId,
                                NativeAdCallback adCallback) {
        return load(context, adUnitId, null, null, adCallback);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adViewBuilder the NativeAdView.Builder that generates the {@link com.belbelix.sdk.nativead.NativeAdView}
     *                      to be used for this {@link NativeAd}
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context,
                                String adUnitId,
                                NativeAdView.Builder adViewBuilder) {
        return load(context, adUnitId, adViewBuilder, null, null);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adViewBuilder the NativeAdView.Builder that generates the {@link com.belbelix.sdk.nativead.NativeAdView}
     *                      to be used for this {@link NativeAd}
     * @param adCallback a callback to be notified for {@link NativeAd} lifecycle.
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context,
                                String adUnitId,
                                NativeAdView.Builder adViewBuilder,
                                NativeAdCallback adCallback) {
        return load(context, adUnitId, adViewBuilder, null, adCallback);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adViewBuilder the NativeAdView.Builder that generates the {@link com.belbelix.sdk.nativead.NativeAdView}
     *                      to be used for this {@link NativeAd}
     * @param adViewAttributes the holder for configurable attributes
     *                         to be used for this {@link NativeAd}
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context,
                                String adUnitId,
                                NativeAdView.Builder adViewBuilder,
                                NativeAdView.Attributes adViewAttributes) {
        return load(context, adUnitId, adViewBuilder, adViewAttributes, null);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adViewAttributes the holder for configurable attributes
     *                         to be used for this {@link NativeAd}
     * @param adCallback a callback to be notified for {@link NativeAd} lifecycle.
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context,
                                String adUnitId,
                                NativeAdView.Attributes adViewAttributes,
                                NativeAdCallback adCallback) {
        return load(context, adUnitId, null, adViewAttributes, adCallback);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adViewBuilder the NativeAdView.Builder that generates the {@link com.belbelix.sdk.nativead.NativeAdView}
     *                      to be used for this {@link NativeAd}
     * @param adViewAttributes the holder for configurable attributes
     *                         to be used for this {@link NativeAd}
     * @param adCallback a callback to be notified for {@link NativeAd} lifecycle.
     * @return the new or cached {@link NativeAd}.
     */
    public static NativeAd load(Context context,
                                String adUnitId,
                                NativeAdView.Builder adViewBuilder,
                                NativeAdView.Attributes adViewAttributes,
                                NativeAdCallback adCallback) {
        return load(context, adUnitId, adViewBuilder, adViewAttributes, adCallback, null);
    }

    /**
     * Attempts to load a new {@link NativeAd} or return a cached one, if any.
     *
     * @param context the Context being used.
     * @param adUnitId the adUnitId for this ad placement.
     * @param adViewBuilder the NativeAdView.Builder that generates the {@link com.belbelix.sdk.nativead.NativeAdView}
     *                      to be used for this {@link NativeAd}
     * @param adViewAttributes the holder for configurable attributes
     *                         to be used for this {@link NativeAd}
     * @param adCallback a callback to be notified for {@link NativeAd} lifecycle.
     * @param config ad configuration object in terms of ad size
     * @return the new or cached {@link NativeAd}.
     */
    @Deprecated
    public static NativeAd load(Context context,
                                String adUnitId,
                                NativeAdView.Builder adViewBuilder,
                                NativeAdView.Attributes adViewAttributes,
                                NativeAdCallback adCallback,
                                NativeAdConfig config) {
        // Looks up an existing wrapper for the ad unit; the factory is passed along with the
        // lookup.
        NativeAdWrapper adWrapper = (NativeAdWrapper) registry.get(adUnitId,
                new NativeAdFactory(context, adViewBuilder, adViewAttributes));
        // A wrapper is created and registered only when none exists for this ad unit.
        if (adWrapper == null) {
            NativeAdImpl adImpl = new NativeAdImpl(
                    context,
                    adUnitId,
                    adViewBuilder,
                    adViewAttributes,
                    new StandaloneVisibilityChecker(),
                    null,
                    config,
                    adViewBuilder == DynamicNativeAdView.BUILDER
            );
            adWrapper = new NativeAdWrapper(adImpl, registry);
            registry.add(adWrapper);
        }
        // A cached wrapper gets the new callback, replacing the previous one, including with null.
        adWrapper.setCallback(adCallback);
        // Every load triggers a reload, even when a cached wrapper is returned.
        adWrapper.reloadAd();
        return adWrapper;
    }
}
