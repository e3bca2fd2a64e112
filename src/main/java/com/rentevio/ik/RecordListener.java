/*
 * Receives each change in recording state, including its failure.
 */
package com.rentevio.ik;

public interface RecordListener {

    void onRecordStarted();

    void onRecordPaused();

    void onRecordResumed();

    void onRecordStopped();

    void onRecordFailed();
}
