/*
 * Playback states that VideoPlayController records and checks before acting.
 */
package com.belvilor.videodemo.video;

public enum MediaStatus {
  NONE,

  PREPARED,

  PLAYING,

  PAUSE,

  STOPPED,

  ERROR;

  private MediaStatus() {
  }
}
