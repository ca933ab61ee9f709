package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The answer to posted events: events for this user, the user's referral code and the sharing
 * path.
 */
final class EventsResponse {
  @SerializedName("events")
  List<Event> events;

  @SerializedName("referralCode")
  String referralCode;

  @SerializedName("token")
  String token;
}
