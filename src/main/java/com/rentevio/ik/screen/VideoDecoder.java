package com.rentevio.ik.screen;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaCodec video decoder that renders to a surface, driven by LiveDecoder's thread.
 */
public class VideoDecoder {

    private static final long TIMEOUT_US = 10000;

    private MediaCodec codec;
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

    public VideoDecoder(MediaFormat format, Surface surface) throws IOException {
        codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        try {
            codec.configure(format, surface, null, 0);
        } catch (RuntimeException e) {
            codec.release();
            throw e;
        }
    }

    public void start() {
        codec.start();
    }

    /**
     * Returns 1 when the data was queued, 0 when no input buffer is free yet (try again), and -1
     * when the data can never fit an input buffer (it is dropped).
     */
    public int queueInput(byte[] data, int offset, int length, long presentationTimeUs) {
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return 0;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        if (length > buffer.remaining()) {
            // Hands the buffer back empty.
            codec.queueInputBuffer(index, 0, 0, presentationTimeUs, 0);
            return -1;
        }
        buffer.put(data, offset, length);
        codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
        return 1;
    }

    /**
     * Index of a decoded buffer, or a negative value when none is ready.
     */
    public int dequeueOutput() {
        return codec.dequeueOutputBuffer(info, TIMEOUT_US);
    }

    /**
     * Renders the decoded buffer to the surface.
     */
    public void releaseOutput(int index) {
        codec.releaseOutputBuffer(index, true);
    }

    public void release() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
    }
}
