package co.garlador.garlador;

import android.os.Handler;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Every request is built on the calling thread and then posted to the handler, which runs the
 * posted network calls one at a time in the order they were posted.
 */
class ApiClient {

    private final static cd JSON_MEDIA_TYPE = cd.fab("application/vnd.garlador.v2+json");

    private final String baseUrl;

    private final ce httpClient;
    private final Handler handler;
    private final h gson;

    private ReferralCodeListener referralCodeListener;
    private EventsListener eventsListener;
    private FailedEventsHandler failedEventsHandler;
    private TokenListener tokenListener;

    private long lastDebugSubmitTime;

    public ApiClient(String clientToken, String clientSecret, IdentityProvider identityProvider, String baseUrl) {
        h gson = new i()
            .fab(new DateTypeAdapterFactory())
            .fab(new UriTypeAdapterFactory())
            .fab(new ReferralCodeTypeAdapterFactory())
            .fab(RingBuffer.class, new RingBufferSerializer())
            .fab(Share.class, new ShareSerializer())
            .fab();

        AuthInterceptor authenticator = new AuthInterceptor.Builder(clientToken, clientSecret)
                .identity((Object) identityProvider.getIdentity())
                .contentType("image/gif")
                .build();
        HeaderInterceptor headers = new HeaderInterceptor.Builder().add("Accept", JSON_MEDIA_TYPE.toString()).build();
        this.httpClient = new ce.fab().fab(authenticator).fab(headers).fab();

        this.baseUrl = baseUrl;

        this.handler = Utils.createHandler("APIClient");

        this.gson = gson;
    }

