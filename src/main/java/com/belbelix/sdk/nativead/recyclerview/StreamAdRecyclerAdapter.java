/*
 * Wraps a RecyclerView.Adapter and splices native ads into its list, translating every position
 * between the outer list and the wrapped adapter through AdPlacement. loadAd runs a settings
 * loadable on a Loader; on completion the pool settings go to StreamAdSource and ads are requested
 * with the inner DataObserver as update listener. DataObserver is the hub: it observes the wrapped
 * adapter, hears ad updates and visible-range changes, and on the main thread asks AdPlacement to
 * place ads for the visible range, applying the returned DiffOperations to this adapter. Ad rows
 * get view types from -99 to -90 and an AdViewHolder, and every other call goes to the wrapped
 * adapter with translated positions.
 */
package com.belbelix.sdk.nativead.recyclerview;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.util.Printer;
import android.view.View;
import android.view.ViewGroup;

import com.belbelix.sdk.base.AdUnitStorage;
import com.belbelix.sdk.base.InFeedAdPoolSettings;
import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.logger.Logger;
import com.belbelix.sdk.nativead.FullscreenNativeAdView;
import com.belbelix.sdk.nativead.NativeAd;
import com.belbelix.sdk.nativead.NativeAdConfig;
import com.belbelix.sdk.nativead.NativeAdImpl;
import com.belbelix.sdk.nativead.NativeAdView;
import com.belbelix.sdk.nativead.StreamAdSource;
import com.belbelix.sdk.nativead.json2view.DynamicNativeAdView;
import com.belbelix.sdk.nativead.listeners.StreamNativeAdCallback;
import com.belbelix.sdk.nativead.mediation.NativeMediationAdapterRegistry;
import com.belbelix.sdk.network.HandshakeCall;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.ServerException;
import com.belbelix.sdk.network.StreamAdSettingsLoadable;
import com.belbelix.sdk.network.http.HttpClient;

import java.io.IOException;
import java.util.List;

@Keep
public class StreamAdRecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements Loader.Callback {

    /**
     * Ad view types are viewTypeOffset plus this base, so an offset of 3 gives -96; wrapped view
     * types in that range would be taken for ads.
     */
    private static final int BASE_AD_TYPE = -99;

    /**
     * Main-looper handler used so that ad placement and the notifications it causes run on the UI
     * thread.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());

    private final RecyclerView.Adapter wrappedAdapter;

    private final AdPlacement placedAds;

    /**
     * A single object serves as data observer of the wrapped adapter, as ad update listener and as
     * visible-range listener.
     */
    private final DataObserver updateDispatcher;

    private final ViewPositionTracker viewPositionTracker;

    private final NativeAdView.Attributes adViewAttributes;
    private final NativeAdView.Builder adViewBuilder;

    private final StreamAdSource adSource;

    /**
     * Created lazily and nulled by destroy, so a loadAd after destroy builds a new Loader.
     */
    private Loader loader;
    private final Loader.Loadable loadable;

    private StreamNativeAdCallback adEventCallback;

    public StreamAdRecyclerAdapter(final Context context,
                                   final RecyclerView.Adapter wrappedAdapter,
                                   final String adUnitId,
                                   @NonNull final NativeAdView.Builder adViewBuilder,
                                   @Nullable final NativeAdView.Attributes adViewAttributes,
                                   final StreamNativeAdCallback callback,
                                   final NativeAdConfig config) {

        // Positions and settings come from the native AdUnitStorage of the unit, ads from
        // StreamAdSource.getInstance for the unit, and settings from a handshake call that lists
        // the available mediation adapters.
        this(wrappedAdapter,
                new TargetAdsPositions(AdUnitStorage.getInstance(adUnitId, AdType.NATIVE)),
                StreamAdSource.getInstance(context, adUnitId),
                new StreamAdSettingsLoadable(
                        context,
                        AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                        new HandshakeCall(adUnitId,
                                NativeMediationAdapterRegistry.getAvailableAdapters(),
                                AdType.NATIVE,
                                AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                new HttpClient())),
                adViewBuilder, adViewAttributes, callback, config);
    }

