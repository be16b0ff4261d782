package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.text.TextUtils;

import com.belbelix.sdk.mediation.AdRequestData;
import com.belbelix.sdk.mediation.InvalidConfigurationException;
import com.belbelix.sdk.mediation.MediationAdapterRegistry;
import com.belbelix.sdk.mediation.MediationConfig;
import com.belbelix.sdk.mediation.MediationLogger;
import com.belbelix.sdk.nativead.NativeAdConfig;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A Registry of all available {@link NativeMediationAdapter} implementations.
 * This class is responsible to create {@link NativeMediationAdapter} objects.
 */
final public class NativeMediationAdapterRegistry {

    /**
     * IDs run 1 to 9 contiguously; NATIVE_ADAPTERS_NUMBER equals the highest ID, so adding an
     * adapter means raising it too.
     */
    public static final int ADMOB_APP_INSTALL_NATIVE_UNIQUE_ID = 1;
    public static final int ADMOB_CONTENT_NATIVE_UNIQUE_ID = 2;
    public static final int BELBELIX_NATIVE_UNIQUE_ID = 3;
    public static final int APPLOVIN_NATIVE_UNIQUE_ID = 4;
    public static final int BAIDU_NATIVE_UNIQUE_ID = 5;
    public static final int FACEBOOK_NATIVE_UNIQUE_ID = 6;
    public static final int MOPUB_NATIVE_UNIQUE_ID = 7;
    public static final int INLOCO_NATIVE_UNIQUE_ID = 8;
    public static final int NATIVE_EXPRESS_NATIVE_UNIQUE_ID = 9;
    public static final int NATIVE_ADAPTERS_NUMBER = NATIVE_EXPRESS_NATIVE_UNIQUE_ID;

    /**
     * Adapter classes are looked up by name, so a network whose class is not on the classpath is
     * simply absent.
     */
    private static final List<String> adapterClassNames = Collections.unmodifiableList(Arrays.asList(
        "com.belbelix.sdk.mediation.admob.AdMobMediation",
        "com.belbelix.sdk.mediation.applovin.ApplovinMediation",
        "com.belbelix.sdk.mediation.baidu.BaiduMediation",
        "com.belbelix.sdk.mediation.admob.DoubleClickAdxMediation",
        "com.belbelix.sdk.mediation.facebook.FacebookMediation",
        "com.belbelix.sdk.mediation.nornera.NorneRaMediation",
        "com.belbelix.sdk.mediation.mopub.MopubMediation",
        "com.belbelix.sdk.mediation.admob.NativeExpressMediation"
    ));

    /**
     * Filled once in the static block below and never changed afterwards.
     */
    private static final Set<MediationConfig> configs = new HashSet<>(adapterClassNames.size());

    static {
        // Any failure to create a config, such as a missing class, skips that adapter silently
        // instead of failing class loading.
        for (final String adapterClassName : adapterClassNames) {
            final MediationConfig mediationConfig;
            try {
                mediationConfig = MediationAdapterRegistry.create(adapterClassName, MediationConfig.class);
            } catch (Exception ignored) {
                continue;
            }

            configs.add(mediationConfig);
            // Registers globally too, so build() can find the config by network ID.
            MediationAdapterRegistry.add(mediationConfig);
        }
    }

    private NativeMediationAdapterRegistry() {
        //no-op
    }

    /**
     * @return available adapter names in the current project
     */
    public static Set<String> getAvailableAdapters() {
        final Set<String> availableAdapters = new HashSet<>(configs.size());

        for (final MediationConfig config : configs) {
            // Only configs reporting themselves as available are listed; the result cannot be
            // modified.
            if (config == null || !config.available()) {
                continue;
            }

            availableAdapters.add(config.name());
        }
        return Collections.unmodifiableSet(availableAdapters);
    }

    /**
     * Creates an {@link NativeMediationAdapter} object based on the adNetworkId
     *
     * @param adNetworkId     the unique identifier of the ad network
     * @param context         the Android context
     * @param data            the data used for this request
     * @param videoAllowed    if the app allows video playback
     * @param listener        the callback for the adapter's events
     * @param logger          the mediation logger
     * @param nativeAdConfig  the {@link NativeAdConfig} settings
     * @return an instance of {@link NativeMediationAdapter}
     * @throws InvalidConfigurationException if native ads are not supported on this ad network
     */
    public static NativeMediationAdapter build(final String adNetworkId,
                                               final Context context,
                                               final AdRequestData data,
                                               final boolean videoAllowed,
                                               final NativeMediationListener listener,
                                               final MediationLogger logger,
                                               final NativeAdConfig nativeAdConfig) throws InvalidConfigurationException {
        // Both lookups happen before the availability check, so the config must be registered for
        // this ID.
        final MediationConfig config = MediationAdapterRegistry.get(adNetworkId);
        final String adapterName = config.getNativeAdapterBuilder();

        // A network counts as supporting native ads only if it is available and names a builder
        // class.
        if (!config.available() || TextUtils.isEmpty(adapterName)) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adNetworkId + "]");
        }
        final NativeMediationAdapterBuilder builder;
        try {
            // A builder that cannot be instantiated is reported the same way as an unsupported
            // network.
            builder = MediationAdapterRegistry.create(adapterName, NativeMediationAdapterBuilder.class);
        } catch (Exception ignored) {
            throw new InvalidConfigurationException("[NativeAd] not supported on [" + adNetworkId + "]");
        }
        return builder.build(context, adNetworkId, config, data, videoAllowed, listener, logger, nativeAdConfig);
    }
}
