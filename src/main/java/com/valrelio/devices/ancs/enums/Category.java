/*
 * Maps one-byte category ids to constants, each paired with a string resource for display.
 * Incoming ids are matched in get, which falls back to OTHER instead of throwing. Android
 * notification category strings are matched in getAndroid.
 */
package com.valrelio.devices.ancs.enums;

import com.valrelio.devices.R;

import timber.log.Timber;

public enum Category {
  OTHER(0, R.string.ancs_category_other),
  CALL(1, R.string.ancs_category_incoming_call),
  MISSED(2, R.string.ancs_category_missed_call),
  VOICE_MAIL(3, R.string.ancs_category_voicemail),
  SOCIAL(4, R.string.ancs_category_social),
  SCHEDULE(5, R.string.ancs_category_schedule),
  EMAIL(6, R.string.ancs_category_email),
  NEWS(7, R.string.ancs_category_news),
  HEALTH(8, R.string.ancs_category_health_and_fitness),
  BUSINESS(9, R.string.ancs_category_business_and_finances),
  LOCATION(10, R.string.ancs_category_location),
  ENTERTAINMENT(11, R.string.ancs_category_other);

  private static final String TAG = "Category";

  public final byte id;

  public final int resId;

  Category(int id, int string_id) {
    this.id = (byte) id;
    resId = string_id;
  }

  /**
   * Unlike the other enums here, an unknown id is only logged, and DEFAULT is returned. For
   * example, byte 12 yields OTHER.
   */
  public static Category get(byte id) {
    for (Category c : values()) {
      if (c.id == id) return c;
    }
    Timber.tag(TAG).w("Unknown ancs category %d. We'll use 'Other'", id);
    return DEFAULT;
  }

  /**
   * This is declared after the constants, so it is set during class initialisation before any
   * static method can run.
   */
  public static final Category DEFAULT = OTHER;

  /**
   * The literals match the values of Android's notification category constants. A null or unlisted
   * string returns OTHER, because each equals is called on the literal. For example, "msg" and
   * "social" both give SOCIAL.
   */
  public static Category getAndroid(String categoryString) {
    if ("call".equals(categoryString)) return CALL;
    if ("email".equals(categoryString)) return EMAIL;
    if ("msg".equals(categoryString) || "social".equals(categoryString)) return SOCIAL;
    if ("navigation".equals(categoryString)) return LOCATION;
    if ("promo".equals(categoryString)) return BUSINESS;
    if ("alarm".equals(categoryString)
        || "reminder".equals(categoryString)
        || "event".equals(categoryString)) return SCHEDULE;

    return OTHER;
  }
}
