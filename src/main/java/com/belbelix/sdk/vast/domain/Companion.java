/*
 * Reads one Companion element from a pull parser that stands on its start tag, and leaves the
 * parser on its end tag. It keeps the width and height, the click-through URL, the creativeView
 * trackings, the click trackings and the first resource. Any other child is skipped, so the parser
 * stays balanced.
 */
package com.belbelix.sdk.vast.domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A CompanionAds creative's Companion element.
 */
public class Companion {

    /**
     * Lets the caller choose one companion from those of an ad; MediaFile.pickCompanion hands it a
     * copy of the list.
     */
    public interface Picker {
        Companion pick(List<Companion> companions);
    }

    final int width;
    final int height;
    final String clickThroughUrl;
    /**
     * The creativeView Tracking URLs, sent when the companion shows.
     */
    final List<CompanionTracking> trackings = new ArrayList<>();
    /**
     * The CompanionClickTracking URLs, sent when the companion is clicked.
     */
    final List<TrackingUrl> clickTrackings = new ArrayList<>();
    private final String resource;

    Companion(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The attributes are read before the child loop, because nextChild moves the parser off
        // the start tag.
        parser.require(XmlPullParser.START_TAG, null, "Companion");
        width = XmlUtils.readInt(parser, "width");
        height = XmlUtils.readInt(parser, "height");
        String resource = null;
        String clickThroughUrl = null;
        while (XmlUtils.nextChild(parser)) {
            final String name = parser.getName();
            if ("TrackingEvents".equalsIgnoreCase(name)) {
                readTrackings(parser);
            } else if ("CompanionClickThrough".equalsIgnoreCase(name)) {
                clickThroughUrl = XmlUtils.readText(parser);
            } else if ("CompanionClickTracking".equalsIgnoreCase(name)) {
                clickTrackings.add(new TrackingUrl(XmlUtils.readText(parser)));
            } else if (null == resource && XmlUtils.isResource(name)) {
                resource = XmlUtils.readText(parser);
            } else {
                XmlUtils.skip(parser);
            }
        }
        this.resource = resource;
        this.clickThroughUrl = clickThroughUrl;
    }

    private void readTrackings(XmlPullParser parser) throws IOException, XmlPullParserException {
        while (XmlUtils.nextChild(parser)) {
            if ("Tracking".equalsIgnoreCase(parser.getName())
                    && "creativeView".equals(parser.getAttributeValue(null, "event"))) {
                trackings.add(new CompanionTracking(XmlUtils.readText(parser)));
            } else {
                XmlUtils.skip(parser);
            }
        }
    }

    /**
     * The first of the Static, IFrame and HTML resources given.
     */
    String getResource() {
        return resource;
    }
}
