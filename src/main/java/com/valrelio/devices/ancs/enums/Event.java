/*
 * Maps the one-byte event ids 0 to 2 to constants. get throws AncsInvalidException for any other
 * byte, such as 3.
 */
package com.valrelio.devices.ancs.enums;

import com.valrelio.devices.ancs.AncsInvalidException;

public enum Event {
  ADDED(0),
  MODIFIED(1),
  REMOVED(2);

  public final byte id;

  Event(int id) {
    this.id = (byte) id;
  }

  public static Event get(byte id) throws AncsInvalidException {
    for (Event e : values()) {
      if (e.id == id) return e;
    }
    throw new AncsInvalidException("Unknown event id " + id);
  }
}
