/*
 * Parses a VAST XML document into a version, an optional error reporter and a list of ads, and
 * answers queries over those ads. process encodes a string as UTF-8 and builds the tree with
 * VastBuilder. It then keeps replacing wrapper ads with the ads they resolve to, rejects documents
 * without a version or ads, and reports codes through the document's error element. load builds
 * from a URI stream without the unwrap and check steps. VastBuilder gathers Error and Ad children
 * from the parser, or copies an existing Vast so unwrap can swap in new ads while keeping the
 * version and error.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.vast.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Vast {

    /**
     * The supported version of VAST
     */
    private static final VastVersion supportedVersion = VastVersion.parse("3.0");

    final VastVersion version;
    final VastError error;
    /**
     * An unmodifiable view over the list created in VastBuilder.build, which is the only caller of
     * the constructor. It is never null but may be empty.
     */
    final List<Ad> ads;

    private Vast(VastVersion version,
                       VastError error,
                       List<Ad> ads) {
        this.version = version;
        this.error = error;
        this.ads = Collections.unmodifiableList(ads);
    }

    /**
     * Only process calls this. Parser failures surface as XmlParseException. A result without a
     * version or ads raises InvalidVastException after code 101 is reported. A version newer than
     * the supported one is reported with code 102, but the document is still returned.
     */
    private static Vast parse(InputStream inputStream) throws IOException {
        if (null == supportedVersion) {
            throw new NullPointerException();
        }

        //  setup parser
        Vast vast;
        try {
            vast = new VastBuilder(inputStream).build();
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e);
        }

        //  unwrap vast if needed
        while (vast.hasWrapper()) {
            vast = vast.unwrap();
        }

        //  check whether vast contains some valid ads
        if (null == vast.version || vast.ads.isEmpty()) {
            reportError(vast.error, 101);

            throw new InvalidVastException(
                    "Cannot process VAST xml. Some of mandatory components are missing");
        }

        if (supportedVersion.compareTo(vast.version) < 0) {
            reportError(vast.error, 102);
        }

        return vast;
    }

    /**
     * error is null when the document had no Error element, and then nothing is reported.
     */
    private static void reportError(VastError error, int errorCode) {
        if (null != error) {
            error.report(errorCode);
        }
    }

    /**
     * Returns the tree as parsed: wrapper ads stay unresolved and no version or ad check runs. The
     * stream is closed in every case, and a failure while closing is ignored so it cannot replace
     * the result or the original exception.
     */
    public static Vast load(String uriString) throws IOException {
        InputStream inputStream = null;
        try {
            inputStream = StreamUtils.openStream(uriString);
            return new VastBuilder(inputStream).build();
        } catch (XmlPullParserException e) {
            throw new XmlParseException(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    public static Vast process(String xmlString) throws IOException {
        try (final InputStream inputStream = new ByteArrayInputStream(xmlString.getBytes(Charset.forName("UTF-8")))) {
            return parse(inputStream);
        }
    }

    /**
     * Concatenates the companions of non-skipped ads in ad order. With no picker, the first one
     * wins, or null is returned when there are none.
     */
    Companion pickCompanion(Companion.Picker picker) {
        List<Companion> companions = new ArrayList<>(ads.size());
        for (Ad ad : ads) {
            if (ad.isSkipped()) continue;
            companions.addAll(ad.getCompanions());
        }
        return picker != null ? picker.pick(companions) : companions.isEmpty() ? null : companions.get(0);
    }

    VastBuilder newBuilder() {
        return new VastBuilder(this);
    }

    /**
     * Pools media files the same way pickCompanion pools companions. The list is a fresh
     * ArrayList, so a picker such as MediaPicker can sort it in place.
     */
    MediaFile pickMediaFile(MediaFiles.Picker picker) {
        List<MediaFile> mediaFiles = new ArrayList<>(ads.size());
        for (Ad ad : ads) {
            if (ad.isSkipped()) continue;
            mediaFiles.addAll(ad.getMediaFiles());
        }
        return picker != null ? picker.pickMediaFile(mediaFiles) : mediaFiles.isEmpty() ? null : mediaFiles.get(0);
    }

    boolean hasWrapper() {
        if (!ads.isEmpty()) {
            for (Ad ad : ads) {
                if (ad.isWrapper()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a new Vast with the same version and error, whose ads are, in order, what each
     * current ad's resolveAds returns. parse calls this until hasWrapper is false.
     */
    Vast unwrap() {
        List<Ad> ads = new ArrayList<>(this.ads.size());
        if (!this.ads.isEmpty()) {
            for (Ad ad : this.ads) {
                ads.addAll(ad.resolveAds());
            }
        }
        return newBuilder().setAds(ads).build();
    }

    public static class VastBuilder {

        private final String version;
        private String name;
        private VastError.Builder errorBuilder;
        private List<Ad.Builder> adBuilders;

        /**
         * Turns a built Vast back into builders so that setAds and build can produce a modified
         * copy. The version goes back to its string form and is parsed again in build.
         */
        private VastBuilder(Vast model) {
            this.version = model.version == null ? null : model.version.toString();
            this.errorBuilder = model.error == null ? null : model.error.newBuilder();
            this.adBuilders = new ArrayList<>(model.ads.size());
            for (Ad ad : model.ads) {
                this.adBuilders.add(new Ad.Builder(ad));
            }
        }

        public VastBuilder(@NonNull InputStream inputStream)
                throws IOException, XmlPullParserException {
            this(XmlUtils.createParser(inputStream));
        }

        public VastBuilder(@NonNull XmlPullParser parser)
                throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "VAST");
            this.version = parser.getAttributeValue(null, "version");

            // Requires the parser to start on a VAST tag. A later Error element replaces an
            // earlier one, and Ad elements are appended in document order. Each handled child must
            // leave the parser on its own end tag, or this loop ends early.
            while (parser.next() != XmlPullParser.END_TAG) {
                XmlUtils.requireNotEnded(parser);
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                String name = parser.getName();
                if ("Error".equalsIgnoreCase(name)) {
                    this.errorBuilder = new VastError.Builder(parser);
                } else if ("Ad".equalsIgnoreCase(name)) {
                    if (null == this.adBuilders) {
                        this.adBuilders = new ArrayList<>();
                    }
                    this.adBuilders.add(new Ad.Builder(parser));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        /**
         * Passing null clears the builders, so build then yields a Vast with an empty ad list.
         */
        public VastBuilder setAds(@Nullable List<Ad> ads) {
            if (ads == null) {
                adBuilders = null;
            } else {
                this.adBuilders = new ArrayList<>(ads.size());
                for (Ad adModel : ads) {
                    adBuilders.add(new Ad.Builder(adModel));
                }
            }
            return this;
        }

        public Vast build() {
            if (null == name) {
                name = "undefined";
            }


            // Ads whose builder returns null are dropped, keeping the order of the rest.
            final List<Ad> ads = new ArrayList<>(adBuilders == null ? 0 : adBuilders.size());
            if (adBuilders != null && !adBuilders.isEmpty()) {

                for (Ad.Builder adBuilder : adBuilders) {
                    final Ad ad = adBuilder.build();
                    if (null != ad) {
                        ads.add(ad);
                    }
                }
            }
            return new Vast(
                    VastVersion.parse(version),
                    errorBuilder == null ? null : errorBuilder.build(),
                    ads);
        }
    }
}
