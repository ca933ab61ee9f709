/*
 * Builds referral codes from an eight-character link prefix and a share id, and splits received
 * codes back into those parts. The share id joins a one-character prefix, generated once and kept
 * in SharedPreferences, with an encoded counter that is also persisted, so each newReferralCode
 * call advances the counter.
 */
package co.garlador.garlador;

import android.content.SharedPreferences;

class ReferralStore {
  private String referralPrefix;
  private String sharingPrefix;
  private ReferralCode referralCode;
  private final SharedPreferences preferences;

  public ReferralStore(SharedPreferences preferences) {
    this(
      preferences.getString("garlador-referral-link", null),
      preferences.getString("garlador-sharing-item-prefix", null),
      preferences
    );
  }

  public ReferralStore(String linkId, String sharingItemPrefix, SharedPreferences preferences) {
    this.preferences = preferences;
    setReferralPrefix(linkId);
    initSharingPrefix(sharingItemPrefix);
  }

  ReferralCode parseReferralCode(String code) {
    // Codes shorter than eight characters give null; e.g. "ABCDEFGHk2" splits into "ABCDEFGH" and
    // "k2", and a code of exactly eight characters gives an empty sharing id.
    if (code == null || code.length() < 8) {
      return null;
    } else {
      String linkId = code.substring(0, 8);
      String sharingItemId = code.substring(8, code.length());
      return new ReferralCode(linkId, sharingItemId, preferences);
    }
  }

  private String buildShareId() {
    String encodedId = Platform.encodeId(nextSharingItemId());
    return sharingPrefix + encodedId;
  }

  public ReferralCode newReferralCode() {
    String sharingItemId = buildShareId();
    referralCode = new ReferralCode(referralPrefix, sharingItemId, preferences);
    return referralCode;
  }

  public void setReferralPrefix(String referralPrefix) {
    // Values that are null or not exactly eight characters are ignored, keeping the earlier
    // prefix, which stays null if no valid one was ever given.
    if (referralPrefix != null && referralPrefix.length() == 8) {
      this.referralPrefix = referralPrefix;
    }
  }

  private void initSharingPrefix(String sharingItemPrefix) {
    if (sharingItemPrefix == null) {
      sharingItemPrefix = Platform.randomString(1);
      preferences
        .edit()
        .putString("garlador-sharing-item-prefix", sharingItemPrefix)
        .apply();
    }

    this.sharingPrefix = sharingItemPrefix;
  }

  private int nextSharingItemId() {
    // Starts at 1 when nothing is stored; the edit is visible in memory at once, so back-to-back
    // calls get successive ids even though apply writes to disk later.
    int nextId = preferences.getInt("garlador-sharing-item-id", 0) + 1;
    preferences
      .edit()
      .putInt("garlador-sharing-item-id", nextId)
      .apply();
    return nextId;
  }
}
