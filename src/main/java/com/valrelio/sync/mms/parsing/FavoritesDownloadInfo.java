/*
 * Reads two values from a download-info XML reply: the download kind, mapped to one of three int
 * constants, and a course count. Both come from one forward-only parser, so DownloadType must
 * appear before CourseCount in the XML. Any parse or IO failure, and any value it does not
 * recognise, ends in MmsException. The wrapped exceptions carry the full XML text.
 */
package com.valrelio.sync.mms.parsing;

import com.valrelio.sync.mms.MmsException;
import com.valrelio.sync.mms.XmlParser;

import java.io.IOException;
import java.text.ParseException;

import org.xmlpull.v1.XmlPullParserException;

public class FavoritesDownloadInfo {

    public static final int TYPE_NO_UPDATE = 0;
    public static final int TYPE_PARTIAL = 1;
    public static final int TYPE_FULL = 2;

    public final int DownloadType;
    public final int CourseCount;

    public FavoritesDownloadInfo(final String xml) throws MmsException {
        try {
            final XmlParser parser = new XmlParser(xml);
            DownloadType = getDownloadType(parser.getTagValue("DownloadType"));
            CourseCount = getCourseCount(parser.getTagValue("CourseCount"));
        } catch (XmlPullParserException e) {
            throw createMmsException(xml, e);
        } catch (ParseException e) {
            throw createMmsException(xml, e);
        } catch (IOException e) {
            throw createMmsException(xml, e);
        }
    }

    private static int getDownloadType(final String type) throws MmsException {
        // Matching ignores case, so "FULL" and "full" both give TYPE_FULL. Any other text,
        // including null from an empty element, throws MmsException.
        if ("Full".equalsIgnoreCase(type)) {
            return TYPE_FULL;
        }
        if ("Partial".equalsIgnoreCase(type)) {
            return TYPE_PARTIAL;
        }
        if ("No Update".equalsIgnoreCase(type)) {
            return TYPE_NO_UPDATE;
        }
        throw new MmsException("Unknown download type: " + type);
    }

    private static int getCourseCount(final String count) throws MmsException {
        // A missing or non-numeric count is reported as an MmsException, which callers handle.
        try {
            return Integer.parseInt(count);
        } catch (NumberFormatException e) {
            throw new MmsException("Unknown course count: " + count, e);
        }
    }

    private static MmsException createMmsException(final String xml, final Throwable throwable) {
        return new MmsException("Cannot get Download Info from xml: " + xml, throwable);
    }

}
