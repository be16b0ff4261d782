/*
 * Parses one VAST Ad element into an Ad and resolves Wrappers into the ads they point to. The
 * Builder walks the XML, reading the body and the Linear recursively into its fields, and build
 * assembles the media files from what was gathered. resolveAds loads a Wrapper's target document,
 * rebuilds each ad found there through the copying Builder with the Wrapper's trackings and errors
 * added, and falls back to a skipped copy of the Wrapper when nothing usable comes back.
 */
package com.belbelix.sdk.vast.domain;

import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An Ad element: an InLine, or a Wrapper whose VASTAdTagURI points at another VAST document.
 */
public class Ad {

    /**
     * Non-null only for a Wrapper; it is what isWrapper tests.
     */
    private final String adTagUri;
    private final boolean skipped;
    /**
     * Impression, Error, ClickTracking and Linear event trackings; a Wrapper adds its own to the
     * ads it resolves to.
     */
    private final List<Tracking> trackings;
    private final List<VastError> errors;
    private final List<MediaFile> mediaFiles;
    private final List<Companion> companions;

    /**
     * The media files come in apart from the builder because build may have to assemble them from
     * the parsed list first.
     */
    private Ad(Builder builder, List<MediaFile> mediaFiles) {
        this.adTagUri = builder.adTagUri;
        this.skipped = builder.skipped;
        this.trackings = builder.trackings;
        this.errors = builder.errors;
        this.mediaFiles = mediaFiles;
        this.companions = builder.companions;
    }

    /**
     * A Wrapper that could not be resolved stays as a skipped ad.
     */
    boolean isSkipped() {
        return skipped;
    }

    boolean isWrapper() {
        return adTagUri != null;
    }

    List<Companion> getCompanions() {
        return companions;
    }

    List<MediaFile> getMediaFiles() {
        return mediaFiles;
    }

    /**
     * An InLine gives itself. A Wrapper gives the ads of the document at its ad tag URI, with its
     * own trackings added; when that document cannot be loaded or holds no ad, the Wrapper reports
     * the VAST error code (100, 301 or 303) to its Error URLs and gives itself, skipped.
     */
    List<Ad> resolveAds() {
        if (!isWrapper()) {
            return Collections.singletonList(this);
        }
        // 303 stays when the target document loads but yields no ad; a load failure sets 100 for
        // an XmlParseException and 301 for any other IOException.
        int errorCode = 303;
        try {
            final List<Ad> ads = new ArrayList<>();
            for (Ad ad : Vast.load(adTagUri).ads) {
                // Each target ad gets its media files filtered with the Wrapper's trackings, then
                // the Wrapper's trackings and errors appended. For example, a Wrapper with one
                // Error URL whose target holds two ads gives two ads, each with its own errors
                // plus that one.
                ads.add(new Builder(ad).addWrapper(this).build());
            }
            if (!ads.isEmpty()) {
                return ads;
            }
        } catch (IOException e) {
            VASTLog.e("Cannot load VAST wrapper " + adTagUri + ": " + e);
            errorCode = e instanceof XmlParseException ? 100 : 301;
        }
        // Only the Wrapper's own Error entries hear the code; nothing was built from the target.
        for (VastError error : errors) {
            error.report(errorCode);
        }
        final Builder skipped = new Builder(this);
        // Clearing the tag URI makes the copy no longer a Wrapper, so resolving it again returns
        // it as it is.
        skipped.adTagUri = null;
        skipped.skipped = true;
        return Collections.singletonList(skipped.build());
    }

    public static class Builder {

        /**
         * Set once an InLine or Wrapper child is read; build returns null without it.
         */
        private boolean found;
        private String adTagUri;
        private boolean skipped;
        private final List<Tracking> trackings = new ArrayList<>();
        private final List<VastError> errors = new ArrayList<>();
        private final List<Companion> companions = new ArrayList<>();
        private List<MediaFile> mediaFiles;
        // the Linear, while parsing
        private MediaFiles.MediaFileList mediaFileList;
        private Duration duration;
        private String videoClickThroughUrl;
        private AdParameters adParameters;
        private final List<Icon> icons = new ArrayList<>();

