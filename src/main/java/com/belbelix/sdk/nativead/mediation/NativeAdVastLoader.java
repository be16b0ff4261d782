/*
 * Turns the VAST XML carried by an AdData into a parsed VastModel on a loader thread, then hands
 * back an AdData that carries that model. load checks for XML and enqueues a VastLoadable on a
 * single-thread dispatcher that every call on this instance shares. VastCallback maps the
 * dispatcher's completed, canceled and error callbacks onto onVastLoaded or onFailed, and these
 * relay to the LoadListener. cancel goes straight to the dispatcher; a cancellation it reports
 * reaches the listener as onLoadFailed with "Load canceled".
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;
import android.support.annotation.Keep;
import android.text.TextUtils;

import com.belbelix.sdk.consts.AdType;
import com.belbelix.sdk.nativead.model.AdData;
import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.nativeassets.model.NativeAdData;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.network.LoaderSingleThreadDispatcher;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

@Keep
public class NativeAdVastLoader {

    private final LoaderSingleThreadDispatcher loader;
    private final MediaStorage mediaStorage;
    private final Context context;

    /**
     * Every failure reaches onLoadFailed as an IOException, including missing XML, a null parse
     * result and cancellation.
     */
    public interface LoadListener {

        void onLoaded(AdData adData);

        void onLoadFailed(IOException exception);
    }

    public NativeAdVastLoader(Context context) {
        this.context = context;
        this.loader = new LoaderSingleThreadDispatcher("Belbelix_Loader_NativeAdMedia");
        mediaStorage = new MediaStorage(context, AdType.NATIVE.ttlMillis());
    }

    public void load(final AdData adData, final LoadListener listener) {
        // A missing vastTag or empty XML fails at once on the calling thread, and nothing is
        // enqueued.
        if (adData.vastTag == null || TextUtils.isEmpty(adData.vastTag.xml)) {
            listener.onLoadFailed(new IOException("coreAdData doesn't contains VAST xml"));
            return;
        }
        loader.enqueue(new VastLoadable(context, mediaStorage, adData.vastTag.xml), new VastCallback() {
            @Override
            void onVastLoaded(VastModel vast) {
                // The listener gets a new AdData, built from the original's builder with the
                // parsed model set through updateVastTag, not the instance passed in.
                AdData newAdData = adData.newBuilder()
                        .updateVastTag(new NativeAdData.Setter<AdData.VastTagData.VastTagBuilder>() {
                            @Override
                            public AdData.VastTagData.VastTagBuilder set(AdData.VastTagData.VastTagBuilder vastTagBuilder) {
                                return vastTagBuilder.setVastModel(vast);
                            }
                        }).build();
                listener.onLoaded(newAdData);
            }

            @Override
            void onFailed(IOException exception) {
                listener.onLoadFailed(exception);
            }
        });
    }

    public void cancel() {
        loader.cancel();
    }

    @Keep
    private abstract static class VastCallback implements Loader.Callback {

        @Override
        public final void onLoadCompleted(Loader.Loadable loadable) {
            // The cast holds because load pairs this callback only with a VastLoadable. A null
            // result becomes an IOException rather than a loaded model.
            final VastModel result = ((VastLoadable) loadable).getResult();

            if (result == null) {
                onFailed(new IOException("Vast is null"));
                return;
            }

            onVastLoaded(result);
        }

        @Override
        public final void onLoadCanceled(Loader.Loadable loadable) {
            onFailed(new IOException("Load canceled"));
        }

        @Override
        public final void onLoadError(Loader.Loadable loadable, IOException exception) {
            onFailed(exception);
        }

        abstract void onFailed(IOException exception);

        abstract void onVastLoaded(VastModel vast);
    }
}
