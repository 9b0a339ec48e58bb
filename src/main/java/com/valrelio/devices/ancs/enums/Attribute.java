/*
 * Lists the notification attributes with their one-byte ids. Only TITLE, SUBTITLE and MESSAGE set
 * hasLength, because the one-argument constructor passes false.
 */
package com.valrelio.devices.ancs.enums;

import com.valrelio.devices.ancs.AncsInvalidException;

public enum Attribute {
  APP_IDENTIFIER(0),
  TITLE(1, true),
  SUBTITLE(2, true),
  MESSAGE(3, true),
  MESSAGE_SIZE(4),
  DATE(5),
  POSITIVE_ACTION_LABEL(6),
  NEGATIVE_ACTION_LABEL(7);

  public final byte id;
  public final boolean hasLength;

  Attribute(int id, boolean hasLength) {
    this.id = (byte) id;
    this.hasLength = hasLength;
  }

  Attribute(int id) {
    this(id, false);
  }

  /**
   * Scans values() linearly and throws AncsInvalidException for any byte outside 0 to 7.
   */
  public static Attribute get(byte id) throws AncsInvalidException {
    for (Attribute a : values()) {
      if (a.id == id) return a;
    }

    throw new AncsInvalidException("Unknown attribute id " + id);
  }
}