        /**
         * Only InLine and Wrapper children are read, both into this one builder; every other child
         * of Ad is skipped.
         */
        Builder(XmlPullParser parser) throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "Ad");
            while (XmlUtils.nextChild(parser)) {
                if ("InLine".equalsIgnoreCase(parser.getName()) || "Wrapper".equalsIgnoreCase(parser.getName())) {
                    found = true;
                    readBody(parser);
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        /**
         * Copies an already built Ad; it keeps the finished media files, so build does not
         * assemble them again.
         */
        Builder(Ad ad) {
            found = true;
            adTagUri = ad.adTagUri;
            skipped = ad.skipped;
            trackings.addAll(ad.trackings);
            errors.addAll(ad.errors);
            companions.addAll(ad.companions);
            mediaFiles = ad.mediaFiles;
        }

        private Builder addWrapper(Ad wrapper) {
            mediaFiles = MediaFiles.filterMediaFiles(mediaFiles, new MediaFileConfig(wrapper.trackings));
            trackings.addAll(wrapper.trackings);
            errors.addAll(wrapper.errors);
            return this;
        }

        /**
         * Creatives and Creative recurse into this same loop, so trackings from all creatives
         * gather in one list, while a later Linear overwrites the earlier one's duration,
         * click-through and media list.
         */
        private void readBody(XmlPullParser parser) throws IOException, XmlPullParserException {
            while (XmlUtils.nextChild(parser)) {
                final String name = parser.getName();
                if ("VASTAdTagURI".equalsIgnoreCase(name)) {
                    adTagUri = XmlUtils.readText(parser);
                } else if ("Impression".equalsIgnoreCase(name)) {
                    trackings.add(new Tracking(2, XmlUtils.readText(parser), null, false));
                } else if ("Error".equalsIgnoreCase(name)) {
                    // An Error that builds to null is dropped; otherwise its URL is both kept for
                    // reporting codes and added as a tracking.
                    final VastError error = new VastError.Builder(parser).build();
                    if (null != error) {
                        errors.add(error);
                        trackings.add(new Tracking(1, error.url, null, false));
                    }
                } else if ("Creatives".equalsIgnoreCase(name) || "Creative".equalsIgnoreCase(name)) {
                    readBody(parser);
                } else if ("Linear".equalsIgnoreCase(name)) {
                    readLinear(parser);
                } else if ("CompanionAds".equalsIgnoreCase(name)) {
                    // Reads CompanionAds in place, turning each Companion child into a companion
                    // and skipping the rest.
                    while (XmlUtils.nextChild(parser)) {
                        if ("Companion".equalsIgnoreCase(parser.getName())) {
                            companions.add(new Companion(parser));
                        } else {
                            XmlUtils.skip(parser);
                        }
                    }
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        private void readLinear(XmlPullParser parser) throws IOException, XmlPullParserException {
            while (XmlUtils.nextChild(parser)) {
                final String name = parser.getName();
                if ("Duration".equalsIgnoreCase(name)) {
                    duration = Duration.parse(XmlUtils.readText(parser));
                } else if ("TrackingEvents".equalsIgnoreCase(name) || "VideoClicks".equalsIgnoreCase(name)
                        || "Icons".equalsIgnoreCase(name)) {
                    readLinear(parser);
                } else if ("Tracking".equalsIgnoreCase(name)) {
                    // The event and offset attributes are taken while the parser still sits on the
                    // start tag, before readText moves it on; a type of zero or less drops the
                    // tracking after its text has been read.
                    final int type = Tracking.typeOf(parser.getAttributeValue(null, "event"));
                    final String offset = parser.getAttributeValue(null, "offset");
                    final String url = XmlUtils.readText(parser);
                    if (type > 0) {
                        trackings.add(newTracking(type, url, offset));
                    }
                } else if ("ClickThrough".equalsIgnoreCase(name)) {
                    videoClickThroughUrl = XmlUtils.readText(parser);
                } else if ("ClickTracking".equalsIgnoreCase(name)) {
                    trackings.add(new Tracking(3, XmlUtils.readText(parser), null, false));
                } else if ("MediaFiles".equalsIgnoreCase(name)) {
                    mediaFileList = new MediaFiles.MediaFileList(parser);
                } else if ("AdParameters".equalsIgnoreCase(name)) {
                    // Only the exact lowercase value true counts as encoded.
                    final boolean xmlEncoded = "true".equals(parser.getAttributeValue(null, "xmlEncoded"));
                    adParameters = new AdParameters(XmlUtils.readText(parser), xmlEncoded);
                } else if ("Icon".equalsIgnoreCase(name)) {
                    icons.add(new Icon(parser));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        /**
         * A progress offset is "HH:MM:SS(.mmm)" or a percentage such as "25%".
         */
        private static Tracking newTracking(int type, String url, String offset) {
            // Example: "25%" gives offset 25 with the percent flag set; "12.5%" or "50 %" fail
            // parseLong and give a tracking with no offset; any other value goes through
            // Duration.parse, and a null result from it gives no offset.
            if (offset != null && offset.trim().endsWith("%")) {
                try {
                    return new Tracking(type, url, Long.parseLong(offset.trim().replace("%", "")), true);
                } catch (NumberFormatException e) {
                    return new Tracking(type, url, null, false);
                }
            }
            final Duration time = Duration.parse(offset);
            return new Tracking(type, url, time == null ? null : time.millis, false);
        }

        /**
         * Null for an Ad element with neither InLine nor Wrapper.
         */
        Ad build() {
            if (!found) {
                return null;
            }
            // A copied builder already has media files; a parsed one builds them from the Linear's
            // list with the duration, trackings, click-through, parameters, icons and companions
            // gathered, and an ad with neither gets an empty list.
            List<MediaFile> mediaFiles = this.mediaFiles;
            if (null == mediaFiles && null != mediaFileList) {
                mediaFiles = mediaFileList.setContext(new MediaFileContext(duration, trackings,
                        videoClickThroughUrl, adParameters, icons, companions)).build();
            }
            return new Ad(this, null == mediaFiles ? Collections.<MediaFile>emptyList() : mediaFiles);
        }
    }
}
