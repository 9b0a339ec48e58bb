/*
 * Holds event flag bit masks and renders a flags byte as readable text.
 */
package com.valrelio.devices.ancs.enums;

public final class EventFlags {
  public static final byte SILENT = 1;
  public static final byte IMPORTANT = 2;
  public static final byte EXISTING = 4;
  public static final byte POSITIVE_ACTION = 8;
  public static final byte NEGATIVE_ACTION = 16;

  /**
   * Names are joined with "|" in bit order. For example, 6 gives "IMPORTANT|EXISTING", and 0 gives
   * "empty". Bits above 16 are ignored.
   */
  public static String toString(byte flags) {
    StringBuilder sb = new StringBuilder();
    if (hasFlag(flags, SILENT)) append(sb, "SILENT");
    if (hasFlag(flags, IMPORTANT)) append(sb, "IMPORTANT");
    if (hasFlag(flags, EXISTING)) append(sb, "EXISTING");
    if (hasFlag(flags, POSITIVE_ACTION)) append(sb, "POSITIVE_ACTION");
    if (hasFlag(flags, NEGATIVE_ACTION)) append(sb, "NEGATIVE_ACTION");
    if (sb.length() == 0) sb.append("empty");

    return sb.toString();
  }

  /**
   * Adds the separator only when something is already in the builder, so no leading bar appears.
   */
  private static void append(StringBuilder sb, String s) {
    if (sb.length() > 0) sb.append("|");
    sb.append(s);
  }

  public static boolean hasFlag(byte flags, byte flag) {
    return (flags & flag) != 0;
  }
}
