/*
 * Flattens a Companion into a parcelable snapshot: its size, its resource, its click-through URL,
 * and plain URL lists for click tracking and view tracking taken from its tracking entries.
 * writeToParcel and the private Parcel constructor use the same field order. CREATOR routes
 * createFromParcel through fromParcel to that constructor. VastModel.Processor builds one for the
 * chosen companion and turns its two URL lists into Tracking entries.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belbelix.sdk.vast.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VastCompanionAdModel implements Parcelable {

    public static final Creator<VastCompanionAdModel> CREATOR = new CompanionAdModelCreator();

    public final int width;
    public final int height;
    public final String resource;
    public final String clickThroughUrl;
    final List<String> clickTrackingUrls;
    List<String> viewTrackingUrls;

    /**
     * Reads in exactly the order writeToParcel writes: width, height, resource, click-through,
     * click tracking list, view tracking list. Changing one side without the other shifts every
     * later field.
     */
    private VastCompanionAdModel(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        resource = in.readString();
        clickThroughUrl = ParcelUtils.readString(in);
        clickTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
        viewTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
    }

    VastCompanionAdModel(@NonNull Companion companion) {
        width = companion.width;
        height = companion.height;
        // The URLs of the companion trackings go into viewTrackingUrls, which is mutable here
        // but unmodifiable after unparcelling.
        viewTrackingUrls = new ArrayList<>();
        resource = companion.getResource();
        for (CompanionTracking tracking : companion.trackings) {
            viewTrackingUrls.add(tracking.url);
        }
        clickThroughUrl = companion.clickThroughUrl;
        // The URLs are copied into a new list before wrapping, so later changes to
        // companion.clickTrackings do not reach this model.
        final List<String> clickTrackingUrls = new ArrayList<>(companion.clickTrackings.size());
        for (TrackingUrl tracking : companion.clickTrackings) {
            clickTrackingUrls.add(tracking.url);
        }
        this.clickTrackingUrls = Collections.unmodifiableList(clickTrackingUrls);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeString(resource);
        ParcelUtils.writeString(dest, clickThroughUrl);
        dest.writeStringList(clickTrackingUrls);
        dest.writeStringList(viewTrackingUrls);
    }

    private static class CompanionAdModelCreator implements Creator<VastCompanionAdModel> {

        public VastCompanionAdModel fromParcel(Parcel in) {
            return new VastCompanionAdModel(in);
        }

        public VastCompanionAdModel[] createArray(int size) {
            return new VastCompanionAdModel[size];
        }

        @Override
        public VastCompanionAdModel createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public VastCompanionAdModel[] newArray(int size) {
            return createArray(size);
        }
    }
}