    /**
     * Wraps the events under the key "data". Whether a failed send reaches the failed-events
     * handler depends on how it failed.
     */
    void sendEvents(final List<OutgoingEvent> events) {
        Map<String, List<OutgoingEvent>> postData = new HashMap<>();
        postData.put("data", events);

        String body = this.gson.lit(
            postData,
            new bf<Map<String, List<OutgoingEvent>>>() {}.lit()
        );
        final ch request = new ch.fab()
            .fab(baseUrl + "/events")
            .fab(ci.fab(JSON_MEDIA_TYPE, body))
            .lit();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cj response = httpClient.fab(request).fab();

                    // A result of 500 or more is handled like an I/O failure: the events go back
                    // to the failed-events handler. A result from 300 to 499 is neither handed
                    // back nor parsed, so those events are dropped.
                    if (response.lit() >= 500) {
                        handleFailedEvents(events);
                    } else if (response.lit() < 300) {
                        EventsResponse eventsResponse = gson.fab(response.cool().epic(),
                                EventsResponse.class);
                        handleEventsResponse(eventsResponse);
                    }

                    response.close();
                } catch (IOException e) {
                    handleFailedEvents(events);
                    SdkLog.debug("Failed to send events: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * The callback gets an empty list for null, I/O failure and null-response cases. It is not
     * called at all for empty or null input, or when no share has a user id.
     */
    void updateShares(List<Share> shares, final Garlador.ShareCallback callback) {
        if (shares == null || shares.size() == 0) {
            SdkLog.debug("No shares given for update, ignoring");
            return;
        }
        List<String> sharesWithUserIds = new ArrayList<>();
        for (Share share : shares) {
            // Only shares whose referral code has a user id can be queried. The query joins their
            // codes with commas, e.g. "?ids=abc,def".
            if (share.getReferralCode().getUserId() != null) {
                sharesWithUserIds.add(share.getReferralCode().toString());
            }
        }
        if (sharesWithUserIds.size() == 0) {
            SdkLog.debug("No shares with userId known, skipping update");
            return;
        }
        final String query = "?ids=" + Utils.join(sharesWithUserIds, ",");

        handler.post(new Runnable() {
            @Override
            public void run() {
                ch request = new ch.fab()
                        .fab(baseUrl + "/shares" + query)
                        .fab()
                        .lit();

                try {
                    cj response = httpClient.fab(request).fab();
                    if (response == null) {
                        callback.shares(Collections.<Share>emptyList());
                    } else {
                        if (response.fun()) {
                            SharesResponse deserializedResponse = gson.fab(
                                    response.cool().epic(), SharesResponse.class);
                            handleNotifications(deserializedResponse);
                            callback.shares(deserializedResponse.shares);
                        }
                        response.close();
                    }
                } catch (IOException e) {
                    SdkLog.debug("Failed to update shares: %s", e.getMessage());
                    callback.shares(Collections.<Share>emptyList());
                }
            }
        });
    }

    /**
     * The upload file is deleted after any response, including an unsuccessful one. It is kept
     * only when the call throws.
     */
    void uploadGif(final File gifFile, final Share share) {
        if (gifFile == null || share == null) {
            SdkLog.info("Error: Attempted GIF upload, but file or share object was null");
            return;
        }
        final String path = "/gifs?shareId=" + share.getShareId();
        final ch request = new ch.fab()
            .fab(baseUrl + path)
            .fab(ci.fab(cd.fab("image/gif"), gifFile))
            .lit();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cj response = httpClient.fab(request).fab();
                    if (!response.fun()) {
                        SdkLog.debug("Failed to upload GIF, got %d", response.lit());
                    }
                    response.close();

                    if (!gifFile.delete()) {
                        SdkLog.debug("Failed to delete upload file: " + gifFile.getName());
                    }
                } catch (IOException e) {
                    SdkLog.debug("Failed to upload GIF: %s", e.getMessage());
                }
            }
        });
    }

    void uploadShare(Share share) {
        if (share == null) {
            SdkLog.info("Error: Attempted to upload share, but was null");
            return;
        }
        Map<String, Share> postData = new HashMap<>();
        postData.put("data", share);

        String body = this.gson.lit(
                postData,
                new bf<Map<String, Share>>() {}.lit()
        );
        final ch request = new ch.fab()
                .fab(baseUrl + "/shares")
                .fab(ci.fab(JSON_MEDIA_TYPE, body))
                .lit();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cj response = httpClient.fab(request).fab();

                    if (response.fun()) {
                        ShareUploadResponse uploadShareResponse = gson.fab(response.cool().epic(),
                                ShareUploadResponse.class);
                        handleReferralCodeResponse(uploadShareResponse);
                    } else {
                        SdkLog.debug("Failed to upload share, got %d", response.lit());
                    }

                    response.close();
                } catch (IOException e) {
                    SdkLog.debug("Failed to submit shares: %s", e.getMessage());
                }
            }
        });
    }

    /**
     * Throttled to one submission per 30 seconds. lastDebugSubmitTime starts at 0, so the first
     * call always goes through.
     */
    void submitDebugData(Map<String, Object> debugData) {
        if (debugData == null) {
            SdkLog.debug("Ignoring null debug data");
            return;
        }

        long now = System.currentTimeMillis();
        if (now - lastDebugSubmitTime < 30000) {
            SdkLog.debug("Not submitting debug data since it was recently submitted");
            return;
        }
        // The timestamp is set before sending, so a submission that fails still blocks the next
        // one for 30 seconds.
        lastDebugSubmitTime = now;

        final String debugDataJson = gson.lit(debugData);
        final ch request = new ch.fab()
                .fab(baseUrl + "/issues")
                .fab(ci.fab(JSON_MEDIA_TYPE, debugDataJson))
                .lit();

        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    cj response = httpClient.fab(request).fab();

                    if (response.fun()) {
                        SdkLog.info("Debug data submitted successfully");
                        return;
                    }

                    response.close();
                } catch (IOException ignored) {
                }

                // Reached both on an unsuccessful response and on an I/O failure, so the blob
                // stays in the log for manual submission.
                SdkLog.debug("Failed to submit debug data to Garlador, you can submit the " +
                    "following blob manually: %s", debugDataJson);
            }
        });
    }

    /**
     * All listener setters accept null. Each handler below checks for null, so an unset listener
     * means the data is dropped without error.
     */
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
            // Only the first 8 characters reach the listener, while the log shows the full code.
            // The events-response path passes its code on unchanged.
            referralCodeListener.onReferralCode(response.getReferralCode().substring(0, 8));
            SdkLog.debug("Got referral code through share upload: " + response.getReferralCode());
        }
    }

    private void handleFailedEvents(List<OutgoingEvent> events) {
        if (failedEventsHandler != null) {
            failedEventsHandler.handle(events);
        }
    }

    private void handleNotifications(SharesResponse response) {
        // Null and empty notification lists are both ignored.
        if (response.notifications == null || response.notifications.size() <= 0) {
            return;
        }
        if (eventsListener != null) {
            eventsListener.onEvents(response.notifications);
        }
    }

    /**
     * The three parts of the response are independent. Each one is delivered only when it is
     * present and a listener is set.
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
        @ac(fab = "data")
        private List<Share> shares;

        @ac(fab = "notifications")
        private List<Event> notifications;
    }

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
