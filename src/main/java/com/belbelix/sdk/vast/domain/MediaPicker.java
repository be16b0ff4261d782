/*
 * Chooses one media file by how near its pixel area is to the screen's area. The constructor
 * captures the display area once. pickMediaFile then sorts the caller's list in place by distance
 * from that area and returns the first file the MediaFileMatcherFactory supports, or null.
 */
package com.belbelix.sdk.vast.domain;

import android.content.Context;
import android.support.annotation.Keep;
import android.util.DisplayMetrics;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@Keep
public class MediaPicker implements MediaFiles.Picker {

    private final MediaFileMatcherFactory matcherFactory;
    private final int deviceArea;

    public MediaPicker(Context context, MediaFileMatcherFactory matcherFactory) {
        this.matcherFactory = matcherFactory;
        final DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Width times height is the same in either orientation, so a rotation after construction
        // leaves this value unchanged.
        deviceArea = displayMetrics.widthPixels * displayMetrics.heightPixels;
    }

    @Override
    public MediaFile pickMediaFile(List<MediaFile> mediaFiles) {
        // Sort the available media files from the closest to the farthest one, around the device's area
        Collections.sort(mediaFiles, new AreaComparator());
        for (MediaFile mediaFile : mediaFiles) {
            // Return the first one supported...
            if (matcherFactory.isSupported(mediaFile)) {
                return mediaFile;
            }
        }
        return null;
    }

    private class AreaComparator implements Comparator<MediaFile> {

        /**
         * Example on a 1080x1920 screen (area 2,073,600): a 1920x1080 file has distance 0, and a
         * 1280x720 file (921,600) has distance 1,152,000, so the 1920x1080 file sorts first.
         * Collections.sort is stable, so files at equal distance keep their input order.
         */
        public int compareArea(MediaFile o1, MediaFile o2) {
            final int area1 = o1.width * o1.height;
            final int area2 = o2.width * o2.height;
            final int diff1 = Math.abs(area1 - deviceArea);
            final int diff2 = Math.abs(area2 - deviceArea);
            return diff1 < diff2 ? -1 : (diff1 > diff2 ? 1 : 0); // 0 = they are equal
        }

        @Override
        public int compare(MediaFile o1, MediaFile o2) {
            return compareArea(o1, o2);
        }
    }
}
