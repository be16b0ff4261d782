package com.belbelix.sdk.vast.domain;

import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser helpers shared by the VAST element builders.
 */
final class XmlUtils {

    private XmlUtils() {
    }

    /**
     * Returns a parser standing on the document's root start tag.
     */
    static XmlPullParser createParser(InputStream inputStream)
            throws IOException, XmlPullParserException {
        final XmlPullParser parser = Xml.newPullParser();
        // With namespaces off, element names are matched as written, prefix included.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        // A null encoding lets the parser take it from the document.
        parser.setInput(inputStream, null);
        // Moves past the prolog and whitespace to the root start tag; throws if non-whitespace
        // text comes first.
        parser.nextTag();
        return parser;
    }

    /**
     * Consumes the current element with all its children, ending on its end tag.
     */
    static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Must start on a start tag, or require throws.
        parser.require(XmlPullParser.START_TAG, null, null);
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                default:
                    // Without this check, a cut-off document would loop forever, since next()
                    // keeps returning END_DOCUMENT.
                    requireNotEnded(parser);
                    break;
            }
        }
    }

    /**
     * Moves to the current element's next child start tag; false once on the element's end tag.
     */
    static boolean nextChild(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event;
        // Call only on the parent's start tag or after a child has been read to its end tag;
        // otherwise a child's end tag is taken as the parent's.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            // Same guard as in skip: a cut-off document would otherwise loop forever.
            requireNotEnded(parser);
            if (event == XmlPullParser.START_TAG) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws at the end of the document: a cut-off document ends with its elements still open.
     */
    static void requireNotEnded(XmlPullParser parser) throws XmlPullParserException {
        if (parser.getEventType() == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("Unexpected end of document", parser, null);
        }
    }

    /**
     * Reads the current element's text (CDATA included), trimmed; ends on its end tag.
     */
    static String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
        // nextText throws if the element holds a child element instead of text.
        return parser.nextText().trim();
    }

    /**
     * Whether the element is one of the resource elements of an Icon or a Companion.
     */
    static boolean isResource(String name) {
        return "StaticResource".equalsIgnoreCase(name)
                || "IFrameResource".equalsIgnoreCase(name)
                || "HTMLResource".equalsIgnoreCase(name);
    }

    /**
     * The attribute as an int, or 0 when it is missing or no number.
     */
    static int readInt(XmlPullParser parser, String attribute) {
        try {
            // A missing attribute throws NullPointerException, caught here as 0; "-5" gives -5.
            return Integer.parseInt(parser.getAttributeValue(null, attribute).trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }
}
