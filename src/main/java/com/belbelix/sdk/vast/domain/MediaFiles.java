/*
 * Turns lists of MediaFile models into resolved MediaFile lists in two ways: by rebuilding
 * existing models with a MediaFileConfig, or by reading MediaFile elements from a MediaFiles XML
 * block into builders that are resolved once a MediaFileContext is set. In both ways every builder
 * in one call is built against a single shared UriRouter. A builder whose build returns null is
 * dropped, and the rest keep their input order. Picker is the hook callers use to choose one file
 * from a resolved list.
 */
package com.belbelix.sdk.vast.domain;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class MediaFiles {

    public interface Picker {
        MediaFile pickMediaFile(List<MediaFile> mediaFiles);
    }

    /**
     * Rebuilds every file through newBuilder().setConfig(config). An empty input gives an empty,
     * non-null list, unlike MediaFileList.build, which gives null.
     */
    @NonNull
    static List<MediaFile> filterMediaFiles(
            @NonNull List<MediaFile> mediaFiles,
            MediaFileConfig config) {
        final List<MediaFile> filteredMediaFiles = new ArrayList<>(mediaFiles.size());
        if (mediaFiles.size() > 0) {
            final UriRouter uriRouter = new UriRouter();
            for (MediaFile original : mediaFiles) {
                final MediaFile mediaFile = original.newBuilder().setConfig(config).build(uriRouter);
                if (null != mediaFile) {
                    filteredMediaFiles.add(mediaFile);
                }
            }
        }
        return filteredMediaFiles;
    }

    /**
     * Collects media file builders from XML or existing models and resolves them once a context is
     * set.
     */
    static class MediaFileList {
        /**
         * Stays null until the XML constructor meets its first MediaFile element, so a MediaFiles
         * block with no such child leaves it null and build returns null.
         */
        private List<MediaFile.Builder> mediaFiles;
        private MediaFileContext context;

        MediaFileList(@NonNull List<MediaFile> mediaFiles) {
            this.mediaFiles = new ArrayList<>(mediaFiles.size());
            for (MediaFile mediaFile : mediaFiles) {
                this.mediaFiles.add(mediaFile.newBuilder());
            }
        }

        MediaFileList(@NonNull XmlPullParser parser)
                throws IOException, XmlPullParserException {
            parser.require(XmlPullParser.START_TAG, null, "MediaFiles");

            // The loop stops at the first END_TAG at this level, so each MediaFile.Builder and
            // XmlUtils.skip must leave the parser on the end tag of the element it started on. Tag
            // names match case-insensitively.
            while (parser.next() != XmlPullParser.END_TAG) {
                XmlUtils.requireNotEnded(parser);
                if (parser.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }

                if ("MediaFile".equalsIgnoreCase(parser.getName())) {
                    if (null == mediaFiles) {
                        mediaFiles = new ArrayList<>();
                    }
                    mediaFiles.add(new MediaFile.Builder(parser));
                } else {
                    XmlUtils.skip(parser);
                }
            }
        }

        MediaFileList setContext(MediaFileContext context) {
            this.context = context;
            return this;
        }

        @Nullable
        List<MediaFile> build() {
            // Without builders or a context there is nothing to resolve, so null is returned.
            if (null == mediaFiles || mediaFiles.isEmpty() || null == context) {
                return null;
            }

            final List<MediaFile> resolvedMediaFiles = new ArrayList<>(mediaFiles.size());
            final UriRouter uriRouter = new UriRouter();
            for (MediaFile.Builder builder : mediaFiles) {
                final MediaFile mediaFile = builder.setContext(context).build(uriRouter);
                if (null != mediaFile) {
                    resolvedMediaFiles.add(mediaFile);
                }
            }

            // An empty result after filtering is also reported as null, so callers get one value
            // for nothing usable.
            return resolvedMediaFiles.isEmpty() ? null : resolvedMediaFiles;
        }
    }
}
