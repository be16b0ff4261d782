package com.belbelix.sdk.vast.domain;

import android.text.TextUtils;

import com.belbelix.sdk.vast.util.StreamUtils;
import com.belbelix.sdk.vast.util.VASTLog;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An Error element's URL, called with a VAST error code in place of its [ERRORCODE] macro.
 */
public class VastError {

    final String url;

    private VastError(String url) {
        this.url = url;
    }

    /**
     * Calls the URL on the caller's thread; a failure is logged.
     */
    public void report(int errorCode) {
        // Every [ERRORCODE] is replaced, so "...?e=[ERRORCODE]" with 405 becomes "...?e=405"; a
        // URL without the macro is called as it is.
        final String errorUrl = url.replace("[ERRORCODE]", String.valueOf(errorCode));
        // The stream is closed at once because only the request matters. It blocks, and Android
        // throws for network calls on the main thread.
        try (InputStream ignored = StreamUtils.openStream(errorUrl)) {
            // the call is the report
        } catch (IOException e) {
            VASTLog.e("Cannot report VAST error " + errorCode + " to " + errorUrl + ": " + e);
        }
    }

    Builder newBuilder() {
        return new Builder(url);
    }

    static class Builder {

        private final String url;

        private Builder(String url) {
            this.url = url;
        }

        /**
         * Starts on the Error start tag and ends on its end tag.
         */
        Builder(XmlPullParser parser) throws IOException, XmlPullParserException {
            this(XmlUtils.readText(parser));
        }

        /**
         * Null for an empty Error element.
         */
        VastError build() {
            // Empty means empty after readText's trim.
            return TextUtils.isEmpty(url) ? null : new VastError(url);
        }
    }
}
