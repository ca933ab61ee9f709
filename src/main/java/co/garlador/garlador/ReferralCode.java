package co.garlador.garlador;

import android.content.SharedPreferences;
import android.support.annotation.Keep;

import java.util.Locale;

/**
 * A user id plus a share id. toString() joins them with no separator.
 */
public class ReferralCode {
  private String userId;
  private String shareId;
  private SharedPreferences preferences;

  ReferralCode(String userId, String shareId, SharedPreferences preferences) {
    // A null user id, or one shorter than 8 characters, is dropped. getUserId() then falls back to
    // shared preferences.
    if (userId != null && userId.length() >= 8) {
      this.userId = userId;
    }
    this.shareId = shareId;
    this.preferences = preferences;
  }

  /**
   * Return the user code for this share, falling back to the one stored in
   * shared preferences.
   * */
  @Keep
  public String getUserId() {
    long t = System.nanoTime();
    try {
      if (userId != null) {
        return userId;
      } else if (preferences != null) {
        // The fallback value stored under the key "garlador-referral-link"; null if that key is
        // absent.
        return preferences.getString("garlador-referral-link",null);
      } else {
        Logger.timing("ReferralCode.getUserId", t);
        return null;
      }
    } catch (RuntimeException e) {
      Logger.error(e);
      return null;
    }
  }

  /**
   * Return the shareId, or an empty string if there is none
   * */
  @Keep
  public String getShareId() {
    return shareId != null ? shareId : "";
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    ReferralCode that = (ReferralCode) o;

    // Compares the joined strings. A code with no userId field has a null toString(), so it never
    // equals another instance.
    return toString() != null && toString().equals(that.toString());
  }

  @Override
  public int hashCode() {
    // Hashes only the userId field; 0 when it is null.
    return userId != null ? userId.hashCode() : 0;
  }

  @Override
  public String toString() {
    // Uses the field only, not the preferences fallback. So this is null whenever the constructor
    // dropped the user id.
    return userId != null ? String.format(
        Locale.ENGLISH, "%s%s", userId, getShareId()) : null;
  }
}
