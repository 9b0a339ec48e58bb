/*
 * Collects map pack entries from a MapPacks element into a list. parseMapPackInfos steps forward
 * until the MapPacks end tag and passes the shared parser to the private constructor at each
 * MapPackInfo start tag. The constructor reads the child elements up to the matching end tag and
 * leaves the parser there, so the outer loop carries on from that point.
 */
package com.valrelio.sync.mms.parsing;

import com.valrelio.sync.mms.XmlParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class MapPackInfo {

    public final String url;
    public final boolean preferred;
    public final String buildVersion;
    public final String deviceCode;

    private MapPackInfo(final XmlParser parser) throws XmlPullParserException, IOException {
        String url = null;
        String buildVersion = null;
        String deviceCode = null;
        boolean preferred = false;
        // The first pass runs on the MapPackInfo start tag itself. Children missing from the entry
        // stay null, and Preferred is true only for the exact text "1".
        do {
            if (parser.isStartTag("URL")) {
                parser.next();
                url = parser.getText();
            }
            if (parser.isStartTag("Preferred")) {
                parser.next();
                final String preferredString = parser.getText();
                preferred = "1".equals(preferredString);
            }
            if (parser.isStartTag("BuildVersion")) {
                parser.next();
                buildVersion = parser.getText();
            }
            if (parser.isStartTag("DeviceCode")) {
                parser.next();
                deviceCode = parser.getText();
            }
            parser.next();
        } while (!parser.isEndTag("MapPackInfo"));
        this.url = url;
        this.preferred = preferred;
        this.buildVersion = buildVersion;
        this.deviceCode = deviceCode;
    }

    public boolean isSameVersion(final String version) {
        // Drops the last dot-separated part before comparing. For example, "4.2.17" gives "4.2",
        // which matches a buildVersion of "4.2". With no dot, or a dot only at index 0, the whole
        // string is compared. version must not be null.
        final int idx = version.lastIndexOf(".");
        final String tail = idx > 0 ? version.substring(0, idx) : version;
        return tail.equals(buildVersion);
    }

    private static final String TAG_PACK = "MapPackInfo";
    private static final String TAG_PACKS = "MapPacks";

    public static List<MapPackInfo> parseMapPackInfos(final XmlParser parser) throws IOException,
            XmlPullParserException {
        final List<MapPackInfo> infos = new ArrayList<MapPackInfo>();
        // The end-tag check runs before each step, so a parser already on the MapPacks end tag
        // gives an empty list.
        while (!parser.isEndTag(TAG_PACKS)) {
            parser.next();
            if (parser.isStartTag(TAG_PACK)) {
                infos.add(new MapPackInfo(parser));
            }
        }
        return infos;
    }
}
