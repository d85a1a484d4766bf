/*
 * Holds, in final fields, the resource ids, duration, transcript and file type of one preloaded
 * audio clip. The factories build one per clip, and addAudioResourceToSession reads it to fill an
 * audio note.
 */
package edu.zalnefen.cnse.cogi.android.mobile.share;

import edu.zalnefen.cnse.cogi.android.mobile.data.AudioNote;

/**
 * This class is used to store audio resources used in creating preloaded sessions.
 */
class SessionAudioResource {
  private final int audioResourceId;
  private final int contentResourceId;
  private final int duration;
  private final String transcriptText;
  /**
   * These three waveform ids are package-private and read directly by addAudioResourceToSession,
   * while the other fields are read through getters.
   */
  final int waveformPlayedResourceId;
  final int waveformAvailResourceId;
  final int waveformPlayingResourceId;
  private final AudioNote.FileType fileType;

  /**
   * Stores the arguments as given, with no validation. The waveform ids must come in played,
   * available, playing order to match the file names they are copied to.
   */
  public SessionAudioResource(int audioResourceId,
                              int contentResourceId,
                              int waveformPlayedResourceId,
                              int waveformAvailResourceId,
                              int waveformPlayingResourceId,
                              int duration,
                              String transcriptText,
                              AudioNote.FileType fileType) {
    this.audioResourceId = audioResourceId;
    this.contentResourceId = contentResourceId;
    this.waveformPlayedResourceId = waveformPlayedResourceId;
    this.waveformAvailResourceId = waveformAvailResourceId;
    this.waveformPlayingResourceId = waveformPlayingResourceId;
    this.duration = duration;
    this.transcriptText = transcriptText;
    this.fileType = fileType;
  }

  AudioNote.FileType getFileType() {
    return fileType;
  }

  int getAudioResourceId() {
    return audioResourceId;
  }

  int getContentResourceId() {
    return contentResourceId;
  }

  int getDuration() {
    return duration;
  }

  String getTranscriptText() {
    return transcriptText;
  }
}
