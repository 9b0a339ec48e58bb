package com.valrelio.sync.utils;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UrlHelper {
    /**
     * URL encoding with characters outside the allowed set written as %XX of their UTF-8 bytes
     * and ' ' changed into '+' (as in html form)
     * @param source string which should be encoded
     */
    public static String encode(String source) {
        // Space is kept by the pattern and only becomes '+' after matching, so a literal '+' in
        // the input is escaped to %2B and stays distinct. Each character is printed in uppercase
        // hex, one %XX per UTF-8 byte. For example, U+20AC becomes %E2%82%AC.
        Pattern pattern = Pattern.compile("[^0-9a-zA-Z-_\\.!~\\*'\\(\\)\\ ]");
        Matcher matcher = pattern.matcher(source);
        StringBuffer buffer = new StringBuffer();
        while(matcher.find()) {
            final StringBuilder bytes = new StringBuilder();
            for (byte b : matcher.group().getBytes(StandardCharsets.UTF_8)) {
                bytes.append(String.format("%%%02X", b & 0xff));
            }
            matcher.appendReplacement(buffer, bytes.toString());
        }
        matcher.appendTail(buffer);
        return buffer.toString().replace(" ", "+");
    }
}
