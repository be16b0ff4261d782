/*
 * Describes one playable media file, together with what its Linear, its Ad and any Wrappers add to
 * it. Builder(parser) reads the MediaFile element's attributes and URL. setContext then fills in
 * the duration, trackings, click-through, ad parameters, icons and companions, and setConfig
 * appends a Wrapper's trackings. build routes the URL and rejects the file when the URL is refused
 * or the duration is missing. newBuilder copies a built file back into a builder so more Wrapper
 * trackings can be added.
 */
package com.belbelix.sdk.vast.domain;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Linear's MediaFile, with what its Linear and Ad give it: duration, trackings, video
 * click-through, ad parameters, icons and companions.
 */
public class MediaFile {

    public final String url;
    public final DeliveryType delivery;
    public final String type;
    public final int width;
    public final int height;
    public final String apiFramework;
    public final Duration duration;
    private final List<Tracking> trackings;
    private final String videoClickThroughUrl;
    private final AdParameters adParameters;
    private final List<Icon> icons;
    private final List<Companion> companions;

    private MediaFile(Builder builder, String url) {
        this.url = url;
        this.delivery = builder.delivery;
        this.type = builder.type;
        this.width = builder.width;
        this.height = builder.height;
        this.apiFramework = builder.apiFramework;
        this.duration = builder.duration;
        // The trackings come back from getTrackings read-only, so callers cannot change the list
        // this file holds.
        this.trackings = Collections.unmodifiableList(builder.trackings);
        this.videoClickThroughUrl = builder.videoClickThroughUrl;
        this.adParameters = builder.adParameters;
        this.icons = builder.icons;
        this.companions = builder.companions;
    }

    public List<Tracking> getTrackings() {
        return trackings;
    }

    public String getVideoClickThroughUrl() {
        return videoClickThroughUrl;
    }

    public AdParameters getAdParameters() {
        return adParameters;
    }

    /**
     * Without a picker the first icon is used, or null.
     */
    Icon pickIcon(Icon.Picker picker) {
        // The picker gets a copy, so its changes to the list do not reach this file's icons.
        return picker != null ? picker.pick(new ArrayList<>(icons)) : icons.isEmpty() ? null : icons.get(0);
    }

    /**
     * Picks among the companions of this media file's ad; without a picker the first, or null.
     */
    Companion pickCompanion(Companion.Picker picker) {
        // The companions are shared by every media file of the same ad, and the picker works on a
        // copy.
        return picker != null ? picker.pick(new ArrayList<>(companions)) : companions.isEmpty() ? null : companions.get(0);
    }

    Builder newBuilder() {
        return new Builder(this);
    }

    static class Builder {

        private final String url;
        private final DeliveryType delivery;
        private final String type;
        private final int width;
        private final int height;
        private final String apiFramework;
        private Duration duration;
        private List<Tracking> trackings = Collections.emptyList();
        private String videoClickThroughUrl;
        private AdParameters adParameters;
        private List<Icon> icons = Collections.emptyList();
        private List<Companion> companions = Collections.emptyList();

        Builder(XmlPullParser parser) throws IOException, XmlPullParserException {
            // The attributes must be read before readText, because readText moves past the start
            // tag and ends on the end tag. A missing width or height becomes 0.
            parser.require(XmlPullParser.START_TAG, null, "MediaFile");
            delivery = DeliveryType.parse(parser.getAttributeValue(null, "delivery"));
            type = parser.getAttributeValue(null, "type");
            width = XmlUtils.readInt(parser, "width");
            height = XmlUtils.readInt(parser, "height");
            apiFramework = parser.getAttributeValue(null, "apiFramework");
            url = XmlUtils.readText(parser);
        }

        private Builder(MediaFile mediaFile) {
            url = mediaFile.url;
            delivery = mediaFile.delivery;
            type = mediaFile.type;
            width = mediaFile.width;
            height = mediaFile.height;
            apiFramework = mediaFile.apiFramework;
            duration = mediaFile.duration;
            trackings = mediaFile.trackings;
            videoClickThroughUrl = mediaFile.videoClickThroughUrl;
            adParameters = mediaFile.adParameters;
            icons = mediaFile.icons;
            companions = mediaFile.companions;
        }

        /**
         * Replaces all six values, including the trackings, so it must come before setConfig;
         * called after it, it would drop the Wrapper's trackings.
         */
        Builder setContext(MediaFileContext context) {
            duration = context.duration;
            trackings = context.trackings;
            videoClickThroughUrl = context.videoClickThroughUrl;
            adParameters = context.adParameters;
            icons = context.icons;
            companions = context.companions;
            return this;
        }

        /**
         * Adds the config's trackings to this media file's own.
         */
        Builder setConfig(MediaFileConfig config) {
            // Builds a new list instead of adding in place, because the current list may be the
            // empty or read-only list of a built file.
            final List<Tracking> trackings = new ArrayList<>(this.trackings);
            trackings.addAll(config.trackings);
            this.trackings = trackings;
            return this;
        }

        /**
         * Null when the router refuses the URL or the Linear gave no duration.
         */
        MediaFile build(UriRouter uriRouter) {
            final String routedUrl = uriRouter.route(url);
            return null == routedUrl || null == duration ? null : new MediaFile(this, routedUrl);
        }
    }
}
