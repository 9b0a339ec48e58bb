/*
 * Lists command ids as one-byte values. get scans values() and throws AncsInvalidException when no
 * constant matches, so callers must handle an unrecognised byte.
 */
package com.valrelio.devices.ancs.enums;

import com.valrelio.devices.ancs.AncsInvalidException;

public enum Command {
  GET_NOTIFICATION_ATTRIBUTE(0),
  GET_APP_ATTRIBUTE(1),
  PERFORM_ACTION(2),
  ANCS_UNLINK(100);

  public final byte id;

  Command(int id) {
    this.id = (byte) id;
  }

  public static Command get(byte id) throws AncsInvalidException {
    for (Command c : values()) {
      if (c.id == id) return c;
    }

    throw new AncsInvalidException("Unknown command id " + id);
  }
}
