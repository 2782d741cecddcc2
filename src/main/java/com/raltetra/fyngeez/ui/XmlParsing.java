/*
 * Helpers for reading custom XML elements. One checks that an element closes straight after its
 * start tag, and the other checks that a styled attribute is present. Both report failures as
 * XmlPullParserException subclasses whose message ends with the parser position.
 */
package com.raltetra.fyngeez.ui;

import android.content.res.TypedArray;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class XmlParsing {

    public static void expectEndTag(String tag, XmlPullParser xmlResIn) throws IOException, XmlPullParserException {
        int nextToken = xmlResIn.next();
        // Called just after a start tag. Any other next token, text included, or an end tag with a
        // different name throws EmptyTagException.
        if(nextToken != XmlPullParser.END_TAG || !tag.equals(xmlResIn.getName())) {
            throw new EmptyTagException(xmlResIn, tag);
        }
    }

    public static void requireAttribute(TypedArray typedAttributes, int attributeIndex, String attributeName, String elementName, XmlPullParser xmlResIn) throws XmlElementException {
        if(!typedAttributes.hasValue(attributeIndex)) {
            throw new XmlElementException("No " + attributeName + " attribute found in <" + elementName + "/>", xmlResIn);
        }
    }

    public static class XmlElementException extends XmlPullParserException {

        public XmlElementException(String s, XmlPullParser parser) {
            super(s + " at " + parser.getPositionDescription());
        }
    }

    public static final class EmptyTagException extends XmlElementException {

        public EmptyTagException(XmlPullParser parser, String tagName) {
            super(tagName + " must be empty tag", parser);
        }
    }

}
