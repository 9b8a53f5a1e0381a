/*
 * Matches an image locale tag exactly against "en" for English or "ru" otherwise; null never
 * matches.
 */
package com.talnotia.skazka.update;

public final class ReleaseMedia {
  private ReleaseMedia() {}

  public static boolean matchesLocale(String imageLocale, boolean english) {
    String expected = english ? "en" : "ru";
    return expected.equals(imageLocale);
  }
}
