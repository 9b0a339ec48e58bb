/*
 * Builds a list of device update entries from an Updates element. parseUpdateInfos steps forward
 * to the Updates end tag. At each Update start tag, the private constructor reads that entry's id
 * attribute and child texts up to the Update end tag, and the outer loop then carries on from
 * there. Only downloadURL can change after construction.
 */
package com.valrelio.sync.mms.parsing;

import com.valrelio.sync.mms.XmlParser;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class UpdateDeviceInfo {
    public final int id;
    public final String type;
    public final String version;
    public final String shortDescription;
    public final String longDescription;
    public final boolean required;

    public String downloadURL;

    private UpdateDeviceInfo(final XmlParser parser) throws ParseException, XmlPullParserException, IOException {
        int id = -1;
        String type = null;
        String version = null;
        String shortDescription = null;
        String longDescription = null;
        boolean required = false;
        do {
            if (parser.isStartTag("Update")) {
                // The first pass runs on the Update start tag, so id is read from it. A missing id
                // throws ParseException, and a non-numeric one throws NumberFormatException.
                final String idString = parser.getAttributeValue("id");
                id = Integer.parseInt(idString);
            }
            if (parser.isStartTag("Type")) {
                parser.next();
                type = parser.getText();
            }
            if (parser.isStartTag("Version")) {
                parser.next();
                version = parser.getText();
            }
            if (parser.isStartTag("RequiredBeforeSync")) {
                parser.next();
                final String requiredString = parser.getText();
                // Only the exact text "1" marks the update as required. An absent element or any
                // other value gives false.
                required = "1".equals(requiredString);
            }
            if (parser.isStartTag("ShortDescription")) {
                parser.next();
                shortDescription = parser.getText();
            }
            if (parser.isStartTag("LongDescription")) {
                parser.next();
                longDescription = parser.getText();
            }
            if (parser.isStartTag("DownloadURL")) {
                parser.next();
                // This one is written straight to the field. The final fields are collected in
                // locals and copied in after the loop.
                downloadURL = parser.getText();
            }
            parser.next();
        } while (!parser.isEndTag("Update"));
        this.id = id;
        this.type = type;
        this.version = version;
        this.shortDescription = shortDescription;
        this.longDescription = longDescription;
        this.required = required;
    }

    private static final String TAG_UPDATES = "Updates";
    private static final String TAG_UPDATE = "Update";

    public static List<UpdateDeviceInfo> parseUpdateInfos(final XmlParser parser) throws ParseException, XmlPullParserException,
            IOException {
        final List<UpdateDeviceInfo> infos = new ArrayList<UpdateDeviceInfo>();
        // The caller must place the parser at or inside the Updates element. A parser already on
        // its end tag gives an empty list.
        while (!parser.isEndTag(TAG_UPDATES)) {
            parser.next();
            if (parser.isStartTag(TAG_UPDATE)) {
                infos.add(new UpdateDeviceInfo(parser));
            }
        }
        return infos;
    }

    @Override
    public String toString() {
        // Leaves out id and both descriptions.
        return "{type: " + type + ", version: " + version + ", required: " + required +
        		", url: " + downloadURL + "}";
    }

}
