/*
 * Keeps at most one current Recording in memory and moves recordings between memory and a
 * RecordingStore as callers start, capture, pause, stop or delete them. Starting and capturing
 * both go through loadRecording. It reuses the current recording when that recording matches the
 * config and is unfinished; otherwise it pauses it and saves or deletes it, then restores an
 * unfinished stored recording by id or builds a new one. recordingActive gates addFrameScore. Only
 * startRecording sets it, and stop, pause and deleting the current recording clear it.
 */
package co.garlador.garlador;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Manages the lifecycle and persistence of recordings.
 */
final class RecordingManager implements Recorder {

    private final Context context;
    private final RecordingStore store;
    /**
     * When false, store.prepare() runs before every start and capture.
     */
    private boolean persistRecordings = false;

    private Recording recording;
    private boolean recordingActive;

    public RecordingManager(Context applicationContext, RecordingStore store) {
        // Keeps the application context rather than the one passed in, so no Activity is held by
        // this manager.
        this.context = applicationContext.getApplicationContext();
        this.store = store;
    }

    /**
     * Has no effect unless a recording is active. The score goes to the current recording's
     * overflow strategy.
     */
    public void addFrameScore(int score) {
        if (recordingActive) {
            recording.addFrameScore(score);
        }
    }

    private void ensureInitialized() {
        store.prepare();
    }

    /**
     * Looks in memory, then the store, then builds a new recording. Unlike loadRecording, it never
     * makes the result current and never deletes a finished stored recording.
     */
    public Recording obtainRecording(@Nullable RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }

        if (recording != null && recording.matches(config)) {
            Logger.debug("Getting in-memory recording");
            return recording;
        }

        Recording storedRecording = store.load(config.getRecordingId());
        if (storedRecording != null) {
            Logger.debug("Getting restored recording "+ storedRecording);
            return storedRecording;
        }

        Recording newRecording = config.build(this.context);
        Logger.debug("Created new recording "+ newRecording);
        return newRecording;
    }

    public void setPersistRecordings(boolean persistRecordings) {
        this.persistRecordings = persistRecordings;
    }

    public void startRecording(View container, @Nullable RecordingConfig config) {
        // Already recording with a matching config is a no-op. Anything else goes through
        // loadRecording and marks recording as active.
        if (recording != null && recording.matches(config) && recordingActive) {
            return;
        }

        if (!persistRecordings) {
            ensureInitialized();
        }

        loadRecording(config).start(container);
        recordingActive = true;
    }

    public void captureRecording(View container, @Nullable RecordingConfig config) {
        if (!persistRecordings) {
            ensureInitialized();
        }

        // A capture never changes recordingActive. forceAdd is false when no config is given.
        loadRecording(config).capture(container, config != null && config.isForceAdd());
    }

    private Recording loadRecording(@Nullable RecordingConfig config) {
        if (config == null) {
            config = new RecordingConfig();
        }

        if (recording != null) {
            if (recording.matches(config)) {
                if (!recording.isFinished()) {
                    return recording;
                }

                Logger.debug("Pausing and deleting current finished recording");
                recording.pause();
                store.delete(recording);
            } else {
                Logger.debug("Pausing current recording");
                recording.pause();

                // A finished recording for another config is kept on disk only when
                // persistRecordings is on.
                if (!recording.isFinished() || persistRecordings) {
                    Logger.debug("Persisting the paused recording to disk");
                    store.save(recording);
                }
            }
        }

        // After a matching finished recording was deleted above, the same id is looked up again
        // here.
        Recording recordingFromStore = store.load(config.getRecordingId());

        if (recordingFromStore != null) {
            if (!recordingFromStore.isFinished()) {
                Logger.debug("Restored recording %s", recordingFromStore);
                recording = recordingFromStore;
                return this.recording;
            }

            Logger.debug("Deleting finished recording %s", recordingFromStore);
            store.delete(recordingFromStore);
        }

        recording = config.build(this.context);
        Logger.debug("Loaded new recording %s", recording);
        return recording;
    }

    public void stopRecording() {
        if (recording != null) {
            recording.stop();
            // Stop and pause both save to the store regardless of persistRecordings, and differ
            // only in stop() versus pause().
            store.save(recording);
            recordingActive = false;
        }
    }

    public void pauseRecording() {
        if (recording != null) {
            recording.pause();
            store.save(recording);
            recordingActive = false;
        }
    }

    public boolean hasStoredRecording(String recordingHandle) {
        return store.exists(recordingHandle);
    }

    /**
     * Deletes the stored recording with this id and its frames. The current recording is dropped
     * too when it has this id.
     */
    public void deleteRecording(String recordingHandle) {
        // The handle must equal the current recording's id exactly for the in-memory recording to
        // be dropped.
        if (recording != null && recording.getId().equals(recordingHandle)) {
            recording.pause();
            store.delete(recording);
            recording = null;
            recordingActive = false;
        }
        Recording storedRecording = store.load(recordingHandle);
        if (storedRecording != null) {
            store.delete(storedRecording);
        }
    }
}
