/*
 * Gson fills referralCode from a response's JSON; it is null when absent.
 */
package co.garlador.garlador;

import com.google.gson.annotations.SerializedName;

final class ShareUploadResponse {
  @SerializedName("referralCode")
  private String referralCode;

  String getReferralCode() {
    return referralCode;
  }
}
