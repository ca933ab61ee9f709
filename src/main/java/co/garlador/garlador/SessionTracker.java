package co.garlador.garlador;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Keeps this installation's identity in shared preferences; it is made on first use.
 */
class SessionTracker implements IdentityProvider {
  private final SharedPreferences preferences;

  SessionTracker(Context context) {
    preferences = context.getSharedPreferences("co.garlador.identity", Context.MODE_PRIVATE);
  }

  /**
   * Replaces the identity with a new one.
   */
  void init() {
    preferences.edit().putString("garlador-identity", UUID.randomUUID().toString()).commit();
  }

  @Override
  public String getIdentity() {
    if (!preferences.contains("garlador-identity")) {
      init();
    }
    return preferences.getString("garlador-identity", null);
  }
}
