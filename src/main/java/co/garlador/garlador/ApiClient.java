/*
 * Sends the library's HTTP calls: event batches, share status lookups, share uploads, GIF uploads
 * and rate-limited debug reports. Each request method checks its input on the caller's thread and
 * then posts a Runnable to one Handler, where the blocking OkHttp call runs. Every request passes
 * through an auth interceptor, built from the client token, secret and identity, and then a header
 * interceptor that sets Accept to the vendor JSON type. Parsed responses go to the listeners
 * registered through the setters, and any listener left null drops its part of the response.
 */
package co.garlador.garlador;

import android.os.Handler;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

class ApiClient {

    /**
     * The same vendor type is both the Content-Type of every JSON body posted here and the Accept
     * header on every request.
     */
    private final static MediaType JSON_MEDIA_TYPE = MediaType.parse("application/vnd.garlador.v2+json");

    private final String baseUrl;

    private final OkHttpClient httpClient;
    private final Handler handler;
    private final Gson gson;

    private ReferralCodeListener referralCodeListener;
    private EventsListener eventsListener;
    private FailedEventsHandler failedEventsHandler;
    private TokenListener tokenListener;

    /**
     * Starts at 0, so the first debug submission always passes the 30-second check.
     */
    private long lastDebugSubmitTime;

    public ApiClient(String clientToken, String clientSecret, IdentityProvider identityProvider, String baseUrl) {
        // The custom adapters make dates, URIs, referral codes, RingBuffer and Share go through
        // their own (de)serialization code instead of Gson's reflective field mapping.
        this.gson = new GsonBuilder()
            .registerTypeAdapterFactory(new DateTypeAdapterFactory())
            .registerTypeAdapterFactory(new UriTypeAdapterFactory())
            .registerTypeAdapterFactory(new ReferralCodeTypeAdapterFactory())
            .registerTypeAdapter(RingBuffer.class, new RingBufferSerializer())
            .registerTypeAdapter(Share.class, new ShareSerializer())
            .create();

        AuthInterceptor authenticator = new AuthInterceptor.Builder(clientToken, clientSecret)
                .identity(identityProvider.getIdentity())
                .contentType("image/gif")
                .build();
        HeaderInterceptor headers = new HeaderInterceptor.Builder().add("Accept", JSON_MEDIA_TYPE.toString()).build();
        // Interceptors run in the order they are added: authentication first, then the Accept
        // header.
        this.httpClient = new OkHttpClient.Builder().addInterceptor(authenticator).addInterceptor(headers).build();

        this.baseUrl = baseUrl;

        // Every network call in this class is posted to this handler, so none of them blocks the
        // caller.
        this.handler = Platform.newHandler("APIClient");
    }

