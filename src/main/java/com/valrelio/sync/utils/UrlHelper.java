package com.valrelio.sync.utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {
    /**
     * URL encoding with characters outside the allowed set written as %XX of their char code
     * and ' ' changed into '+' (as in html form)
     * @param source string which should be encoded
     */
    public static String encode(String source) {
        // Space is kept by the pattern and only becomes '+' after matching, so a literal '+' in
        // the input is escaped to %2B and stays distinct. The char code is printed in uppercase
        // hex with at least two digits. For example, U+20AC becomes %20AC, not its UTF-8 bytes.
        Pattern pattern = Pattern.compile("[^0-9a-zA-Z-_\\\\.!~\\\\*'\\\\(\\\\)\\\\ ]");
        Matcher matcher = pattern.matcher(source);
        StringBuffer buffer = new StringBuffer();
        while(matcher.find()) {
            matcher.appendReplacement(buffer, String.format("%%%02X", (int) matcher.group().charAt(0)));
        }
        matcher.appendTail(buffer);
        return buffer.toString().replace(" ", "+");
    }
}
