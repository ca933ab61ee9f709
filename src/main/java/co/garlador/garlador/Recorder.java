package co.garlador.garlador;

interface Recorder {
  /**
   * The recording for this config: the current one, a stored one or a new one.
   */
  Recording obtainRecording(RecordingConfig config);
}
