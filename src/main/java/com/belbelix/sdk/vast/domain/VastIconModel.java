/*
 * Flattens an Icon into a parcelable snapshot of its size, start offset, resource and view
 * tracking URLs. When the icon has a click element, it also takes that element's click-through URL
 * and click tracking URLs. The Parcel constructor reads fields in the order writeToParcel writes
 * them, and CREATOR hands createFromParcel to that constructor. VastModel.Processor turns the two
 * URL lists into Tracking entries.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.belbelix.sdk.vast.util.ParcelUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class VastIconModel implements Parcelable {

    public static final Creator<VastIconModel> CREATOR = new IconModelCreator();

    public final int width;
    public final int height;
    public final int offset;
    public final String resource;
    public final List<String> viewTrackingUrls;
    public final String clickThroughUrl;
    public final List<String> clickTrackingUrls;

    private VastIconModel(Parcel in) {
        width = in.readInt();
        height = in.readInt();
        offset = in.readInt();
        resource = in.readString();
        viewTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
        clickThroughUrl = ParcelUtils.readString(in);
        clickTrackingUrls = Collections.unmodifiableList(in.createStringArrayList());
    }

    VastIconModel(@NonNull Icon icon) {
        width = icon.width;
        height = icon.height;
        // A missing offset is stored as 0.
        offset = icon.offset != null ? icon.offset : 0;
        resource = icon.getResource();
        // unmodifiableList returns a view, not a copy, so later changes to icon.viewTrackingUrls
        // stay visible here, unlike the click list built below.
        viewTrackingUrls = Collections.unmodifiableList(icon.viewTrackingUrls);
        if (null != icon.iconClicks) {
            clickThroughUrl = icon.iconClicks.clickThroughUrl;
            final List<String> trackings = new ArrayList<>(icon.iconClicks.clickTrackings.size());
            for (TrackingUrl tracking : icon.iconClicks.clickTrackings) {
                trackings.add(tracking.url);
            }
            clickTrackingUrls = Collections.unmodifiableList(trackings);
        } else {
            clickThroughUrl = null;
            clickTrackingUrls = Collections.emptyList();
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeInt(offset);
        dest.writeString(resource);
        dest.writeStringList(viewTrackingUrls);
        ParcelUtils.writeString(dest, clickThroughUrl);
        dest.writeStringList(clickTrackingUrls);
    }

    private static class IconModelCreator implements Creator<VastIconModel> {

        public VastIconModel fromParcel(Parcel in) {
            return new VastIconModel(in);
        }

        public VastIconModel[] createArray(int size) {
            return new VastIconModel[size];
        }

        @Override
        public VastIconModel createFromParcel(Parcel source) {
            return fromParcel(source);
        }

        @Override
        public VastIconModel[] newArray(int size) {
            return createArray(size);
        }
    }
}
