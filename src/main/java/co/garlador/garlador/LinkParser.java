package co.garlador.garlador;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Nullable;

final class LinkParser {
  private LinkParser() {}

  /**
   * A link that opened the app, with the referral code of its _m parameter; without a link, the
   * start of a session.
   */
  static ShareLink parse(Context context, @Nullable Uri uri) {
    if (uri == null) {
      return new ShareLink("session");
    }
    ShareLink link = new ShareLink("link");
    link.data.url = uri.toString();
    link.data.referralCode = uri.isHierarchical() ? uri.getQueryParameter("_m") : null;
    return link;
  }
}
