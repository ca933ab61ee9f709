package co.garlador.garlador;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.annotation.FloatRange;
import android.support.annotation.IntRange;
import android.support.annotation.Keep;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import co.garlador.garlador.widget.GifImageView;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Main entry point of the public API.
 * To use the methods you must first call {@link #start(Context, String)}
 */
public class Garlador
        implements ApiClient.TokenListener,
                   ApiClient.EventsListener,
                   ApiClient.ReferralCodeListener,
                   SessionManager.SessionListener {

    /**
     * Read and cleared only in the constructor, so a reset takes effect when the instance is next
     * created.
     */
    private static boolean resetOnStart = false;
    /**
     * Holds one link received before start(); a later pre-start link replaces it, and start()
     * replays it once and clears it.
     */
    private static Uri pendingDeepLink;

    /**
     * Volatile so the double-checked creation in start() hands other threads a fully constructed
     * instance.
     */
    private static volatile Garlador instance;
    private ApiClient apiClient;
    private EventManager eventManager;
    private RecordingManager recordingManager;
    private ShareManager shareManager;
    private ImageStore imageStore;
    private SessionTracker tracker;
    private SessionManager sessionManager;
    private ReferralStore referralStore;
    private ReferralCode referralCode;
    private boolean needsRefresh;
    private String defaultSharingPath;
    private Context context;
    private OnEventsReceivedListener eventsListener;
    private OnUserIdReceivedListener userIdListener;

    private SharedPreferences preferences;

    private OnShareListener shareListener;

    /**
     * Order matters here: preferences exist before the referral store and clock offset read them,
     * and the tracker is reset before ApiClient receives it.
     */
    private Garlador(Context context,
                     String appToken,
                     @Nullable OnEventsReceivedListener eventsListener) {

        AppConfig config = AppConfig.decode(appToken);
        this.defaultSharingPath = config.getAppIdentifier();
        // Keeps the application context rather than the caller's, so the singleton does not hold
        // on to an activity.
        this.context = context.getApplicationContext();

        imageStore = new ImageStore(this.context);
        recordingManager = new RecordingManager(this.context, imageStore);
        preferences = context.getSharedPreferences(
                "garlador-shared-preferences", Context.MODE_PRIVATE);
        referralStore = new ReferralStore(preferences);
        sessionManager = new SessionManager(this.context,
                new StateDispatcher(Executors.newSingleThreadScheduledExecutor()));

        tracker = new SessionTracker(context);
        // Clearing the flag right after the reset makes it apply to one construction only.
        if (resetOnStart) {
            tracker.init();
            resetOnStart = false;
        }
        // Restores the offset saved at the last session reset; 0 when none was ever saved.
        ClockOffset.setOffset(preferences.getLong("garlador-local-time-offset", 0));

        apiClient = new ApiClient(config.getId(), config.getSecret(), tracker,
                System.getProperty("garlador.api.url", "https://api.example"));
        apiClient.setTokenCallback(this);
        apiClient.setEventsCallback(this);
        apiClient.setReferralListener(this);

        eventManager = new EventManager(context,
                config.getId(),
                config.getSecret(),
                apiClient);
        shareManager = new ShareManager(
                this.context,
                referralStore,
                imageStore,
                recordingManager,
                apiClient);
        this.eventsListener = eventsListener;
        sessionManager.setListener(this);

        Logger.setPackageName(this.context.getPackageName());

        ((Application) this.context.getApplicationContext()).registerActivityLifecycleCallbacks(
                new ActivityCallbacks(sessionManager)
        );

        // When the package lookup fails, ShareLink keeps whatever version name it already had.
        String versionName = getVersionName(context);
        if (versionName != null) {
            ShareLink.setVersionName(versionName);
        }
    }

    /**
     * Returns null if the package manager cannot find this app's own package.
     */
    private String getVersionName(Context context) {
        final PackageManager manager = context.getPackageManager();
        String versionName = null;
        try {
            final PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w("Garlador", "Could not retrieve host application version: %s", e);
        }
        return versionName;
    }

    /**
     * Throws NullPointerException if start() has not created the instance yet.
     */
    static ReferralStore getReferralStore() {
        return instance.referralStore;
    }

    /**
     * The SDK must be initialized by calling this method with the application context.
     *
     * @param context       an android context
     * @param appToken      an app token
     */
    @Keep
    public static void start(Context context, String appToken) {
        start(context, appToken, null);
    }

    /**
     * The SDK must be initialized by calling this method with the application context.
     *
     * @param context       an android context
     * @param appToken      an app token
     * @param eventsListener an implementation of {@link OnEventsReceivedListener} that will be
     *                      called once events are received
     */
    @Keep
    public static void start(Context context, String appToken,
                             OnEventsReceivedListener eventsListener) {
        // Repeated calls keep the first instance, so a later appToken or eventsListener is
        // ignored.
        long start = System.nanoTime();
        try {
            if (instance == null) {
                synchronized (Garlador.class) {
                    if (instance == null) {
                        instance = new Garlador(context, appToken, eventsListener);
                    }
                }
            }
            // Replayed after the instance exists, so handleDeepLink takes the instance path and
            // does not queue the link again.
            if (pendingDeepLink != null) {
                handleDeepLink(pendingDeepLink);
                pendingDeepLink = null;
            }
            Logger.timing("start", start);
        } catch (RuntimeException error) {
            // A runtime failure is logged instead of thrown, so it does not reach the host app's
            // startup code.
            Logger.error(error);
        }
    }

    /**
     * Handle a deep link from outside the app. Within the app any link calling the app must be
     * forwarded here.
     *
     * @param deepLink the deep link that was used to start the app.
     * @return True if the link was handled by an initialized instance, false otherwise.
     */
    @Keep
    public static boolean handleDeepLink(@Nullable Uri deepLink) {
        long start = System.nanoTime();
        try {
            if (deepLink == null) {
                return false;
            } else if (instance == null) { // If garlador.start() has not been called yet
                pendingDeepLink = deepLink;
                Logger.info("Saving pre-start() url for later");
                return false;
            } else {
                Event event = new Event(
                        EventType.LINK_CLICKED, instance.sessionManager.isFirstSession(), deepLink);
                // The referral code parsed for the event is also kept on the instance.
                instance.referralCode = (ReferralCode) event.getData().get("referralCode");
                instance.processUri(deepLink);
                // The listener is called synchronously on the caller's thread with a single
                // LINK_CLICKED event.
                if (instance.eventsListener != null) {
                    instance.eventsListener.onEventsReceived(Collections.singletonList(event));
                }
                Logger.timing("handleDeepLink", start);
                return true;
            }
        } catch (RuntimeException error) {
            Logger.error(error);
            return false;
        }
    }

    /**
     * Starts a recording of the given view.
     *
     * @param view the view to record, typically the root view of the current activity
     */
    @Keep
    public static void startRecording(View view) {
        startRecording(view, null);
    }

    /**
     * Starts the recording of the given view with the specified configuration.
     *
     * @param view   the view to record, typically the root view of the current activity
     * @param config a configuration describing how and when to record
     */
    @Keep
    public static void startRecording(View view, @Nullable RecordingConfig config) {
        long start = System.nanoTime();
        try {
            // Before start() instance is null; the resulting NullPointerException is caught and
            // logged like any other runtime failure.
            instance.recordingManager.startRecording(view, config);
            Logger.timing("startRecording", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Stops an ongoing recording.
     */
    @Keep
    public static void stopRecording() {
        long start = System.nanoTime();
        try {
            instance.recordingManager.stopRecording();
            Logger.timing("stopRecording", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Indicates a custom score change in the app.
     */
    @Keep
    public static void registerScoreChange() {
        registerScoreChange(1);
    }

    /**
     * Indicates a custom score change in the app.
     *
     * @param frameScore the frame score
     */
    @Keep
    public static void registerScoreChange(int frameScore) {
        // This entry point has no try/catch, so calling it before start() throws to the caller.
        long start = System.nanoTime();
        instance.recordingManager.addFrameScore(frameScore);
        Logger.timing("registerScoreChange", start);
    }

    /**
     * Render an image view with a gif for the default recording config.
     *
     * @return a GifImageView to be used in compose view.
     */
    @Keep
    public static GifImageView renderPreviewOfGif() {
        return renderPreviewOfGif("default");
    }

    /**
     * Render an image view with a gif for a recording with the given recording id.
     * @return a GifImageView to be used in compose view.
     */
    @Keep
    public static GifImageView renderPreviewOfGif(@Nullable String recordingId) {
        long start = System.nanoTime();
        try {
            // Device info on the event manager is refreshed each time a preview is rendered.
            DeviceInfo deviceInfo = DeviceInfo.create(instance.sessionManager.getContext());
            instance.eventManager.setDeviceInfo(deviceInfo);

            // A null id falls back to the "default" recording.
            String id = recordingId == null
                ? "default"
                : recordingId;
            Recording recording = instance.recordingManager.obtainRecording(
                    new RecordingConfig().id(id));
            List<Bitmap> frames = instance.imageStore.loadBitmaps(recording);
            GifImageView view = new GifImageView(instance.context);
            AnimationDrawable animation = new AnimationDrawable();
            for (int i = 0; i < frames.size(); i++) {
                Bitmap bitmap = frames.get(i);
                // Every frame but the last lasts 1000 / playback rate ms with integer division: 10
                // fps gives 100 ms and 30 fps gives 33 ms. A playback rate of 0 throws
                // ArithmeticException, which the catch below turns into a null view.
                int delay =
                        i == frames.size() - 1
                                ? recording.getLastFrameDelay()
                                : 1000 / recording.getPlaybackFrameRate();
                animation.addFrame(
                        new BitmapDrawable(instance.context.getResources(), bitmap), delay);
            }
            view.setImageDrawable(animation);
            Logger.timing("renderPreviewOfGif", start);
            return view;
        } catch (RuntimeException error) {
            // Any runtime failure returns null, so callers must check the view.
            Logger.error(error);
            return null;
        }
    }

    /**
     * Returns JSON with framePaths, playbackFrameRate and lastFrameDelay. Returns null when there
     * are no frames, and a fixed fallback JSON on error.
     */
    static String getPreviewInfo(@Nullable String recordingId) {
        long start = System.nanoTime();
        String id = recordingId == null
            ? "default"
            : recordingId;
        try {
            Recording recording = instance.recordingManager.obtainRecording(
                    new RecordingConfig().id(id));
            List<File> frameFiles = recording.getFrameFiles(instance.context);
            // No frames yields null, not JSON; only the error path returns an empty framePaths
            // array.
            if (frameFiles == null || frameFiles.size() == 0) {
                return null;
            } else {
                String[] framePaths = new String[frameFiles.size()];
                for (int i = 0; i < frameFiles.size(); i++) {
                    framePaths[i] = frameFiles.get(i).getAbsolutePath();
                }
                int framesPerSecond = recording.getPlaybackFrameRate();
                int lastFrameDelay = recording.getLastFrameDelay();
                Map<String, Object> map = new HashMap<String, Object>();
                map.put("framePaths", framePaths);
                map.put("playbackFrameRate", framesPerSecond);
                map.put("lastFrameDelay", lastFrameDelay);
                String json = new Gson().toJson(map);

                Logger.timing("getPreviewInfoForRecording", start);
                return json;
            }
        } catch (RuntimeException error) {
            Logger.error(error);
            // The fallback has the same three keys as a real result, with 10 fps and a 1000 ms
            // last-frame delay.
            return "{\"framePaths\": [], \"playbackFrameRate\":10, \"lastFrameDelay\": 1000}";
        }
    }

    /**
     * Gets the default maximum number of frames to record.
     *
     * @return the default max frames
     */
    @Keep
    public static int getMaxFrames() {
        // These defaults live on RecordingConfig and never touch the instance, so they work before
        // start().
        return RecordingConfig.getDefaultMaxFrames();
    }

    /**
     * Sets the default maximum number of frames to record.
     *
     * @param maxFrames the default max frames
     */
    @Keep
    public static void setMaxFrames(int maxFrames) {
        RecordingConfig.setDefaultMaxFrames(maxFrames);
    }

    /**
     * Gets the default frame rate of the recording.
     *
     * @return the default frame rate in frames per second
     */
    @Keep
    public static int getFrameRate() {
        return RecordingConfig.getDefaultFrameRate();
    }

    /**
     * Sets the default frame rate of the recording.
     *
     * @param frameRate the frame rate in frames per second
     */
    @Keep
    public static void setFrameRate(int frameRate) {
        RecordingConfig.setDefaultFrameRate(frameRate);
    }

    /**
     * Gets the default playback frame rate of the recording.
     *
     * @return the default playback frame rate in frames per second
     */
    @Keep
    public static int getPlaybackFrameRate() {
        return RecordingConfig.getDefaultPlaybackFrameRate();
    }

    /**
     * Set the default frame rate that the gif will be played at.
     *
     * @param frameRate the playback frame rate in frames per second.
     */
    @Keep
    public static void setPlaybackFrameRate(int frameRate) {
        RecordingConfig.setDefaultPlaybackFrameRate(frameRate);
    }


    /**
     * Get the amount of time the final frame of the gif will be shown for.
     *
     * @return The delay on the last frame of the gif in milliseconds.
     */
    @Keep
    public static int getLastFrameDelay() {
        return RecordingConfig.getDefaultLastFrameDelay();
    }

    /**
     * Set the amount of time the final frame of the gif will be shown for.
     *
     * @param delay The delay for the last frame of the gif in milliseconds.
     */
    @Keep
    public static void setLastFrameDelay(@IntRange(from = 0) int delay) {
        // IntRange is a lint annotation only; negative values are passed through unchecked.
        RecordingConfig.setDefaultLastFrameDelay(delay);
    }

    /**
     * Gets the default peak location.
     *
     * @return the default peak location as a value between 0 and 1
     */
    @Keep
    public static double getPeakLocation() {
        return RecordingConfig.getDefaultPeakLocation();
    }

    /**
     * Sets the default peak location. This can have values between 0 (peak at start of
     * recording) and 1 (peak at end of recording).
     *
     * @param location the default shared peak location as a value between 0 and 1
     */
    @Keep
    public static void setPeakLocation(@FloatRange(from = 0, to = 1) double location) {
        // FloatRange is checked by lint only; values outside 0 to 1 reach RecordingConfig
        // unchanged.
        RecordingConfig.setDefaultPeakLocation(location);
    }

    /**
     * Sets if completed recordings should be kept.
     *
     * @param keep keep completed recordings
     */
    @Keep
    public static void setKeepCompletedRecordings(boolean keep) {
        // There is no try/catch here, so calling this before start() throws NullPointerException.
        instance.recordingManager.setPersistRecordings(keep);
    }

    /**
     * Sets an {@link OnShareListener}.
     *
     * @param listener the listener
     */
    @Keep
    static void setOnShareListener(OnShareListener listener) {
        // Throws NullPointerException before start(), because the listener is stored on the
        // instance.
        Garlador.instance.shareListener = listener;
    }

    /**
     * Sets an {@link OnUserIdReceivedListener}, called once when the user id is received.
     *
     * @param listener the listener
     */
    @Keep
    public static void setOnUserIdReceivedListener(OnUserIdReceivedListener listener) {
        // Throws NullPointerException before start(), because the listener is stored on the
        // instance.
        Garlador.instance.userIdListener = listener;
    }

    /**
     * Captures a single frame of the view.
     *
     * @param view the view to record, typically the root view of the current activity.
     */
    @Keep
    public static void captureFrame(View view) {
        captureFrame(view, null);
    }

    /**
     * Captures a single frame of the view with a specific configuration.
     *
     * @param view   the view to record
     * @param config a recording configuration
     * @see #captureFrame(View)
     */
    @Keep
    public static void captureFrame(View view, @Nullable RecordingConfig config) {
        long start = System.nanoTime();
        try {
            instance.recordingManager.captureRecording(view, config);
            Logger.timing("captureFrame", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Pauses the current recording.
     */
    @Keep
    public static void pauseRecording() {
        long start = System.nanoTime();
        try {
            instance.recordingManager.pauseRecording();
            Logger.timing("pauseRecording", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Delete the recording with this id if any.
     *
     * @param recordingId the id of the recording
     */
    @Keep
    public static void deleteRecording(String recordingId) {
        long start = System.nanoTime();
        try {
            instance.recordingManager.deleteRecording(recordingId);
            Logger.timing("deleteRecording", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * @return The message that will be included in outgoing shares.
     */
    @Keep
    public static String getSharingText() {
        return instance.shareManager.getShareMessage();
    }

    /**
     * Set the message that will be included in shares.
     *
     * @param message the message to include in your share
     */
    @Keep
    public static void setSharingText(String message) {
        instance.shareManager.setShareMessage(message);
    }

    /**
     * Stored on RecordingConfig rather than the instance, so it can be set before start().
     */
    static void setScreenCapture(ScreenCapture screenCapture) {
        RecordingConfig.setScreenCapture(screenCapture);
    }

    /**
     * Open the share window with the sharing URL path included.
     */
    @Keep
    public static void share() {
        share(null);
    }

    /**
     * Open the share window with the sharing URL path included.
     *
     * @param shareConfig a config for the share
     */
    @Keep
    public static void share(@Nullable ShareConfig shareConfig) {
        long start = System.nanoTime();
        try {
            // The sharing path is read from preferences at share time, so a path received from the
            // server applies to the next share.
            instance.shareManager.share(
                    shareConfig,
                    instance.getSharingUrlPath());
            Logger.timing("share", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Open a window for sharing with Facebook Messenger.
     */
    @Keep
    public static void shareToMessenger() {
        shareToMessenger(null);
    }

    /**
     * Open a window for sharing with Twitter.
     */
    @Keep
    public static void shareToTwitter() {
        shareToTwitter(null);
    }

    /**
     * Open a window for sharing through messaging apps.
     */
    @Keep
    public static void shareToMessages() {
        shareToMessages(null);
    }

    /**
     * Open a window for sharing with email.
     */
    @Keep
    public static void shareToMail() {
        shareToMail(null);
    }

    /**
     * Open a window for sharing with Facebook Messenger.
     *
     * @param shareConfig a configuration for the share
     */
    @Keep
    public static void shareToMessenger(@Nullable ShareConfig shareConfig) {
        long start = System.nanoTime();
        try {
            instance.shareManager.shareToFacebook(
                    shareConfig,
                    instance.getSharingUrlPath());
            Logger.timing("shareMessenger", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Open a window for sharing with Twitter.
     *
     * @param shareConfig a configuration for the share
     */
    @Keep
    public static void shareToTwitter(@Nullable ShareConfig shareConfig) {
        long start = System.nanoTime();
        try {
            instance.shareManager.shareToTwitter(
                    shareConfig,
                    instance.getSharingUrlPath());
            Logger.timing("shareTwitter", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Open a window for sharing through messaging apps.
     *
     * @param shareConfig a configuration for the share
     */
    @Keep
    public static void shareToMessages(@Nullable ShareConfig shareConfig) {
        long start = System.nanoTime();
        try {
            instance.shareManager.shareToMessaging(
                    shareConfig,
                    instance.getSharingUrlPath());
            Logger.timing("shareMessage", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Open a window for sharing with email.
     *
     * @param shareConfig a configuration for the share
     */
    @Keep
    public static void shareToMail(@Nullable ShareConfig shareConfig) {
        long start = System.nanoTime();
        try {
            instance.shareManager.shareToEmail(
                    shareConfig,
                    instance.getSharingUrlPath());
            Logger.timing("shareMail", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Fetches the list of sent shares.
     *
     * @param callback a callback to be called with the shares
     * @return the list of shares that are immediately available, or an empty list on error
     * @see Share
     */
    @Keep
    public static List<Share> getShares(ShareCallback callback) {
        return getShares(callback, null);
    }

    /**
     * Fetches the list of sent shares matching the given filter.
     *
     * @param callback a callback to be called with the shares
     * @param filter a filter or null to not use a filter
     * @return the list of shares that are immediately available, or an empty list on error
     * @see Share
     */
    @Keep
    public static List<Share> getShares(ShareCallback callback, ShareFilter filter) {
        long start = System.nanoTime();
        try {
            // Returns the shares available right away; the callback receives shares later.
            List<Share> shares = instance.shareManager.getShares(callback, filter);
            Logger.timing("getShares", start);
            return shares;
        } catch (RuntimeException error) {
            Logger.error(error);
        }
        // Any runtime failure yields a new empty list.
        return new ArrayList<Share>();
    }

    /**
     * Removes the shares matching the filter.
     *
     * @param filter a filter to match the shares that should be removed
     */
    @Keep
    public static void deleteShares(ShareFilter filter) {
        long start = System.nanoTime();
        try {
            instance.shareManager.removeShares(filter);
            Logger.timing("deleteShares", start);
        } catch (RuntimeException error) {
            Logger.error(error);
        }
    }

    /**
     * Falls back to the app identifier from the token until a sharing path has been stored.
     */
    String getSharingUrlPath() {
        return preferences.getString("garlador-sharing-URL-path", defaultSharingPath);
    }

    void setSharingUrlPath(String url) {
        // apply() writes to disk asynchronously, but getSharingUrlPath sees the new value at once.
        preferences.edit().putString("garlador-sharing-URL-path", url).apply();
    }

    /**
     * Resets the identity of the user. The reset is applied when the instance is next created.
     */
    @Keep
    public static void resetIdentity() {
        // Only sets the flag; the current instance and its tracker are not touched.
        resetOnStart = true;
    }

    /**
     * Processes a deep link from outside the app, or the start of a session when the link is
     * null.
     *
     * @param deeplink an url possibly containing a referral code
     */
    private void processUri(@Nullable Uri deeplink) {
        // Called with a link from handleDeepLink, or with null at session start. Only the first
        // call after construction or after onSessionReset reaches the event manager; needsRefresh
        // blocks the rest until the next reset.
        ShareLink shareLink = LinkParser.parse(sessionManager.getContext(), deeplink);
        if (sessionManager.isFirstSession()) {
            sessionManager.resetSession();
            // The first session is reset and the link is marked as first-session before the event
            // manager sees it.
            shareLink.data.firstSession = true;
        }
        if (!needsRefresh) {
            eventManager.handleShareLink(shareLink);
        }
        needsRefresh = true;
    }

    /**
     * Goes straight to the event manager and bypasses the needsRefresh gate in processUri.
     */
    static void processShare(ShareLink shareLink) {
        instance.eventManager.handleShareLink(shareLink);
    }

    static SessionManager getSessionManager() {
        return instance.sessionManager;
    }

    @Override
    public void onToken(String sharingUrl) {
        setSharingUrlPath(sharingUrl);
    }

    @Override
    public void onEvents(List<Event> events) {
        if (eventsListener != null) {
            eventsListener.onEventsReceived(events);
        }
    }

    @Override
    public void onReferralCode(String referralLink) {
        // The prefix is updated in memory and persisted; the user id listener fires at most once
        // and is then dropped.
        referralStore.setReferralPrefix(referralLink);
        preferences.edit().putString("garlador-referral-link", referralLink).apply();
        if (userIdListener != null) {
            userIdListener.onUserIdReceived(referralLink);
            userIdListener = null;
        }
    }

    @Override
    public void onSessionReset() {
        // Session info is set and pending events are flushed before the session is cleared.
        // Clearing needsRefresh lets the next processUri reach the event manager, and the saved
        // clock offset is restored by the next construction.
        SessionInfo sessionInfo = SessionInfo.create(sessionManager.getContext());
        eventManager.setSessionInfo(sessionInfo);
        eventManager.flushEvents();
        sessionManager.clearSession();
        this.needsRefresh = false;
        recordingManager.pauseRecording();
        preferences.edit().putLong("garlador-local-time-offset", ClockOffset.getOffset()).apply();
    }

    @Override
    public void onSessionStart() {
        // A session start is handled like a link with no uri.
        processUri(null);
    }

    @Override
    public void onSessionEnd() {
        // Ending a session pauses any recording, so frames are not captured in the background.
        recordingManager.pauseRecording();
    }

    /**
     * Turns on debug mode, printing debug logs to the log.
     *
     * @param debug display debug output
     */
    @Keep
    public static void setDebug(boolean debug) {
        Logger.debugEnabled.set(debug);
    }

    /**
     * Submits debug data for later investigation. Will include the debug data collected by the
     * logger and the given text.
     *
     * @param text information to include in the debug data.
     */
    @Keep
    public static void submitDebugData(String text) {
        // This has no try/catch, so calling it before start() throws NullPointerException when the
        // map is submitted.
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("text", text);
        map.put("data", Logger.getDebugData());
        submitDebugDataMap(map);
    }

    static void submitDebugDataMap(Map<String, Object> data) {
        instance.apiClient.submitDebugData(data);
    }

    /**
     * Listener for the outcome of a share.
     */
    @Keep
    interface OnShareListener {
        void onShareCompleted();

        void onShareDismissed();
    }

    /**
     * Listener for results of a request for shares.
     */
    @Keep
    public interface ShareCallback {
        void shares(List<Share> shares);
    }

    /**
     * This listener is called with the events received, such as a link being clicked.
     *
     * @see Event
     */
    @Keep
    public interface OnEventsReceivedListener {
        void onEventsReceived(List<Event> events);
    }

    /**
     * The listener is called once a user id has been received.
     */
    @Keep
    public interface OnUserIdReceivedListener {
        void onUserIdReceived(String userId);
    }

    @Keep
    public interface ShareFilter {
        boolean accept(Share share);
    }
}