    void sendEvents(final List<OutgoingEvent> events) {
        // The events are wrapped in an envelope, so the body is {"data":[...]}.
        Map<String, List<OutgoingEvent>> postData = new HashMap<>();
        postData.put("data", events);

        String body = this.gson.toJson(
            postData,
            new TypeToken<Map<String, List<OutgoingEvent>>>() {}.getType()
        );
        final Request request = new Request.Builder()
            .url(baseUrl + "/events")
            .post(RequestBody.create(JSON_MEDIA_TYPE, body))
            .build();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(request).execute();

                    // A 5xx status goes to the failed-events handler and a 2xx status is parsed. A
                    // 3xx or 4xx status matches neither branch, so those events are dropped and no
                    // listener is called.
                    if (response.code() >= 500) {
                        handleFailedEvents(events);
                    } else if (response.code() < 300) {
                        EventsResponse eventsResponse = gson.fromJson(response.body().string(),
                                EventsResponse.class);
                        handleEventsResponse(eventsResponse);
                    }

                    response.close();
                } catch (IOException e) {
                    // An I/O failure is treated like a 5xx status: the same events go to the
                    // failed-events handler.
                    handleFailedEvents(events);
                    Logger.debug("Failed to send events: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * The callback gets an empty list for null, I/O failure, unsuccessful and null-response cases.
     * It is not called at all for empty or null input, or when no share has a user id.
     */
    void updateShares(List<Share> shares, final Garlador.ShareCallback callback) {
        if (shares == null || shares.size() == 0) {
            Logger.debug("No shares given for update, ignoring");
            return;
        }
        // Only shares whose referral code carries a user id are queried. The id sent is the
        // referral code's string form.
        List<String> sharesWithUserIds = new ArrayList<>();
        for (Share share : shares) {
            if (share.getReferralCode().getUserId() != null) {
                sharesWithUserIds.add(share.getReferralCode().toString());
            }
        }
        if (sharesWithUserIds.size() == 0) {
            Logger.debug("No shares with userId known, skipping update");
            return;
        }
        // For example, codes "a" and "b" give "?ids=a,b". The ids are joined as they are and are
        // not URL-encoded here.
        final String query = "?ids=" + TextUtils.join(",", sharesWithUserIds);

        handler.post(new Runnable() {
            @Override
            public void run() {
                Request request = new Request.Builder()
                        .url(baseUrl + "/shares" + query)
                        .get()
                        .build();

                try {
                    Response response = httpClient.newCall(request).execute();
                    if (response == null) {
                        callback.shares(Collections.<Share>emptyList());
                    } else {
                        if (response.isSuccessful()) {
                            SharesResponse deserializedResponse = gson.fromJson(
                                    response.body().string(), SharesResponse.class);
                            // Notifications are sent to the events listener before the callback
                            // gets the shares.
                            handleNotifications(deserializedResponse);
                            callback.shares(deserializedResponse.shares);
                        } else {
                            callback.shares(Collections.<Share>emptyList());
                        }
                        response.close();
                    }
                } catch (IOException e) {
                    Logger.debug("Failed to update shares: %s", e.getMessage());
                    callback.shares(Collections.<Share>emptyList());
                }
            }
        });
    }

    void uploadGif(final File gifFile, final Share share) {
        if (gifFile == null || share == null) {
            Logger.info("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        // The share id goes in the query string, and the body is the raw GIF file.
        final String path = "/gifs?shareId=" + share.getShareId();
        final Request request = new Request.Builder()
            .url(baseUrl + path)
            .post(RequestBody.create(MediaType.parse("image/gif"), gifFile))
            .build();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(request).execute();
                    if (!response.isSuccessful()) {
                        Logger.debug("Failed to upload GIF, got %d", response.code());
                    }
                    response.close();

                    // The file is deleted after any HTTP response, including a failed one. On an
                    // IOException this line is never reached, so the file stays.
                    if (!gifFile.delete()) {
                        Logger.debug("Failed to delete upload file: " + gifFile.getName());
                    }
                } catch (IOException e) {
                    Logger.debug("Failed to upload GIF: %s", e.getMessage());
                }
            }
        });
    }

