/*
 * Holds a Linear's AdParameters text and its xmlEncoded flag so both can travel in a Parcel. The
 * value is written as a string and the flag as an int, 1 for true and 0 for false.
 */
package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A Linear's AdParameters text, handed to the creative as it stands.
 */
public class AdParameters implements Parcelable {

    public static final Creator<AdParameters> CREATOR = new Creator<AdParameters>() {
        @Override
        public AdParameters createFromParcel(Parcel in) {
            // The reads must follow the order of writeToParcel: the string first, then the int,
            // where any nonzero value counts as true.
            return new AdParameters(in.readString(), in.readInt() != 0);
        }

        @Override
        public AdParameters[] newArray(int size) {
            return new AdParameters[size];
        }
    };

    public final String value;
    /**
     * The xmlEncoded attribute: whether the value is XML-encoded.
     */
    public final boolean xmlEncoded;

    AdParameters(String value, boolean xmlEncoded) {
        this.value = value;
        this.xmlEncoded = xmlEncoded;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
        dest.writeInt(xmlEncoded ? 1 : 0);
    }
}
