/*
 * Reads one Icon element from a pull parser that stands on its start tag, and leaves the parser on
 * its end tag. It keeps the size, the offset, the IconViewTracking URLs, the click data from
 * IconClicks and the first resource. Children it does not know are skipped.
 */
package com.belbelix.sdk.vast.domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Linear's Icon element.
 */
public class Icon {

    /**
     * Lets the caller choose one icon; MediaFile.pickIcon hands it a copy of the list.
     */
    public interface Picker {
        Icon pick(List<Icon> icons);
    }

    final int width;
    final int height;
    /**
     * Millis from the start of the video, or null when the icon shows from the start.
     */
    final Integer offset;
    final List<String> viewTrackingUrls = new ArrayList<>();
    final IconClicks iconClicks;
    private final String resource;

    Icon(XmlPullParser parser) throws IOException, XmlPullParserException {
        // The width, height and offset attributes are read before the child loop, because
        // nextChild moves the parser off the start tag.
        parser.require(XmlPullParser.START_TAG, null, "Icon");
        width = XmlUtils.readInt(parser, "width");
        height = XmlUtils.readInt(parser, "height");
        final Duration offset = Duration.parse(parser.getAttributeValue(null, "offset"));
        // The offset is parsed as a VAST time: "00:00:05" gives 5000. A missing or unreadable
        // offset gives null.
        this.offset = offset == null ? null : (int) offset.millis;
        String resource = null;
        IconClicks iconClicks = null;
        while (XmlUtils.nextChild(parser)) {
            final String name = parser.getName();
            if ("IconViewTracking".equalsIgnoreCase(name)) {
                viewTrackingUrls.add(XmlUtils.readText(parser));
            } else if ("IconClicks".equalsIgnoreCase(name)) {
                // A second IconClicks element replaces the first.
                iconClicks = new IconClicks(parser);
            } else if (null == resource && XmlUtils.isResource(name)) {
                resource = XmlUtils.readText(parser);
            } else {
                XmlUtils.skip(parser);
            }
        }
        this.resource = resource;
        this.iconClicks = iconClicks;
    }

    /**
     * The first of the Static, IFrame and HTML resources given.
     */
    String getResource() {
        return resource;
    }

    /**
     * Reads the children of an IconClicks element. The click-through is the last IconClickThrough
     * read, and every IconClickTracking is added in document order.
     */
    static final class IconClicks {

        final String clickThroughUrl;
        final List<TrackingUrl> clickTrackings = new ArrayList<>();

        private IconClicks(XmlPullParser parser) throws IOException, XmlPullParserException {
            String clickThroughUrl = null;
            while (XmlUtils.nextChild(parser)) {
                if ("IconClickThrough".equalsIgnoreCase(parser.getName())) {
                    clickThroughUrl = XmlUtils.readText(parser);
                } else if ("IconClickTracking".equalsIgnoreCase(parser.getName())) {
                    clickTrackings.add(new TrackingUrl(XmlUtils.readText(parser)));
                } else {
                    XmlUtils.skip(parser);
                }
            }
            this.clickThroughUrl = clickThroughUrl;
        }
    }
}
