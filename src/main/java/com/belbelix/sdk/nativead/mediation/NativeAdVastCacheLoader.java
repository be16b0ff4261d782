/*
 * Downloads a VAST media file into the native ad MediaStorage and reports the outcome as events
 * keyed by the original media URL. load wraps the URL in a MediaStorageLoadable and enqueues it on
 * a named LoaderStaticThreadDispatcher, using the same URL as the queue key. MediaStorageCallback
 * reduces the loader's completed, canceled and error callbacks to either onMediaLoaded with the
 * cache URL or onFailed with a message. The anonymous subclass in load forwards these to
 * VastMediaLoadingEventSubscriber as a loaded or error event.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.network.MediaStorageLoadable;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderStaticThreadDispatcher;
import com.belbelix.sdk.vast.VastMediaLoadingEventSubscriber;
import com.belbelix.sdk.vast.domain.VastMediaModel;

import java.io.IOException;

@Keep
public class NativeAdVastCacheLoader {

    private final LoaderStaticThreadDispatcher mediaLoader;
    private final MediaStorage mediaStorage;
    private final Context context;

    public NativeAdVastCacheLoader(Context context) {
        this.context = context;
        this.mediaLoader = new LoaderStaticThreadDispatcher("Belbelix_Loader_NativeAdMediaCache");
        // Cached entries use the native ad type's time-to-live.
        mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(final VastMediaModel mediaModel) {
        final MediaStorageLoadable mediaLoadable = new MediaStorageLoadable(mediaStorage, mediaModel.mediaUrl);

        mediaLoader.enqueue(mediaModel.mediaUrl, mediaLoadable, new MediaStorageCallback() {
            @Override
            protected void onMediaLoaded(String cacheUrl) {
                VastMediaLoadingEventSubscriber.sendLoaded(context, mediaModel.mediaUrl, cacheUrl);
            }

            @Override
            public void onFailed(String error) {
                VastMediaLoadingEventSubscriber.sendError(context, mediaModel.mediaUrl, error);
            }
        });
    }

    @Keep
    abstract static class MediaStorageCallback implements Loader.Callback {

        @Override
        public final void onLoadCompleted(Loader.Loadable loadable) {
            // The cast holds because load pairs this callback only with a MediaStorageLoadable. A
            // null result is reported as a failure instead of a loaded event.
            final String result = ((MediaStorageLoadable) loadable).getResult();

            if (result == null) {
                onFailed("Vast media url is null");
                return;
            }

            onMediaLoaded(result);
        }

        @Override
        public final void onLoadCanceled(Loader.Loadable loadable) {
            onFailed("Load canceled");
        }

        @Override
        public final void onLoadError(Loader.Loadable loadable, IOException exception) {
            // Throwable.getMessage may be null, so the error string sent on may be null.
            onFailed(exception.getMessage());
        }

        protected abstract void onFailed(String error);

        protected abstract void onMediaLoaded(String cacheUrl);
    }
}
