package co.garlador.garlador;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Locale;
import java.util.TimeZone;

/**
 * The app and the settings of the session, as sent with events.
 */
final class SessionInfo {
  @SerializedName("app")
  String app;

  @SerializedName("locale")
  final String locale = Locale.getDefault().toString();

  @SerializedName("timeZone")
  final String timeZone = TimeZone.getDefault().getID();

  private SessionInfo() {}

  static SessionInfo create(Context context) {
    SessionInfo info = new SessionInfo();
    info.app = context.getPackageName();
    return info;
  }
}
