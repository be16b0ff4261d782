/*
 * Creates or reuses banner ads per unit id through one process-wide loader cache. A load checks
 * the size and may turn on WebView debugging. It then asks the cache for an existing ad, builds
 * and registers a new wrapper when none comes back, and finally sets the callback and starts a
 * reload on whichever ad it ends with.
 */
package com.belbelix.sdk.banner;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.belbelix.sdk.banner.factory.BannerAdFactory;
import com.belbelix.sdk.banner.listeners.BannerAdCallback;
import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.mediation.BannerSize;
import com.belbelix.sdk.mediation.HierarchyVisibilityChecker;

public class BannerAdPool {

    /**
     * Static, so every load in the process shares it; the banner cache beneath it holds its
     * wrappers only through weak references.
     */
    private static final BannerAdLoaderCache loaderCache = new BannerAdLoaderCache(BannerAdCache.getDefault());


    private BannerAdPool() {
    }

    public static BannerAd load(Activity activity, String unitId, ViewGroup rootView, BannerSize size) {
        return load(activity, unitId, rootView, size, null);
    }

    public static BannerAd load(Activity activity, String unitId, ViewGroup rootView, BannerSize size, BannerAdCallback adCallback) {

        // Only the three listed sizes pass; any other value, null included, throws before the
        // cache is touched.
        if (size != BannerSize.BANNER_SIZE_320x50 && size != BannerSize.BANNER_SIZE_728x90 && size != BannerSize.BANNER_SIZE_300x250) {
            throw new IllegalArgumentException("Wrong bannerSize for BannerAd: " + size + "; Should be BANNER_SIZE_320x50, BANNER_SIZE_728x90 or BANNER_SIZE_300x250");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // This flag applies to every WebView in the app process, not only to this banner, so it
            // is set only when the host app itself is debuggable.
            if ((activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true);
            }
        }

        BannerAd bannerAd = loaderCache.get(unitId, new BannerAdFactory(activity, rootView, size));

        if (bannerAd == null) {


            AdUnitStorage storage = AdUnitStorage.getInstance(unitId, AdType.BANNER);

            BannerAdImpl impl = new BannerAdImpl(
                    activity,
                    rootView,
                    unitId,
                    size,
                    new BannerAdEventListener(),
                    new HierarchyVisibilityChecker(),
                    storage
            );

            // The new wrapper is registered in the shared cache; the cast holds because bannerAd
            // was just assigned a BannerAdWrapper.
            bannerAd = new BannerAdWrapper(impl, loaderCache);
            loaderCache.add((BannerAdWrapper) bannerAd);
        }
        // Runs for reused and new ads alike, so each call replaces the callback and triggers a
        // reload; the shorter overload passes null here.
        bannerAd.setCallback(adCallback);
        bannerAd.reloadAd();
        return bannerAd;
    }
}