    /**
     * Takes the collaborators directly instead of creating them; all setup happens here.
     */
    StreamAdRecyclerAdapter(RecyclerView.Adapter wrappedAdapter,
                            TargetAdsPositions targetAdsPositions,
                            StreamAdSource adSource,
                            Loader.Loadable loadable,
                            @NonNull final NativeAdView.Builder adViewBuilder,
                            @Nullable final NativeAdView.Attributes adViewAttributes,
                            final StreamNativeAdCallback callback,
                            final NativeAdConfig config) {

        this.wrappedAdapter = wrappedAdapter;
        // Reference comparison: the dynamic template is enabled only for exactly
        // DynamicNativeAdView.BUILDER.
        adSource.setDynamicTemplate(adViewBuilder == DynamicNativeAdView.BUILDER);
        adSource.setNativeAdConfig(config);
        this.adSource = adSource;

        placedAds = new AdPlacement(adSource, targetAdsPositions);
        updateDispatcher = new DataObserver();
        // The tracker reports visible-range changes to updateDispatcher.
        viewPositionTracker = new ViewPositionTracker(updateDispatcher);

        this.adViewAttributes = adViewAttributes;
        this.adViewBuilder = adViewBuilder;
        this.adEventCallback = callback;

        this.loadable = loadable;

        // Registered here and unregistered in destroy, so each instance should be destroyed when
        // no longer used.
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
        // Calls super directly, because the overridden setHasStableIds would also push the value
        // back into the wrapped adapter.
        setHasStableIdsInternal(wrappedAdapter.hasStableIds());

        final int initialCount = wrappedAdapter.getItemCount();
        // Seeds the count so that getItemCount is right before the first change notification
        // arrives.
        placedAds.setItemCount(initialCount);
    }

    /**
     * Clears the click listeners of the view group and of all its descendants.
     *
     * @param viewGroup ViewGroup.
     */
    private static void clearClickListeners(@NonNull final ViewGroup viewGroup) {
        clearClickListener(viewGroup);
        // Recurses into nested groups, which clear themselves in the recursive call, and skips
        // null children.
        for (int i = viewGroup.getChildCount() - 1; i >= 0; i--) {
            final View view = viewGroup.getChildAt(i);
            if (view instanceof ViewGroup) {
                clearClickListeners((ViewGroup) view);
            } else if (view != null) {
                clearClickListener(view);
            }
        }
    }

    /**
     * Delete view's onClickListener.
     * Make view non clickable.
     *
     * @param view View.
     */
    private static void clearClickListener(@NonNull final View view) {
        view.setOnClickListener(null);
        view.setClickable(false);
    }

    /**
     * Loads the stream ad settings of the ad unit and then starts loading the ads.
     */
    public void loadAd() {
        // Asynchronous; the result arrives in onLoadCompleted or onLoadError, and ads are
        // requested only after the settings have loaded.
        getLoader().startLoading(loadable, this);
    }

    /**
     * Releases the loader first so that no settings callback can request ads after the placement
     * is destroyed.
     */
    public void destroy() {
        if (loader != null) {
            loader.release();
            loader = null;
        }
        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        placedAds.destroy();
    }

    public void dump() {
        // Writes the tracker, source and placement state to logcat under the tag "Dump".
        dump(new LogPrinter(), "  ");
    }

