/*
 * Picks one playable media file from a list. pickVideo first prunes the caller's list in place,
 * copying a missing height or width from the other dimension. It then returns the first remaining
 * entry whose type matches the supported video pattern, or null when nothing is left or nothing
 * matches.
 */
package com.lantano.adsmobusi.vast.processors;

import android.text.TextUtils;

import com.lantano.adsmobusi.vast.models.VASTMediaFile;

import java.math.BigInteger;
import java.util.Iterator;
import java.util.List;

public class VASTMediaPicker {

    // This regex should help us to know if the video is supported or not.
    private final static String SUPPORTED_VIDEO_TYPE_REGEX = "video/.*(?i)(mp4|3gpp|mp2t|webm|matroska)";
    /**
     * Exclusive bound: a height or width of 5000 or more, or 0 or less, removes the entry.
     */
    private final static int MAX_PIXELS = 5000;

    public VASTMediaPicker() {
    }

    private VASTMediaFile getBestMatch(List videoList) {

        VASTMediaFile mediaFileSelected = null;

        // List order decides: the first compatible entry wins, and null is returned when none is
        // compatible.
        for (Object item : videoList) {

            VASTMediaFile mediaFile = (VASTMediaFile) item;

            if (isMediaFileCompatible(mediaFile)) {
                mediaFileSelected = mediaFile;
                break;
            }
        }

        return mediaFileSelected;
    }

    private boolean isMediaFileCompatible(VASTMediaFile mediaFile) {
        // matches() needs the whole type string to fit, and (?i) covers only the subtype names. So
        // "video/MP4" passes while "VIDEO/mp4" or "video/mp4;codecs=x" fails.
        return mediaFile.getType() != null && mediaFile.getType().matches(SUPPORTED_VIDEO_TYPE_REGEX);
    }

    // Drops entries without a type or value and with out-of-range dimensions; returns how many remain.
    private static int prefilterMediaFiles(List mediaFiles) {
        Iterator iterator = mediaFiles.iterator();

        while (true) {
            while (iterator.hasNext()) {
                VASTMediaFile mediaFile = (VASTMediaFile) iterator.next();
                if (TextUtils.isEmpty(mediaFile.getType())) {
                    iterator.remove();
                    continue;
                }

                BigInteger height = mediaFile.getHeight();
                if (height == null) {
                    // When both dimensions are null, height stays null, width is then set to null
                    // too, and the entry is kept.
                    mediaFile.setHeight((mediaFile.getWidth()));
                } else if ((height.intValue() <= 0) || (height.intValue() >= MAX_PIXELS)) {
                    iterator.remove();
                    continue;
                }

                BigInteger width = mediaFile.getWidth();
                if (width == null) {
                    mediaFile.setWidth((mediaFile.getHeight()));
                } else if ((width.intValue() <= 0) || (width.intValue() >= MAX_PIXELS)) {
                    iterator.remove();
                    continue;
                }

                String value = mediaFile.getValue();
                if (TextUtils.isEmpty(value)) {
                    iterator.remove();
                }
            }

            return mediaFiles.size();
        }
    }

    public VASTMediaFile pickVideo(List mediaFiles) {
        // A null list is rejected before prefiltering; otherwise the list is pruned even if null
        // is returned.
        if (mediaFiles == null || prefilterMediaFiles(mediaFiles) == 0) {
            return null;
        }
        return getBestMatch(mediaFiles);
    }
}
