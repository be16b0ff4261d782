/*
 * Creates or reuses interstitial ads per unit id through one static loader cache shared by the
 * process. getOrCreate asks the cache for an existing ad, otherwise wraps a new implementation and
 * registers it, and sets the callback either way; load then starts a reload on the result.
 */
package com.belbelix.sdk.interstitial;

import android.app.Activity;

import com.belbelix.sdk.interstitial.listeners.InterstitialAdCallback;

public class InterstitialAdPool {

    private static final InterstitialAdLoaderCache loaderCache = new InterstitialAdLoaderCache(InterstitialAdCache.getDefault());

    private InterstitialAdPool() {
    }

    public static InterstitialAd load(Activity activity, String unitId) {
        return load(activity, unitId, null);
    }

    public static InterstitialAd load(Activity activity, String unitId, InterstitialAdCallback adCallback) {

        InterstitialAd interstitialAd = getOrCreate(activity, unitId, adCallback);

        // Reloads on every call, whether the ad was reused or just created.
        interstitialAd.reloadAd();
        return interstitialAd;
    }

    private static InterstitialAd getOrCreate(Activity activity, String unitId, InterstitialAdCallback adCallback) {

        InterstitialAd interstitialAd = loaderCache.get(unitId, new InterstitialAdFactory(activity));

        if (interstitialAd == null) {

            InterstitialAdImpl impl = new InterstitialAdImpl(activity, unitId);

            interstitialAd = new InterstitialAdWrapper(impl, loaderCache);
            loaderCache.add((InterstitialAdWrapper) interstitialAd);
        }
        interstitialAd.setCallback(adCallback);
        return interstitialAd;
    }

}
