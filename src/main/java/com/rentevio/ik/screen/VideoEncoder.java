/*
 * Wraps one MediaCodec encoder. prepare configures the codec and, in surface mode, creates its
 * input surface. start launches a thread that pulls encoded output and passes it to the Callback.
 * In buffer mode, encode queues raw frames, and release tears everything down. The calls must go
 * in this order: prepare, start, then encode or drawing on the surface, then release. The caller's
 * thread and the drain thread share the codec, and the drain thread works on its own captured
 * reference to it.
 */
package com.rentevio.ik.screen;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * MediaCodec video encoder fed either through its input surface or with YUV420 semi-planar
 * buffers. A drain thread hands the output to the callback.
 */
public class VideoEncoder {

    /**
     * Each dequeue waits at most 10 ms, which also limits how long the drain loop takes to notice
     * that running has turned false.
     */
    private static final long TIMEOUT_US = 10000;

    private final String mime;
    private final int width, height, frameRate, bitrate;
    private final Callback callback;
    private final boolean surfaceInput;
    private MediaCodec codec;
    private Surface inputSurface;
    private Thread thread;
    /**
     * Volatile because release clears it on a different thread from the one looping in drain.
     */
    private volatile boolean running;

    public VideoEncoder(String mime, int width, int height, int frameRate, int bitrate, Callback callback, boolean surfaceInput) {
        this.mime = mime;
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.callback = callback;
        this.surfaceInput = surfaceInput;
    }

    public void prepare() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(mime, width, height);
        // The color format must match the input path: COLOR_FormatSurface for the input surface,
        // semi-planar YUV420 for byte arrays passed to encode.
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, surfaceInput
                ? MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                : MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // Asks for one key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        codec = MediaCodec.createEncoderByType(mime);
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        if (surfaceInput) {
            // The input surface must be created after configure and before start, which is why it
            // is created here and not in start.
            inputSurface = codec.createInputSurface();
        }
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    public void start() {
        // The thread keeps this local copy, so release setting the field to null cannot leave the
        // loop without a codec partway through.
        final MediaCodec codec = this.codec;
        codec.start();
        // Set before the thread starts so the loop does not exit on its first check.
        running = true;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                drain(codec);
            }
        }, "video-encoder");
        thread.start();
    }

    private void drain(MediaCodec codec) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        try {
            while (running) {
                int index = codec.dequeueOutputBuffer(info, TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // A format change carries no buffer, so nothing is released for it.
                    callback.onOutputFormatChanged(codec.getOutputFormat());
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    // Empty buffers, such as ones that carry only flags, skip the callback but are
                    // still released below.
                    if (buffer != null && info.size > 0) {
                        buffer.position(info.offset);
                        buffer.limit(info.offset + info.size);
                        // Codec-config data is copied into its own array because the buffer goes
                        // back to the codec right after.
                        if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                            byte[] csd = new byte[info.size];
                            buffer.get(csd);
                            callback.onCodecConfig(csd);
                        } else {
                            // The callback gets the codec's own buffer, positioned on the payload,
                            // and must be done with it before returning, because the buffer is
                            // released on the next line.
                            callback.onEncodedFrame(buffer, info);
                        }
                    }
                    codec.releaseOutputBuffer(index, false);
                }
            }
        } catch (IllegalStateException e) {
            // The codec was stopped under this thread.
            e.printStackTrace();
        }
    }

    /**
     * Queues one YUV420 semi-planar (NV12) frame; false when no input buffer is free.
     */
    public boolean encode(byte[] yuv, long presentationTimeUs) {
        // Also returns false before prepare or after release, when there is no codec.
        if (codec == null) {
            return false;
        }
        int index = codec.dequeueInputBuffer(TIMEOUT_US);
        if (index < 0) {
            return false;
        }
        ByteBuffer buffer = codec.getInputBuffer(index);
        buffer.clear();
        // A frame longer than the buffer is cut to fit. A full 1280x720 NV12 frame is 1280*720*3/2
        // = 1,382,400 bytes.
        int length = Math.min(yuv.length, buffer.remaining());
        buffer.put(yuv, 0, length);
        // With flags of 0, the encoder chooses which frames become key frames.
        codec.queueInputBuffer(index, 0, length, presentationTimeUs, 0);
        return true;
    }

    public void release() {
        // Cleared first so the drain loop stops within one dequeue timeout and the join below can
        // return.
        running = false;
        if (thread != null) {
            // The join is skipped when release runs on the drain thread itself, for example from a
            // callback, where joining would wait forever.
            if (thread != Thread.currentThread()) {
                try {
                    thread.join();
                } catch (InterruptedException e) {
                    // Restores the interrupt flag and carries on releasing without waiting any
                    // longer.
                    Thread.currentThread().interrupt();
                }
            }
            thread = null;
        }
        if (codec != null) {
            try {
                // stop can throw when the codec was never started or is in an error state, and
                // release still runs after it.
                codec.stop();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            // The surface is released after the codec that reads from it.
            inputSurface.release();
            inputSurface = null;
        }
    }

    /**
     * All three methods are called on the drain thread, not on the caller's thread.
     */
    public interface Callback {
        void onOutputFormatChanged(MediaFormat format);

        void onEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo info);

        void onCodecConfig(byte[] csd);
    }
}
