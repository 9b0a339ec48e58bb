/*
 * Wraps an Android XmlPullParser in a forward-only cursor over one XML document, read from a
 * string or a stream. Callers step through events with next or moveToTag, then read text or
 * attributes at the current position. Every read moves the single shared parser forward and never
 * back, so values must be requested in the order their elements appear. A missing tag or attribute
 * raises ParseException with the parser's current line number.
 */
package com.valrelio.sync.mms;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Helper for {@link XmlPullParser}
 * 
 */
public class XmlParser {

    private final XmlPullParser mPullParser;

    public XmlParser(final String xml) throws XmlPullParserException {
        this();
        // Null or empty input is rejected before any parsing starts.
        if (TextUtils.isEmpty(xml)) {
            throw new XmlPullParserException("Xml is empty");
        }
        final String xmlNotEmpty;
        // Only one character is dropped when the input does not start with '<'. For example, "
        // <a/>" becomes "<a/>", but "  <a/>" still starts with a space.
        if (xml.charAt(0) != '<') {
            xmlNotEmpty = xml.substring(1);
        } else {
            xmlNotEmpty = xml;
        }
        final StringReader reader = new StringReader(xmlNotEmpty);
        mPullParser.setInput(reader);
    }

    public XmlParser(final InputStream inputStream) throws XmlPullParserException {
        this();
        // A null encoding lets the parser work out the encoding from the stream itself.
        mPullParser.setInput(inputStream, null);
    }

    private XmlParser() throws XmlPullParserException {
        mPullParser = Xml.newPullParser();
        // With namespace processing off, getName returns the name exactly as written, prefix
        // included. Tag names passed to this class must match that form.
        mPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
    }

    public static boolean isXml(final String xml) {
        try {
            // Only the first event is read, so input that starts well but is malformed later still
            // returns true. Null, empty input or any exception returns false.
            new XmlParser(xml).mPullParser.next();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public byte[] getBinaryFromXml() throws ParseException, XmlPullParserException, IOException {
        final String base64Binary = this.getTagValue("base64Binary");
        return Base64.decode(base64Binary, Base64.DEFAULT);
    }

    public String getTagValue(final String tagName) throws IOException,
            XmlPullParserException, ParseException {
        this.moveToTag(tagName);
        // Returns the event right after the start tag. For an empty element that event is the end
        // tag, and its text is null.
        mPullParser.next();
        return mPullParser.getText();
    }

    public String getAttributeValue(final String tagName, final String attrName)
            throws ParseException, XmlPullParserException, IOException {
        this.moveToTag(tagName);
        for (int i = 0; i < mPullParser.getAttributeCount(); i++) {
            if (attrName.equals(mPullParser.getAttributeName(i))) {
                return mPullParser.getAttributeValue(i);
            }
        }
        throw new ParseException("Not found attribute " + attrName + " for tag " + tagName,
                mPullParser.getLineNumber());
    }

    public String getAttributeValue(final String attrName) throws ParseException,
            XmlPullParserException, IOException {
        // Looks only at the current event and does not move the parser. Away from a start tag the
        // attribute count is -1, so the loop is skipped and ParseException is thrown.
        for (int i = 0; i < mPullParser.getAttributeCount(); i++) {
            if (attrName.equals(mPullParser.getAttributeName(i))) {
                return mPullParser.getAttributeValue(i);
            }
        }
        throw new ParseException("Not found attribute " + attrName, mPullParser.getLineNumber());
    }

    public void moveToTag(final String tagName) throws IOException, XmlPullParserException,
            ParseException {
        while (true) {
            // next runs before the test, so a parser already on the wanted start tag skips it.
            // Repeated calls therefore reach later occurrences of the same tag. Reaching the end
            // of the document throws ParseException.
            final int event = mPullParser.next();
            if (event == XmlPullParser.END_DOCUMENT) {
                break;
            }
            if (this.isStartTag(tagName)) {
                return;
            }
        }
        throw new ParseException("Cannot find tag " + tagName + " in xml", mPullParser
                .getLineNumber());
    }

    public boolean isStartTag(final String tagName) throws XmlPullParserException {
        return mPullParser.getEventType() == XmlPullParser.START_TAG
                && tagName.equals(mPullParser.getName());
    }

    public boolean isEndTag(final String tagName) throws XmlPullParserException {
        return mPullParser.getEventType() == XmlPullParser.END_TAG
                && tagName.equals(mPullParser.getName());
    }

    public String getName() {
        return mPullParser.getName();
    }

    public int next() throws IOException, XmlPullParserException {
        return mPullParser.next();
    }

    public String getText() {
        return mPullParser.getText();
    }

}
