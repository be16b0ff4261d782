/*
 * Combines the chosen media, companion and icon with a flat list of tracking entries into one
 * parcelable ad description. Processor.prepare derives it from a parsed Vast. It picks a media
 * file and creates the media model with a cache status based on the file's delivery type, then
 * collects the file's trackings. It picks an icon from that file, and a companion from the file
 * or, with no file, from the whole Vast. Finally it appends the icon and companion tracking URLs
 * with fixed type codes. Builder copies an existing model so the media part can be changed through
 * a Setter before rebuilding.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belbelix.sdk.vast.util.ParcelUtils;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

@Keep
public class VastModel implements Parcelable {

    public static final Creator<VastModel> CREATOR = new ModelCreator();

    public final VastMediaModel mediaModel;
    /**
     * An unmodifiable view. When built by Processor.prepare, its order is media trackings, then
     * icon view and click URLs, then companion view and click URLs.
     */
    public final List<Tracking> trackings;
    public final VastCompanionAdModel companionAdModel;
    public final VastIconModel iconModel;

    /**
     * Reads in writeToParcel's order: media, trackings, companion, icon.
     */
    private VastModel(Parcel in) {
        mediaModel = ParcelUtils.readParcelable(in, VastMediaModel.CREATOR);
        this.trackings = Collections.unmodifiableList(in.createTypedArrayList(Tracking.CREATOR));
        companionAdModel = ParcelUtils.readParcelable(in, VastCompanionAdModel.CREATOR);
        iconModel = ParcelUtils.readParcelable(in, VastIconModel.CREATOR);
    }

    VastModel(VastMediaModel mediaModel,
              List<Tracking> trackings,
              VastCompanionAdModel companionAdModel,
              VastIconModel iconModel) {
        this.mediaModel = mediaModel;
        this.trackings = Collections.unmodifiableList(trackings);
        this.companionAdModel = companionAdModel;
        this.iconModel = iconModel;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean hasCompanionAd() {
        return companionAdModel != null;
    }

    public boolean hasVideo() {
        return mediaModel != null;
    }

    public Builder newBuilder() {
        return new Builder(this);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        ParcelUtils.writeParcelable(dest, flags, mediaModel);
        dest.writeTypedList(trackings);
        ParcelUtils.writeParcelable(dest, flags, companionAdModel);
        ParcelUtils.writeParcelable(dest, flags, iconModel);
    }

    /**
     * Receives the current element and returns the one to keep, which may be the same object or a
     * replacement.
     */
    public interface Setter<T> {
        T set(T element);
    }

    private static class ModelCreator implements Creator<VastModel> {

        public VastModel fromParcel(Parcel in) {
            return new VastModel(in);
        }

        public VastModel[] createArray(int size) {
            return new VastModel[size];
        }

        @Override
        public VastModel createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public VastModel[] newArray(int size) {
            return createArray(size);
        }
    }

    public static class Builder {

        private VastMediaModel.Builder mediaBuilder;
        private List<Tracking> trackings;
        private VastIconModel iconModel;
        private VastCompanionAdModel companionAdModel;

        public Builder() {
        }

        /**
         * Keeps the media as a builder so setVastMediaModel can edit it, while trackings, icon and
         * companion are reused as they are.
         */
        Builder(VastModel vastModel) {
            if (vastModel.mediaModel != null) {
                this.mediaBuilder = vastModel.mediaModel.newBuilder();
            }
            this.trackings = vastModel.trackings;
            this.iconModel = vastModel.iconModel;
            this.companionAdModel = vastModel.companionAdModel;
        }

        /**
         * Returns null while trackings is null, which only the copy constructor sets. The media
         * builder is rebuilt here, so if its URL is empty or it lacks a duration, the new model
         * has no video.
         */
        public VastModel build() {
            if (trackings == null) {
                return null;
            }
            return new VastModel(mediaBuilder != null ? mediaBuilder.build() : null, trackings, companionAdModel, iconModel);
        }

        /**
         * Creates an empty media builder on first use, then stores whatever the setter returns in
         * its place.
         */
        public Builder setVastMediaModel(@NonNull Setter<VastMediaModel.Builder> setter) {
            if (mediaBuilder == null) {
                mediaBuilder = new VastMediaModel.Builder();
            }
            mediaBuilder = setter.set(mediaBuilder);
            return this;
        }
    }

    @Keep
    public static final class Processor {

        private Processor() {
        }

        public static VastModel prepare(Vast source,
                                        MediaFiles.Picker mediaPicker,
                                        Icon.Picker iconPicker,
                                        Companion.Picker companionPicker) {

            final MediaFile mediaFile = source.pickMediaFile(mediaPicker);

            final List<Tracking> trackings = new LinkedList<>();
            // Non-streaming delivery starts as IS_LOADING, which makes
            // VastMediaModel.isVastEventSubscriberRequired true. Streaming delivery starts as
            // STREAMING, which makes it false.
            final VastMediaModel mediaModel = null != mediaFile
                    ? new VastMediaModel(
                    mediaFile,
                    new CacheStatus(
                            mediaFile.delivery == DeliveryType.STREAMING
                                    ? CacheStatus.Status.STREAMING
                                    : CacheStatus.Status.IS_LOADING))
                    : null;
            if (null != mediaFile) {
                trackings.addAll(mediaFile.getTrackings());
            }

            // Icons come only from the picked media file, so without one there is no icon and
            // there are no icon trackings.
            Icon icon = null == mediaFile ? null : mediaFile.pickIcon(iconPicker);
            final VastIconModel iconModel = null == icon ? null : new VastIconModel(icon);

            // Without a picked media file, the companion is chosen from companions pooled across
            // all non-skipped ads.
            Companion companion = null == mediaFile ? source.pickCompanion(companionPicker) : mediaFile.pickCompanion(companionPicker);
            final VastCompanionAdModel companionAdModel = null == companion ? null : new VastCompanionAdModel(companion);

            if (null != iconModel) {
                for (String iconViewTracking : iconModel.viewTrackingUrls) {
                    trackings.add(new Tracking(4, iconViewTracking, null, false));
                }
                for (String iconTracking : iconModel.clickTrackingUrls) {
                    trackings.add(new Tracking(5, iconTracking, null, false));
                }
            }

            if (null != companionAdModel) {
                for (String companionViewTracking : companionAdModel.viewTrackingUrls) {
                    // Companion view and click tracking URLs are added with types 19 and 6.
                    trackings.add(new Tracking(19, companionViewTracking, null, false));
                }
                for (String companionClickTracking : companionAdModel.clickTrackingUrls) {
                    trackings.add(new Tracking(6, companionClickTracking, null, false));
                }
            }

            // Returns null only when there is neither a media URL nor a companion. For example, no
            // media file but a companion gives a model with hasVideo false and hasCompanionAd
            // true.
            return TextUtils.isEmpty(null == mediaFile ? null : mediaFile.url) && companionAdModel == null
                    ? null
                    : new VastModel(mediaModel, trackings, companionAdModel, iconModel);
        }
    }

}
