/*
 * Event handed to the host app's listener. Its constructor turns a deep link URI into a data map
 * holding a relative url, with the referral parameter removed, and a parsed referral code. Gson
 * serializes the map alongside the type, first-session flag, creation time and share. The getters
 * read typed values back out of that map by key.
 */
package co.garlador.garlador;

import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Event {

    @SerializedName(value = "type")
    @Keep
    public final EventType type;

    @SerializedName(value = "data")
    private final Map<String, Object> data;

    @SerializedName(value = "isFirstSession")
    private final boolean firstSession;

    @SerializedName(value = "createdAt")
    private Date createdAt;

    @SerializedName(value = "share")
    private Share share;

    Event(EventType type, boolean firstSession, Uri uri) {
        this.type = type;
        this.firstSession = firstSession;
        this.data = buildData(uri);
    }


    private Map<String, Object> buildData(Uri uri) {
        StringBuilder builder = new StringBuilder();
        String scheme = uri.getScheme();
        // The equals check is case-sensitive, so only a scheme of exactly https skips a segment;
        // http and custom app schemes keep every segment.
        final boolean hasHost = scheme != null && scheme.equals("https");
        // For https links the first path segment is skipped
        int startAt = hasHost ? 1 : 0;
        List<String> segments = uri.getPathSegments();
        if (segments.size() <= startAt) {
            builder.append("/");
        }
        for (int i = startAt; i < segments.size(); i++) {
            builder.append("/").append(segments.get(i));
        }
        if (uri.getEncodedQuery() != null) {
            builder.append("?").append(uri.getEncodedQuery());
        }
        if (uri.getFragment() != null) {
            builder.append("#").append(uri.getFragment());
        }

        // Remove the referral code from the url
        String url = builder.toString()
             .replaceFirst("[?&]_m=[0-9a-zA-Z-_]*", "")
             .replaceFirst("^([^?]*)&","$1?");
        // Continuing the example, the first replace leaves /level/2&x=1 and the second turns the
        // first & into ?, giving /level/2?x=1; code is the decoded _m value, or null when absent.
        String code = uri.getQueryParameter("_m");
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("url", url);
        // This goes through the shared instance's store, so building an Event before
        // Garlador.start has created the instance throws NullPointerException.
        ReferralCode referralCode = Garlador.getReferralStore().parseReferralCode(code);
        map.put("referralCode", referralCode);
        return map;
    }

    @Keep
    public Share getShare() {
        return share;
    }

    @Keep
    public Map<String, Object> getData() {
        return data;
    }

    @Keep
    public @Nullable String getReceiverUserId() {
        // buildData puts only url and referralCode, so for an Event built by the constructor this
        // and getSenderUserId return null.
        return (String) getData().get("receiverUserId");
    }

    @Keep
    public @Nullable String getSenderUserId() {
        return (String) getData().get("senderUserId");
    }

    @Keep
    public @Nullable ReferralCode getReferralCode() {
        return (ReferralCode) getData().get("referralCode");
    }

    @Keep
    public String getUrl() {
        String url = (String) getData().get("url");
        // buildData always sets url, so the root-path fallback applies only to Events whose map
        // lacks the key.
        if (url == null) {
            return "/";
        } else {
            return url;
        }
    }

    @Keep
    public boolean isFirstSession() {
        return firstSession;
    }

    @Keep
    public Date getCreatedAt() {
        return createdAt;
    }

    @Override
    public String toString() {
        return "Event{" +
                "type=" + type +
                ", data=" + data +
                ", firstSession=" + firstSession +
                ", createdAt=" + createdAt +
                ", share=" + share +
                '}';
    }
}
