package com.belbelix.sdk.nativead;

/**
 * Configuration class for ad display.
 *
 * <p/>
 *
 * Can be passed to {@link NativeAdPool} to provide the {@link NativeExpressAdSize} of the ad.
 */
@Deprecated
public class NativeAdConfig {

    public final NativeExpressAdSize size;

    private NativeAdConfig(NativeExpressAdSize nativeExpressAdSize) {
        size = nativeExpressAdSize;
    }

    public static class Builder {
        private NativeExpressAdSize adSize;

        public Builder setNativeExpressAdSize(NativeExpressAdSize nativeExpressAdSize) {
            this.adSize = nativeExpressAdSize;
            return this;
        }

        public NativeAdConfig build() {
            return new NativeAdConfig(adSize);
        }
    }
}
