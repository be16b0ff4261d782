package com.belbelix.sdk.vast.domain;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A VAST document that is no well-formed XML or does not start with a VAST element.
 */
public class XmlParseException extends IOException {

    public XmlParseException(XmlPullParserException cause) {
        // Keeps the parser's error as the cause.
        super(cause);
    }
}