    void uploadShare(Share share) {
        if (share == null) {
            Logger.info("Error: Attempted to upload share, but was null");
            return;
        }
        // This uses the same {"data": ...} envelope as sendEvents, with a single share inside.
        Map<String, Share> postData = new HashMap<>();
        postData.put("data", share);

        String body = this.gson.toJson(
                postData,
                new TypeToken<Map<String, Share>>() {}.getType()
        );
        final Request request = new Request.Builder()
                .url(baseUrl + "/shares")
                .post(RequestBody.create(JSON_MEDIA_TYPE, body))
                .build();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(request).execute();

                    if (response.isSuccessful()) {
                        ShareUploadResponse uploadShareResponse = gson.fromJson(response.body().string(),
                                ShareUploadResponse.class);
                        // Only a successful upload can deliver a referral code. On failure the
                        // status is only logged.
                        handleReferralCodeResponse(uploadShareResponse);
                    } else {
                        Logger.debug("Failed to upload share, got %d", response.code());
                    }

                    response.close();
                } catch (IOException e) {
                    Logger.debug("Failed to submit shares: %s", e.getMessage());
                }
            }
        });
    }

    void submitDebugData(Map<String, Object> debugData) {
        if (debugData == null) {
            Logger.debug("Ignoring null debug data");
            return;
        }

        long now = System.currentTimeMillis();
        // Throttle: with a submit at time t, a call at t+10s is ignored and one at t+31s is sent.
        if (now - lastDebugSubmitTime < 30000) {
            Logger.debug("Not submitting debug data since it was recently submitted");
            return;
        }
        // The timestamp is recorded before the request runs, so a submission that fails still
        // blocks further ones for 30 seconds.
        lastDebugSubmitTime = now;

        final String debugDataJson = gson.toJson(debugData);
        final Request request = new Request.Builder()
                .url(baseUrl + "/issues")
                .post(RequestBody.create(JSON_MEDIA_TYPE, debugDataJson))
                .build();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Response response = httpClient.newCall(request).execute();

                    if (response.isSuccessful()) {
                        Logger.info("Debug data submitted successfully");
                        response.close();
                        return;
                    }

                    response.close();
                } catch (IOException ignored) {
                }

                // Reached on a non-2xx status or an IOException. The JSON is logged so it can be
                // sent by hand.
                Logger.debug("Failed to submit debug data to Garlador, you can submit the " +
                    "following blob manually: %s", debugDataJson);
            }
        });
    }

    void setEventsCallback(EventsListener listener) {
        eventsListener = listener;
    }

    void setReferralListener(ReferralCodeListener listener) {
        referralCodeListener = listener;
    }

    void setTokenCallback(TokenListener listener) {
        this.tokenListener = listener;
    }

    void setFailedEventsHandler(FailedEventsHandler handler) {
        failedEventsHandler = handler;
    }

    private void handleReferralCodeResponse(ShareUploadResponse response) {
        if (response.getReferralCode() != null && referralCodeListener != null) {
            // Only the first 8 characters go to the listener, while the full code is logged.
            referralCodeListener.onReferralCode(response.getReferralCode().substring(0, 8));
            Logger.debug("Got referral code through share upload: " + response.getReferralCode());
        }
    }

    private void handleFailedEvents(List<OutgoingEvent> events) {
        if (failedEventsHandler != null) {
            failedEventsHandler.handle(events);
        }
    }

    private void handleNotifications(SharesResponse response) {
        // A null or empty notification list skips the listener.
        if (response.notifications == null || response.notifications.size() <= 0) {
            return;
        }
        if (eventsListener != null) {
            eventsListener.onEvents(response.notifications);
        }
    }

    /**
     * The events, referral code and token are dispatched independently. Each one goes out only
     * when it is present and its listener is set, so one response can trigger up to three
     * callbacks.
     */
    private void handleEventsResponse(EventsResponse response) {
        if (response.events != null && response.events.size() > 0) {
            if (eventsListener != null) {
                eventsListener.onEvents(response.events);
            }
        }
        if (response.referralCode != null && referralCodeListener != null) {
            referralCodeListener.onReferralCode(response.referralCode);
        }
        if (response.token != null && tokenListener != null) {
            tokenListener.onToken(response.token);
        }
    }

    // Used as a model for the response of the getShares endpoint
    private static class SharesResponse {
        /**
         * The "data" array holds the shares, and "notifications" holds events for the events
         * listener.
         */
        @SerializedName("data")
        private List<Share> shares;

        @SerializedName("notifications")
        private List<Event> notifications;
    }

    /**
     * Every listener in this class is called from the handler's thread, not from the thread that
     * issued the request.
     */
    public interface TokenListener {
        void onToken(String token);
    }

    public interface FailedEventsHandler {
        void handle(List<OutgoingEvent> failedEvents);
    }

    public interface EventsListener {
        void onEvents(List<Event> events);
    }

    public interface ReferralCodeListener {
        void onReferralCode(String referralCode);
    }
}
