/*
 * Checks that VASTMediaPicker.pickVideo trims the list it is given in place and returns one entry
 * of what is left.
 */
package com.lantano.adsmobusi.vast.processors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.lantano.adsmobusi.vast.models.VASTMediaFile;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VASTMediaPickerTest {

    private static VASTMediaFile file(String type, String value, Integer width, Integer height) {
        VASTMediaFile file = new VASTMediaFile();
        file.setType(type);
        file.setValue(value);
        // A missing size stays null rather than becoming zero, so the picker sees an absent
        // dimension, as it does for webm.
        file.setWidth(width == null ? null : BigInteger.valueOf(width));
        file.setHeight(height == null ? null : BigInteger.valueOf(height));
        return file;
    }

    @Test
    public void dropsInvalidEntriesAndPicksTheFirstPlayableType() {
        VASTMediaFile flash = file("video/x-flv", "flash", 640, 360);
        VASTMediaFile webm = file("video/webm", "webm", null, 360);
        VASTMediaFile mp4 = file("video/MP4", "mp4", 640, 360);
        // The expected drops are a null type, a zero height, a width of 5000 and an empty value;
        // flash survives the trim but is never picked.
        List<VASTMediaFile> files = new ArrayList<>(List.of(
                file(null, "untyped", 640, 360),
                flash,
                file("video/mp4", "flat", 640, 0),
                file("video/mp4", "huge", 5000, 360),
                file("video/mp4", "", 640, 360),
                webm,
                mp4));

        assertSame(webm, new VASTMediaPicker().pickVideo(files));
        assertEquals(List.of(flash, webm, mp4), files);
        // The picker is expected to fill in webm's missing width, here with 360, which is its
        // height.
        assertEquals(BigInteger.valueOf(360), webm.getWidth());

        // With only flash and an upper-case "VIDEO/mp4" left, nothing is expected to be picked.
        assertNull(new VASTMediaPicker().pickVideo(new ArrayList<>(List.of(flash, file("VIDEO/mp4", "upper", 640, 360)))));
    }
}
