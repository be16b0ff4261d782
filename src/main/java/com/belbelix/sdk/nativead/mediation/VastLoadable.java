/*
 * Parses VAST XML into a VastModel on a loader thread, with pickers choosing the media file, icon
 * and companion ad. After parsing, if the media is still marked as loading and the storage can
 * give a cache URL for it, the media model is rebuilt as LOADED with that URL. The result and
 * cancel flag are volatile, so a thread reading getResult or isLoadCanceled sees the values
 * written on the loading thread.
 */
package com.belbelix.sdk.nativead.mediation;

import android.content.Context;

import com.belbelix.sdk.nativead.utils.MediaStorage;
import com.belbelix.sdk.network.Loader;
import com.belbelix.sdk.vast.domain.CacheStatus;
import com.belbelix.sdk.vast.domain.CompanionAdPicker;
import com.belbelix.sdk.vast.domain.IconPicker;
import com.belbelix.sdk.vast.domain.MediaFileMatcherFactory;
import com.belbelix.sdk.vast.domain.MediaPicker;
import com.belbelix.sdk.vast.domain.Vast;
import com.belbelix.sdk.vast.domain.VastMediaModel;
import com.belbelix.sdk.vast.domain.VastModel;

import java.io.IOException;

public class VastLoadable implements Loader.Loadable {

    private final Context context;
    private final MediaStorage mediaStorage;
    private final String xml;

    private volatile boolean canceled;
    private volatile VastModel result;

    public VastLoadable(Context context, MediaStorage mediaStorage, String xml) {
        this.context = context;
        this.mediaStorage = mediaStorage;
        this.xml = xml;
    }

    public VastModel getResult() {
        return result;
    }

    @Override
    public void cancelLoad() {
        // Only sets the flag that isLoadCanceled reports; load never reads it.
        canceled = true;
    }

    @Override
    public boolean isLoadCanceled() {
        return canceled;
    }

    @Override
    public void load() throws IOException, InterruptedException {
        final Vast vast = Vast.process(xml);
        final VastModel vastModel = VastModel.Processor.prepare(vast,
                new MediaPicker(context, new MediaFileMatcherFactory()),
                new IconPicker(),
                new CompanionAdPicker(context));

        // For example, with media status IS_LOADING and a non-null cache URL from storage, the
        // media model becomes LOADED with that URL. With any other status or a null URL, the
        // parsed model is kept as is.
        final String cacheUrl = resolveCacheUrl(vastModel);
        result = cacheUrl != null ?
                vastModel.newBuilder().setVastMediaModel(new VastModel.Setter<VastMediaModel.Builder>() {
                    @Override
                    public VastMediaModel.Builder set(VastMediaModel.Builder mediaModelBuilder) {
                        return mediaModelBuilder.setCacheStatus(new CacheStatus(CacheStatus.Status.LOADED, cacheUrl));
                    }
                }).build() :
                vastModel;
    }

    /**
     * Returns whatever mediaStorage.getCacheUrl gives for the media URL, and null when there is no
     * model, no media model, or a status other than IS_LOADING.
     */
    private String resolveCacheUrl(VastModel vastModel) {
        if (vastModel != null && vastModel.mediaModel != null &&
                vastModel.mediaModel.cacheStatus.status == CacheStatus.Status.IS_LOADING) {
            return mediaStorage.getCacheUrl(vastModel.mediaModel.mediaUrl);
        }
        return null;
    }
}
