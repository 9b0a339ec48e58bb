/*
 * Exposes the text of the first XML element with a given tag name as a byte stream. The
 * constructor wraps the source in SkipFirstWrongByte and runs the pull parser up to the named
 * start tag. It then steps one event further, and read() hands out that event's text one char at a
 * time. getTagValueAsBase64 adds Base64 decoding on top for a base64Binary element. The parser and
 * read position are per-instance state, so one instance yields only that single text event.
 */
package com.valrelio.sync.io;

import android.util.Base64;
import android.util.Base64InputStream;
import android.util.Xml;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TagValueInputStream extends InputStream {

    private final XmlPullParser mPullParser = Xml.newPullParser();
    private int mPosition;

    public TagValueInputStream(InputStream input, String tagName) throws XmlPullParserException, IOException, ParseException {
        // With namespace processing off, getName returns the tag name as written, and moveToTag
        // compares against that.
        mPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        mPullParser.setInput(new SkipFirstWrongByte(input), null);
        moveToTag(tagName);
        // Steps past the start tag so that getText reflects the element's content rather than the
        // tag itself.
        mPullParser.next();
    }

    public static Base64InputStream getTagValueAsBase64(InputStream inputStream) throws ParseException, XmlPullParserException, IOException {
        TagValueInputStream tagValueInputStream = new TagValueInputStream(inputStream, "base64Binary");
        return new Base64InputStream(tagValueInputStream, Base64.DEFAULT);
    }

    public String readString() {
        return mPullParser.getText();
    }

    /**
     * Scans events until a START_TAG whose name equals tag, leaving the parser on that tag.
     */
    private void moveToTag(String tag) throws IOException, XmlPullParserException, ParseException {
        while(mPullParser.next() != XmlPullParser.END_DOCUMENT) {
            if(mPullParser.getEventType() == XmlPullParser.START_TAG && tag.equals(mPullParser.getName())) {
                return;
            }
        }
        // Reaching END_DOCUMENT without a match fails, reporting the parser's current line number.
        throw new ParseException("Cannot find tag " + tag + " in xml", mPullParser.getLineNumber());
    }

    @Override
    public int read() throws IOException {
        String text = readString();
        // mPosition counts the chars already returned. For example, the text "QUJD" yields 'Q',
        // 'U', 'J', 'D' and then -1, which is also returned when the text is null.
        return text != null && mPosition < text.length() ? text.charAt(mPosition++) : -1;
    }

    /**
     *  XmlPullParser cannot handle strings if the first byte is not opening bracket.
     *  See source code of XmlPullParser:
     *  if first char is not '<' (very first in file, ignoring only spaces) then not XML in this section
     *  At the moment we've ignore this byte.
     */
    private static class SkipFirstWrongByte extends FilterInputStream {

        /**
         * Consumed from the source as soon as the wrapper is built, so construction itself blocks
         * on the first read.
         */
        private final int mFirstByte;
        private boolean mWasFirstByteHandled;

        public SkipFirstWrongByte(InputStream in) throws IOException {
            super(in);
            mFirstByte = in.read();

            // A '<' is kept and replayed by the first read. Any other value, including -1 from
            // empty input, counts as handled and is dropped.
            mWasFirstByteHandled = mFirstByte != '<';
        }

        @Override
        public synchronized int read() throws IOException {
            if(mWasFirstByteHandled) {
                return super.read();
            } else {
                mWasFirstByteHandled = true;
                return mFirstByte;
            }
        }

        @Override
        public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
            if(mWasFirstByteHandled) {
                return super.read(buffer, offset, length);
            } else {
                // Writes the held byte at offset and fills the remaining length - 1 slots from the
                // source. A length of 1 returns only the held byte.
                int read = length > 1 ? super.read(buffer, offset + 1, length - 1) : 0;
                buffer[offset] = (byte)mFirstByte;
                mWasFirstByteHandled = true;
                return 1 + read;
            }
        }

        @Override
        public int available() throws IOException {
            if(mWasFirstByteHandled) {
                return super.available();
            } else {
                // Counts the held byte as one more available byte.
                return 1 + super.available();
            }
        }

        @Override
        public long skip(long n) throws IOException {
            if(mWasFirstByteHandled) {
                return super.skip(n);
            } else {
                return 1 + (n > 1 ? super.skip(n - 1) : 0);
            }
        }
    }
}
