package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Share {
  @Keep
  public ReferralCode getReferralCode() {
    return referralCode;
  }

  void setReferralCode(ReferralCode referralCode) {
    this.referralCode = referralCode;
  }

  /* The referral code for the share, made of the userId and the shareId. */
  @SerializedName("id")
  private ReferralCode referralCode;

  /**
   * Get the shareId of this share
   */
  @Keep
  public String getShareId() {
    // Gives an empty string rather than null when there is no referral code.
    return referralCode == null ? "": referralCode.getShareId();
  }

  /* State of the share*/
  @SerializedName("state")
  private ShareState state;

  @Keep
  public ShareState getState() {
    return state;
  }

  /* The date and time when the share was created */
  @SerializedName("createdAt")
  private Date createdAt;

  @Keep
  public Date getCreatedAt() {
    return createdAt;
  }

  /* When the share was last updated */
  @SerializedName("updatedAt")
  private Date updatedAt;

  @Keep
  public Date getUpdatedAt() {
    return updatedAt;
  }

  /* Key/value data of the share */
  @SerializedName("data")
  private Map<String, String> data;

  @Keep
  public Map<String, String> getData() {
    return data;
  }

  /* The path this share refers to, e.g. /items/42.
   */
  @SerializedName("url")
  private Uri url;

  @Keep
  public Uri getUrl() {
    return url;
  }

  /*
   * Clean relative and empty urls.
   * /folder -> /folder
   * folder -> /folder
   * null -> /
   * */
  private void normalizeUrl(Uri uri) {
    if (uri == null) {
      url = Uri.parse("/");
    } else {
      Uri.Builder newUrl = new Uri.Builder();
      // A relative path gets a leading slash: "folder" becomes "/folder", and "folder?x=1#f"
      // becomes "/folder?x=1#f".
      if (uri.getEncodedPath().startsWith("/") == false) {
        newUrl.path("/").appendEncodedPath(uri.getEncodedPath());
      } else {
        newUrl.encodedPath(uri.getEncodedPath());
      }

      // The path and query are copied in their encoded form, and the fragment in its decoded form,
      // for the builder to re-encode.
      newUrl.encodedQuery(uri.getEncodedQuery()).fragment(uri.getFragment());

      url = newUrl.build();
    }
  }

  /**
   * An empty share.
   */
  public Share() {
    this(null);
  }

  /**
   * A share with an url path that app will open. Can also have path to a scene.
   *
   * @param uri A path within the app, such as "/profile/chewbacca"
   */
  public Share(Uri uri) {
    this(uri, null);
  }

  /**
   * A share with an url path that app will open. Can also have path to a scene.
   *
   * @param uri A path within the app, such as "/profile/chewbacca"
   * @param data Any data associated with it. Must be String=>String.
   */
  public Share(Uri uri, Map<String, String> data) {
    long t = System.nanoTime();
    // Any RuntimeException is logged and swallowed, so the constructor never throws. Fields after
    // the failing step keep their defaults.
    try {
      referralCode = null;
      state = ShareState.SENT;
      createdAt = Platform.now();
      // A null map becomes an empty HashMap. A map that is passed in is stored by reference.
      this.data = data == null ? new HashMap<String, String>() : data;
      normalizeUrl(uri);
      Logger.timing("new Share()", t);
    } catch (RuntimeException e) {
      Logger.error(e);
    }
  }

  @Override
  public String toString() {
    return "Share{" +
      "referralCode=" + referralCode +
      ", state='" + state + '\'' +
      ", createdAt=" + createdAt +
      ", updatedAt=" + updatedAt +
      ", data=" + data +
      ", url=" + url +
      '}';
  }

  Uri buildLink(ReferralCode referralCode, String shortDomain, String pathPrefix) {
    String urlPath = url.getEncodedPath();
    if (urlPath.equals("/")) {
      urlPath = "";
    }
    Uri.Builder builder = new Uri.Builder();
    builder.scheme("https");
    builder.authority(shortDomain);
    builder.encodedPath(String.format(Locale.ENGLISH, "/%s%s", pathPrefix, urlPath));
    if (url.getEncodedQuery() != null) {
      builder.encodedQuery(url.getEncodedQuery());
    }
    // The referral code goes into the _m query parameter only when a user id is available, also
    // when it is the one saved in shared preferences.
    if (referralCode != null && referralCode.getUserId() != null) {
      builder.appendQueryParameter("_m", referralCode.getUserId() + referralCode.getShareId());
    }
    builder.fragment(url.getFragment());
    return builder.build();
  }
}
