/*
 * Formats bytes as uppercase hex pairs, each followed by a space, then repeats them as characters
 * in parentheses, skipping values 0 to 31; {0x41, 0x0A} gives "41 0A  (A)".
 */
package com.valrelio.sync.utils.diagnostics;

public class PrintException {
    public static String printBinary(byte[] content){
        if (content == null || content.length == 0) {
            return "<empty>";
        }
        final StringBuilder sb = new StringBuilder(content.length);
        final StringBuilder bb = new StringBuilder(content.length);
        for (byte b : content) {
            sb.append(String.format("%02X ", b));
            if (b < 0 || b >= 32) {
                bb.append((char) b);
            }
        }

        return sb.append(" (").append(bb.toString()).append(")").toString();
    }
}
