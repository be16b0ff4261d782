package com.belbelix.sdk.vast.domain;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;
import java.util.List;

/**
 * A URL to call on one playback event. Types: 1 error, 2 impression, 3 click, 4 icon view,
 * 5 icon click, 6 companion click, 19 companion view, and 7 to 23 (but 19) the Linear events in
 * the order of {@link #EVENTS}.
 */
public class Tracking implements Parcelable {

    public static final Creator<Tracking> CREATOR = new Creator<Tracking>() {
        @Override
        public Tracking createFromParcel(Parcel in) {
            // Reads in the order writeToParcel writes; readValue returns the Long that writeValue
            // wrote, or null.
            return new Tracking(in.readInt(), in.readString(), (Long) in.readValue(null), in.readInt() != 0);
        }

        @Override
        public Tracking[] newArray(int size) {
            return new Tracking[size];
        }
    };

    /**
     * Each event's type is its position plus 7, so inserting or reordering entries shifts every
     * type. The null at index 12 keeps type 19 free for companion view, and typeOf never looks up
     * null.
     */
    private static final List<String> EVENTS = Arrays.asList("creativeView", "start", "firstQuartile",
            "midpoint", "thirdQuartile", "complete", "pause", "resume", "close", "closeLinear",
            "progress", "skip", null, "acceptInvitation", "collapse", "mute", "unmute");

    public final int type;
    public final String url;
    /**
     * When a progress event fires: millis from the start, or a percentage of the duration when
     * {@link #percent}; null for other events.
     */
    public final Long offset;
    public final boolean percent;

    Tracking(int type, String url, Long offset, boolean percent) {
        this.type = type;
        this.url = url;
        this.offset = offset;
        this.percent = percent;
    }

    /**
     * The type of a Linear Tracking element's event name, or -1 for an event not tracked.
     */
    static int typeOf(String event) {
        final int index = event == null ? -1 : EVENTS.indexOf(event);
        // Example: "start" is at index 1 and gives type 8; "closeLinear" is at index 9 and gives
        // 16.
        return index < 0 ? -1 : index + 7;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(type);
        dest.writeString(url);
        // writeValue also carries a null offset, which writeLong could not.
        dest.writeValue(offset);
        dest.writeInt(percent ? 1 : 0);
    }
}
