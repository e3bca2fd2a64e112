/*
 * Receives the state of media playback: start, progress, pause, resume and stop.
 */
package com.rentevio.ik;

public interface PlaybackListener {

    void onPlaybackStarted();

    /** Position and duration in milliseconds. */
    void onPlaybackProgress(long position, long duration, boolean canSeek, boolean canPause);

    void onPlaybackPaused();

    void onPlaybackResumed();

    void onPlaybackStopped();
}
