package com.rentevio.ik.screen;

/**
 * Audio frames handed between the recorder and the encoders (Player.writeFrame/cancelFrame).
 */
public interface ScreenCallback {

    /**
     * A buffer of 16-bit PCM samples, channels interleaved.
     */
    class Frame {
        public short[] data;
        /** Number of valid samples in data. */
        public int length;
        public long presentationTimeUs;

        public Frame(int capacity) {
            data = new short[capacity];
        }
    }
}
