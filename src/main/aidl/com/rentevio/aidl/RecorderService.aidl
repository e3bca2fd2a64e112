package com.rentevio.aidl;

import android.graphics.Rect;
import android.net.Uri;

/** The screen recorder, as the record screen drives it. */
interface RecorderService {
    /** The recording screen is in front. */
    void notifyForeground();

    /** The recording screen has left the front. */
    void notifyBackground();

    /** Milliseconds recorded, pauses excluded. */
    long getRecordingTime();

    boolean isPaused();

    boolean isRecording();

    void stopRecording();

    /** The screen area to record; null records the whole screen. */
    void setRecordRect(in Rect rect);

    /** Starts recording, or resumes it while paused. */
    void startRecording();

    void pauseRecording();

    /** The last finished recording, or null. */
    Uri getOutputUri();
}
