package co.garlador.garlador;

import java.io.File;

/**
 * Keeps recordings and their frames on disk.
 */
interface RecordingStore {
  /**
   * Removes the finished recordings.
   */
  void prepare();

  /**
   * The stored recording with this id, or null.
   */
  Recording load(String recordingId);

  void save(Recording recording);

  void delete(Recording recording);

  boolean exists(String recordingId);

  /**
   * A copy of the file that the caller may hand on and delete, or null.
   */
  File persist(File file);

  /**
   * A GIF of the recording's frames, or null when it has none.
   */
  File exportRecording(Recording recording);
}
