/*
 * Each reader must be paired with its writer, in the same order, because the flag int and the
 * value share one stream.
 */
package com.belbelix.sdk.vast.util;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes and reads values that may be null: a leading int tells whether a value follows.
 */
public final class ParcelUtils {

    private ParcelUtils() {
    }

    public static <T extends Parcelable> T readParcelable(Parcel in, Parcelable.Creator<T> creator) {
        // A zero flag means the writer wrote no value, so nothing more is read.
        return in.readInt() != 0 ? creator.createFromParcel(in) : null;
    }

    public static void writeParcelable(Parcel dest, int flags, Parcelable value) {
        // A null value writes only the int 0 and no payload.
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            value.writeToParcel(dest, flags);
        }
    }

    public static String readString(Parcel in) {
        return in.readInt() != 0 ? in.readString() : null;
    }

    public static void writeString(Parcel dest, String value) {
        dest.writeInt(value != null ? 1 : 0);
        if (value != null) {
            dest.writeString(value);
        }
    }
}
