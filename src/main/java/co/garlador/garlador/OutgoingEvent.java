/*
 * Gson shape of one event posted to the API, built from a ShareLink together with the session id,
 * device and session info of the moment. Field names follow the SerializedName values, and every
 * field is final.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An event as it is posted to the API.
 */
final class OutgoingEvent {
  @SerializedName("type")
  final String type;

  @SerializedName("sessionId")
  final String sessionId;

  /**
   * Stamped when the object is constructed, from the device clock plus the clock offset that
   * Platform.now applies.
   */
  @SerializedName("createdAt")
  final Date createdAt = Platform.now();

  @SerializedName("firstSession")
  final boolean firstSession;

  @SerializedName("url")
  final String url;

  @SerializedName("referralCode")
  final String referralCode;

  @SerializedName("shareId")
  final String shareId;

  @SerializedName("versionName")
  final String versionName;

  @SerializedName("device")
  final DeviceInfo device;

  @SerializedName("session")
  final SessionInfo session;

  OutgoingEvent(ShareLink link, String sessionId, DeviceInfo device, SessionInfo session) {
    this.type = link.data.type;
    // The session id comes from this argument, not from the link's own data.
    this.sessionId = sessionId;
    this.firstSession = link.data.firstSession;
    this.url = link.data.url;
    this.referralCode = link.data.referralCode;
    this.shareId = link.data.shareId;
    this.versionName = link.data.versionName;
    this.device = device;
    this.session = session;
  }
}
