/*
 * Holds a media file's cache state and carries it through a Parcel as the ordinal of its Status.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Whether the media is streamed, still loading into the cache, or loaded.
 */
public class CacheStatus implements Parcelable {

    public static final Creator<CacheStatus> CREATOR = new Creator<CacheStatus>() {
        @Override
        public CacheStatus createFromParcel(Parcel in) {
            // The int is the ordinal written by writeToParcel, so reordering or inserting Status
            // constants breaks parcels written before the change. An out-of-range number throws.
            return new CacheStatus(Status.values()[in.readInt()]);
        }

        @Override
        public CacheStatus[] newArray(int size) {
            return new CacheStatus[size];
        }
    };

    public final Status status;

    public CacheStatus(Status status) {
        this.status = status;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(status.ordinal());
    }

    public enum Status {
        STREAMING,
        IS_LOADING,
        LOADED
    }
}
