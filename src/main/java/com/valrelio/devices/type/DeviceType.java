/*
 * Names the known device models. Instance predicates report what each model supports, mostly by
 * checking membership through isAny. getProvider maps a model to its location-provider name
 * string.
 */
package com.valrelio.devices.type;

public enum DeviceType {
  UNKNOWN,
  // LINX device
  LINX,
  LINXGT,
  GT1,
  GT2,
  SX7,
  SW2,
  FILE,
  SR1,
  LX3,
  LX4,
  LX5,
  LX2;

  public static final String LOCATION_PROVIDER_LINX = "Linx Location Provider";

  public static final String LOCATION_PROVIDER_LINXGT = "LinxGT Location Provider";
  public static final String LOCATION_PROVIDER_LX4 = "LX4 Location Provider";

  public static final String LOCATION_PROVIDER_GT = "GT Location Provider";
  public static final String LOCATION_PROVIDER_SW2 = "SW2 Location Provider";
  public static final String LOCATION_PROVIDER_FILE = "FILE Location Provider";
  public static final String LOCATION_PROVIDER_SR1 = "SR1 Location Provider";
  public static final String LOCATION_PROVIDER_LX3 = "LX3 Location Provider";
  public static final String LOCATION_PROVIDER_LX5 = "LX5 Location Provider";
  public static final String LOCATION_PROVIDER_LX2 = "LX2 Location Provider";
  public static final boolean SR1_ENABLED = false;

  public boolean isLinx() {
    // Every constant except UNKNOWN, GT1, GT2, SX7 and FILE counts as this family.
    return isAny(LINX, LINXGT, SW2, SR1, LX3, LX4, LX5, LX2);
  }

  public boolean isGameTracker() {
    return isAny(GT1, GT2, LINXGT, LX4);
  }

  public enum GameTrackingType {
    NONE,
    SIMPLE,
    WITH_COURSE
  }

  /**
   * This covers the same four models as isGameTracker and splits them by level. LINXGT and LX4
   * give WITH_COURSE, GT1 and GT2 give SIMPLE, and all others give NONE.
   */
  public GameTrackingType gameTrackingSupport() {
    switch (this) {
      case LINXGT:
      case LX4:
        return GameTrackingType.WITH_COURSE;
      case GT1:
      case GT2:
        return GameTrackingType.SIMPLE;
      default:
        return GameTrackingType.NONE;
    }
  }

  /**
   * Enum equals is identity. An empty argument list returns false.
   */
  public boolean isAny(DeviceType... types) {
    for (DeviceType type : types) {
      if (this.equals(type)) return true;
    }

    return false;
  }

  public boolean updateFirmwareSupport() {
    return false;
  }

  /**
   * This returns true for every constant except UNKNOWN, including FILE.
   */
  public boolean isValreLioDevice() {
    return this != UNKNOWN;
  }

  public boolean supportsAutoSwing() {
    return isAny(GT2, LINXGT, LX4);
  }

  public boolean supportsNotificationConsuming() {
    // The models for new-style notification consuming do not overlap with those for old-style
    // consuming.
    return this == LX5 || this == LX2;
  }

  public boolean supportsOldNotificationConsuming() {
    return isAny(LINX, LINXGT, SW2);
  }

  /**
   * UNKNOWN, SX7 and any constant without its own case return null, so callers must check for null
   * before using the provider name.
   */
  public String getProvider() {
    switch (this) {
      case LINX:
        return LOCATION_PROVIDER_LINX;

      case LINXGT:
        return LOCATION_PROVIDER_LINXGT;

      case GT1:
      case GT2:
        return LOCATION_PROVIDER_GT;

      case SW2:
        return LOCATION_PROVIDER_SW2;

      case LX3:
        return LOCATION_PROVIDER_LX3;

      case LX4:
        return LOCATION_PROVIDER_LX4;

      case LX5:
        return LOCATION_PROVIDER_LX5;

      case LX2:
        return LOCATION_PROVIDER_LX2;

      case FILE:
        return LOCATION_PROVIDER_FILE;

      case UNKNOWN:
      case SX7:
        return null;

      default:
        return null;
    }
  }
}
