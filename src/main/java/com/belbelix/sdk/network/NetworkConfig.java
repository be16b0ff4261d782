/*
 * Builds the SDK's endpoint URLs. The handshake URL joins a base from EndpointMap with fixed query
 * parameters. Every other endpoint is looked up per ad unit and comes back null when no endpoint
 * is known for that unit.
 */
package com.belbelix.sdk.network;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.belbelix.sdk.base.EndpointMap;

public class NetworkConfig {

    @NonNull
    public static String getHandshake(@NonNull final String adUnitId, @NonNull final String deviceId) {
        // Both ids are appended as given, with no URL encoding. For example, ids a1 and d9 give
        // the base followed by /v4/handshake?adPlaceId=a1&deviceId=d9.
        return EndpointMap.getHandshakeUrl() + "/v4/handshake?adPlaceId=" + adUnitId + "&deviceId=" + deviceId;
    }

    @Nullable
    public static String getMediation(@NonNull final String adUnitId) {
        return buildEndpoint(adUnitId, "mediation");
    }

    @Nullable
    public static String getGetBanner(@NonNull final String adUnitId) {
        return buildEndpoint(adUnitId, "getAd");
    }

    @Nullable
    public static String getImpression(@NonNull final String adUnitId) {
        return buildEndpoint(adUnitId, "impression");
    }

    @Nullable
    public static String getClick(@NonNull final String adUnitId) {
        return buildEndpoint(adUnitId, "click");
    }

    @Nullable
    public static String getExternalReport(@NonNull final String adUnitId) {
        return buildEndpoint(adUnitId, "reportClientAd");
    }

    @Nullable
    public static String getVideoReport(@NonNull final String adUnitId) {
        return buildEndpoint(adUnitId, "videoCompleted");
    }

    @Nullable
    private static String buildEndpoint(@NonNull final String adUnitId, @NonNull final String path) {
        final String endpoint = EndpointMap.getInstance().getEndpoint(adUnitId);
        // The path is appended directly, so the stored endpoint must end with its own separator;
        // for example, endpoint E/ and path click give E/click. A null or empty endpoint yields
        // null rather than a bare path.
        return TextUtils.isEmpty(endpoint) ? null : endpoint + path;
    }
}
