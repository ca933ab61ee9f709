package co.garlador.garlador;

/**
 * Something that brought the user here or that the user did: a session start, an opened link or
 * a sent share. The event manager turns it into an event for the API.
 */
final class ShareLink {
  private static String versionName;

  final Data data = new Data();

  ShareLink(String type) {
    data.type = type;
    data.versionName = versionName;
  }

  static void setVersionName(String name) {
    versionName = name;
  }

  /**
   * A share sent in the given session.
   */
  static ShareLink create(String sessionId, String shareId) {
    ShareLink link = new ShareLink("share");
    link.data.sessionId = sessionId;
    link.data.shareId = shareId;
    return link;
  }

  static final class Data {
    String type;
    String url;
    String referralCode;
    String sessionId;
    String shareId;
    String versionName;
    boolean firstSession;
  }
}