    @Override
    public void onAttachedToRecyclerView(final RecyclerView recyclerView) {
        viewPositionTracker.attach(recyclerView);
        wrappedAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(final RecyclerView recyclerView) {
        viewPositionTracker.detach();
        wrappedAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    @Override
    public int getItemCount() {
        // The count includes placed ads, not only the wrapped items.
        return placedAds.getItemCount();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {

        RecyclerView.ViewHolder viewHolder;

        // ad view types occupy the range [-99, -90]
        if (viewType >= BASE_AD_TYPE && viewType <= (BASE_AD_TYPE + 9)) {

            // Each ad row gets a fresh view from the builder; the attributes, if given, are
            // applied to every created view.
            final NativeAdView adView = adViewBuilder.createAdView(parent.getContext(), parent);
            if (adViewAttributes != null) {
                adView.setAttributes(adViewAttributes);
            }
            viewHolder = new AdViewHolder(adView);
        } else {
            viewHolder = wrappedAdapter.onCreateViewHolder(parent, viewType);
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final NativeAd ad = placedAds.getAd(position);

        if (ad != null) {
            // The cast holds because getItemViewType returned an ad type for this position, so the
            // holder came from the ad branch of onCreateViewHolder.
            final NativeAdView adView = (NativeAdView) holder.itemView;
            // Removes listeners that an earlier render left on this recycled view before the ad
            // renders into it again.
            clearClickListeners(adView);
            ad.renderAdView(adView);
        } else {
            // Content rows are bound with the position translated into the wrapped adapter's
            // dataset.
            wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        // Payloads are ignored for ads; an ad row is always fully rebound.
        if (placedAds.isAd(position)) {
            onBindViewHolder(holder, position);
        } else {
            wrappedAdapter.onBindViewHolder(holder, placedAds.getOriginalPosition(position), payloads);
        }
    }

    @Override
    public int getItemViewType(final int position) {
        final NativeAdImpl ad = placedAds.getAd(position);

        // An ad with offset 0 gives -99; otherwise the wrapped type for the translated position is
        // used.
        return ad != null ? (ad.viewTypeOffset + BASE_AD_TYPE) : wrappedAdapter.getItemViewType(placedAds.getOriginalPosition(position));
    }

    @Override
    public void setHasStableIds(final boolean hasStableIds) {
        // The observer is unregistered around the wrapped call because
        // RecyclerView.Adapter.setHasStableIds throws IllegalStateException while observers are
        // registered.
        setHasStableIdsInternal(hasStableIds);

        wrappedAdapter.unregisterAdapterDataObserver(updateDispatcher);
        wrappedAdapter.setHasStableIds(hasStableIds);
        wrappedAdapter.registerAdapterDataObserver(updateDispatcher);
    }

    @Override
    public long getItemId(final int position) {
        long itemId;

        // Ids follow the wrapped adapter: without stable ids there, every row, ads included,
        // reports NO_ID.
        if (!wrappedAdapter.hasStableIds()) {
            itemId = RecyclerView.NO_ID;
        } else {
            final NativeAd ad = placedAds.getAd(position);
            // An ad id is its negated identity hash code, so it follows the ad object; a hash of
            // 12345 gives -12345.
            itemId = ad != null
                    ? -System.identityHashCode(ad)
                    : wrappedAdapter.getItemId(placedAds.getOriginalPosition(position));
        }

        return itemId;
    }

    @Override
    public boolean onFailedToRecycleView(final RecyclerView.ViewHolder holder) {
        // Ad holders keep the default behaviour, and all other holders are handled by the wrapped
        // adapter.
        return holder instanceof AdViewHolder ? super.onFailedToRecycleView(holder) :
                wrappedAdapter.onFailedToRecycleView(holder);
    }

    @Override
    public void onViewAttachedToWindow(final RecyclerView.ViewHolder holder) {

        if (holder instanceof AdViewHolder) {
            super.onViewAttachedToWindow(holder);
        } else {
            wrappedAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(final RecyclerView.ViewHolder holder) {

        if (holder instanceof AdViewHolder) {
            super.onViewDetachedFromWindow(holder);
        } else {
            wrappedAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onViewRecycled(final RecyclerView.ViewHolder holder) {

        if (holder instanceof AdViewHolder) {
            super.onViewRecycled(holder);
        } else {
            wrappedAdapter.onViewRecycled(holder);
        }
    }

    private void setHasStableIdsInternal(final boolean hasStableIds) {
        super.setHasStableIds(hasStableIds);
    }

    private Loader getLoader() {
        // Created on first use only.
        if (loader == null) {
            loader = new Loader("Belbelix_RecyclerAdAdapter_Loader");
        }
        return loader;
    }

    private void dump(final Printer pw, final String prefix) {
        // Uses elapsed realtime so that dumps can be ordered.
        pw.println(prefix + this + " @ " + SystemClock.elapsedRealtime());
        viewPositionTracker.dump(pw, prefix + "  ");
        adSource.dump(pw, prefix + "  ");
        placedAds.dump(pw, prefix + "  ");
    }

    /**
     * A canceled settings load requests no ads.
     */
    @Override
    public void onLoadCanceled(Loader.Loadable loadable) {

    }

    @Override
    public void onLoadCompleted(Loader.Loadable loadable) {
        // Assumes the loadable is a StreamAdSettingsLoadable, as both public construction paths
        // create.
        InFeedAdPoolSettings inFeedAdPoolSettings =
                ((StreamAdSettingsLoadable) loadable).getInFeedAdPoolSettings();

        // Without pool settings the source keeps its current settings, but ads are requested
        // anyway.
        if (inFeedAdPoolSettings != null) {
            adSource.setSettings(inFeedAdPoolSettings.adUnitTtlMillis, inFeedAdPoolSettings.capacity);
        }

        adSource.loadAd(adEventCallback, updateDispatcher);
    }

    @Override
    public void onLoadError(Loader.Loadable loadable, IOException error) {

        // Server errors are logged by message only; other I/O errors include the stack trace.
        if (error instanceof ServerException) {
            Logger.error(error.getMessage());
        } else {
            Logger.error(error.getMessage(), error);
        }

        // The callback may be null, so a failure is only logged.
        if (adEventCallback != null) {
            adEventCallback.onStreamAdLoadFailed();
        }

    }

    public void setStreamNativeAdCallback(final StreamNativeAdCallback callback) {
        this.adEventCallback = callback;
    }

    /**
     * This method returns the original position in the dataset that is managed by the wrapped
     * {@link RecyclerView.Adapter} instance, that is the original adapter.
     * Given the position at the current view, this will return the underlying position in the
     * original adapter, discarding any position changes caused by the insertions of the ads
     * in the current viewed dataset.
     *
     * @param position the position of the item in the {@link RecyclerView}
     * @return the position of the item in the original adapter
     */
    public int getOriginalPosition(final int position) {
        return placedAds.getOriginalPosition(position);
    }

    private static class LogPrinter implements Printer {

        @Override
        public void println(String x) {
            Log.d("Dump", x);
        }
    }

    /**
     * Every path ends by re-placing ads for the current visible range so that the ads follow
     * changes to the dataset.
     */
    private class DataObserver extends RecyclerView.AdapterDataObserver implements StreamAdSource.AdUpdateListener, ViewPositionTracker.VisibleRangeListener {

        @Override
        public void onChanged() {
            // Full refresh: the count is updated, ads beyond the new end are dropped and ads are
            // placed again before the whole list is redrawn.
            placedAds.setItemCount(wrappedAdapter.getItemCount());
            placedAds.removeAdsOutOfRange();

            final VisibleRange visibleRange = viewPositionTracker.getVisibleRange();
            if (visibleRange != null) {
                placedAds.placeAds(visibleRange);
            }

            notifyDataSetChanged();
        }

        @Override
        public void onItemRangeChanged(final int positionStart, final int itemCount) {
            if (itemCount >= 1) {
                placedAds.setItemCount(wrappedAdapter.getItemCount());

                // The outer range runs from the first changed item to the last, so ads placed in
                // between are refreshed too; adjusted ends 3 and 6 give a count of 4.
                final int endUpdatedPosition = placedAds.getAdjustedPosition(positionStart + itemCount - 1);
                final int startUpdatedPosition = placedAds.getAdjustedPosition(positionStart);
                final int updatedItemCount = endUpdatedPosition - startUpdatedPosition + 1;

                notifyItemRangeChanged(startUpdatedPosition, updatedItemCount);

                // Placement is posted to the main thread, so it runs after this notification.
                dispatchVisibleRange(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onItemRangeInserted(final int positionStart, final int itemCount) {
            if (itemCount >= 1) {
                placedAds.setItemCount(wrappedAdapter.getItemCount());

                final int adjustedPosition = placedAds.getAdjustedPosition(positionStart);

                // Inserted rows are announced at their outer position, and every row from there on
                // is marked changed so that the shifted rows rebind.
                notifyItemRangeInserted(adjustedPosition, itemCount);
                notifyItemRangeChanged(adjustedPosition, placedAds.getItemCount());

                dispatchVisibleRange(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onItemRangeRemoved(final int positionStart, final int itemCount) {
            if (itemCount >= 1) {
                placedAds.setItemCount(wrappedAdapter.getItemCount());

                // The outer start is computed from the new count but before ads out of range are
                // removed.
                final int adjustedPosition = placedAds.getAdjustedPosition(positionStart);
                // diff counts the ads dropped past the new end; with 3 items removed and 1 ad
                // dropped, 4 outer rows are reported removed.
                int diff = placedAds.removeAdsOutOfRange();
                notifyItemRangeRemoved(adjustedPosition, itemCount + diff);
                notifyItemRangeChanged(adjustedPosition, placedAds.getItemCount());

                dispatchVisibleRange(viewPositionTracker.getVisibleRange());
            }
        }

        @Override
        public void onItemRangeMoved(final int fromPosition, final int toPosition, final int itemCount) {
            // Placement is posted, so it runs after the move notification below.
            dispatchVisibleRange(viewPositionTracker.getVisibleRange());

            // Positions are mapped to outer positions. Ads keep their outer positions, so a move
            // across an ad, like a move of more than one item, falls back to a full refresh.
            if (fromPosition != toPosition) {
                final int adjustedFrom = placedAds.getAdjustedPosition(fromPosition);
                final int adjustedTo = placedAds.getAdjustedPosition(toPosition);
                // With inner 2 to 4 and outer 3 to 5 the distances match and the move is direct;
                // with outer 3 to 6 an ad lies between them.
                if (itemCount == 1 && adjustedTo - adjustedFrom == toPosition - fromPosition) {
                    notifyItemMoved(adjustedFrom, adjustedTo);
                } else {
                    notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onViewportIdle() {
            // A settled viewport is a point at which ads are placed again.
            dispatchVisibleRange(viewPositionTracker.getVisibleRange());
        }

        @Override
        public void onVisibleRangeChanged(@Nullable final VisibleRange visibleRange) {
            dispatchVisibleRange(visibleRange);
        }

        private void dispatchVisibleRange(@Nullable final VisibleRange visibleRange) {
            // A null range, such as when no RecyclerView is attached, places nothing.
            if (visibleRange != null) {

                // Make sure we only interact with the placedAds on the main thread
                UI_HANDLER.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs when the post executes, with the range captured at the time of
                        // dispatch.
                        final List<DiffOperation> diffOperations = placedAds.placeAds(visibleRange);

                        for (final DiffOperation operation : diffOperations) {
                            // Each operation issues its own notification on this adapter, which
                            // keeps RecyclerView in step with the new placement.
                            operation.apply(StreamAdRecyclerAdapter.this);
                        }
                    }
                });
            }
        }
    }

    /**
     * Marks holders created for ads so that holder callbacks can be routed away from the wrapped
     * adapter.
     */
    static class AdViewHolder extends RecyclerView.ViewHolder {

        AdViewHolder(final View view) {
            super(view);
        }
    }

    @Keep
    public static class Builder {

        private RecyclerView.Adapter adapter;

        private String adUnitId;

        private NativeAdView.Builder adViewBuilder;

        private NativeAdView.Attributes adViewAttributes;

        private StreamNativeAdCallback callback;

        /**
         * Built only in build(); if it is left unset, a null config is passed.
         */
        private NativeAdConfig.Builder nativeAdConfig;

        public StreamAdRecyclerAdapter.Builder setAdapter(@NonNull final RecyclerView.Adapter adapter) {
            this.adapter = adapter;
            return this;
        }

        public StreamAdRecyclerAdapter.Builder setAdUnitId(@NonNull final String adUnitId) {
            this.adUnitId = adUnitId;
            return this;
        }

        /**
         * Set the builder responsible for building the ad view.
         *
         * @param adViewBuilder The {@link NativeAdView} implementation builder.
         */
        public StreamAdRecyclerAdapter.Builder setViewBuilder(@NonNull final NativeAdView.Builder adViewBuilder) {
            this.adViewBuilder = adViewBuilder;
            return this;
        }

        /**
         * Set the builder responsible for building the ad view and its Attributes.
         * <p>
         * The {@link NativeAdView.Attributes} will be applied to each created ad view.
         *
         * @param adViewBuilder    The {@link NativeAdView} implementation builder.
         * @param adViewAttributes The {@link NativeAdView} implementation Attributes.
         */
        public StreamAdRecyclerAdapter.Builder setAdViewBuilder(@NonNull final NativeAdView.Builder adViewBuilder,
                                                                @NonNull final NativeAdView.Attributes adViewAttributes) {
            this.adViewBuilder = adViewBuilder;
            this.adViewAttributes = adViewAttributes;
            return this;
        }

        public StreamAdRecyclerAdapter.Builder setStreamNativeAdCallback(@NonNull final StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        /**
         * Same as setStreamNativeAdCallback.
         */
        @Deprecated
        public StreamAdRecyclerAdapter.Builder setEventCallback(@NonNull final StreamNativeAdCallback callback) {
            this.callback = callback;
            return this;
        }

        public StreamAdRecyclerAdapter.Builder setNativeAdConfig(final NativeAdConfig.Builder nativeAdConfig) {
            this.nativeAdConfig = nativeAdConfig;
            return this;
        }

        public StreamAdRecyclerAdapter build(final Context context) {
            if (adapter == null) {
                throw new IllegalArgumentException("adapter");
            }
            if (TextUtils.isEmpty(adUnitId)) {
                throw new IllegalArgumentException("adUnitId");
            }
            // Fullscreen ad views are rejected for list rows.
            if ((adViewBuilder == null) || (adViewBuilder == FullscreenNativeAdView.BUILDER)) {
                throw new IllegalArgumentException("adViewBuilder");
            }

            // Wires the same collaborators as the public constructor.
            final AdUnitStorage adUnitStorage = AdUnitStorage.getInstance(adUnitId, AdType.NATIVE);
            return new StreamAdRecyclerAdapter(
                    adapter,
                    new TargetAdsPositions(adUnitStorage),
                    StreamAdSource.getInstance(context, adUnitId),
                    new StreamAdSettingsLoadable(
                            context,
                            adUnitStorage,
                            new HandshakeCall(adUnitId,
                                    NativeMediationAdapterRegistry.getAvailableAdapters(),
                                    AdType.NATIVE,
                                    AdUnitStorage.getInstance(adUnitId, AdType.NATIVE),
                                    new HttpClient())),
                    adViewBuilder,
                    adViewAttributes,
                    callback,
                    nativeAdConfig == null ? null : nativeAdConfig.build());
        }
    }
}
