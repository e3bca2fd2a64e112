/*
 * Captures 16-bit PCM from the microphone on one thread, puts it in pooled frames and queues them,
 * and encodes them to AAC-LC on a second thread that prefixes each output unit with a 7-byte ADTS
 * header before sending it as MsgLiveData. The queue, locked on its own monitor, carries frames
 * from recordLoop and outside write() callers to encodeLoop, and frames go from pool to queue to
 * codec input and back to the pool. The volatile running flag ends both loops, and stop() joins
 * each thread before releasing the AudioRecord or codec it uses.
 */
package com.rentevio.ik.screen;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaRecorder;

import com.rentevio.ik.msg.MsgLiveData;
import com.remote.net.Connection;
import com.remote.util.Logger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;

/**
 * Records the phone's microphone, encodes it to AAC-LC and sends each access unit with an ADTS
 * header to the listener. Without a listener (a paused recording) nothing is sent.
 */
public class AdtsEncoder {

    private static final String TAG = "AdtsEncoder";
    private static final String MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
    private static final long TIMEOUT_US = 10000;
    /** Samples per channel in one AAC frame. */
    private static final int SAMPLES_PER_FRAME = 1024;
    /** Queued frames beyond this drop the oldest: late voice is worth less than fresh voice. */
    private static final int MAX_QUEUED = 32;
    /**
     * Ordered so that a rate's position is its ADTS sampling-frequency index, e.g. 48000 at index
     * 3.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final int sampleRate, channels, bitrate;
    /**
     * Shorts per frame with all channels interleaved: 1024 × 2 = 2048 for stereo.
     */
    private final int frameSize;
    /** The rate's sampling-frequency index in ADTS; 44100 Hz is index 4. */
    private final int rateIndex;
    private final ObjectPool<ScreenCallback.Frame> pool;
    /**
     * Guarded by synchronizing on the list itself; the same monitor wakes encodeLoop.
     */
    private final LinkedList<ScreenCallback.Frame> queue = new LinkedList<ScreenCallback.Frame>();
    private final SilenceGate gate = new SilenceGate();
    /**
     * Read once per output unit in drain(), so it can be set or cleared from another thread while
     * encoding runs.
     */
    private volatile Connection listener;
    /**
     * Written under the object lock in start() and stop(), read without it by both loop threads.
     */
    private volatile boolean running;
    private AudioRecord audioRecord;
    private MediaCodec codec;
    private Thread recordThread, encodeThread;

    public AdtsEncoder(int sampleRate, int channels, int bitrate) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.bitrate = bitrate;
        this.frameSize = SAMPLES_PER_FRAME * channels;
        // A rate missing from the table falls back to index 4.
        int index = 4;
        for (int i = 0; i < SAMPLE_RATES.length; i++) {
            if (SAMPLE_RATES[i] == sampleRate) {
                index = i;
            }
        }
        this.rateIndex = index;
        // Frames created here hold frameSize shorts, the size recycle() checks for.
        pool = new ObjectPool<ScreenCallback.Frame>(MAX_QUEUED) {
            @Override
            public ScreenCallback.Frame create() {
                return new ScreenCallback.Frame(frameSize);
            }
        };
        // Gating is on from construction; recordLoop passes every captured frame through it.
        gate.setEnabled(true);
    }

    public void setListener(Connection listener) {
        this.listener = listener;
    }

    /**
     * A second call while running returns at once; if the codec cannot start, running stays false
     * and no thread is created.
     */
    public synchronized void start() {
        if (running) {
            return;
        }
        try {
            MediaFormat format = MediaFormat.createAudioFormat(MIME, sampleRate, channels);
            format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
            format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            // One frame in bytes: frameSize shorts at 2 bytes each.
            format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameSize * 2);
            codec = MediaCodec.createEncoderByType(MIME);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            Logger.warn(TAG, "AAC encoder unavailable: " + e);
            releaseCodec();
            return;
        }
        // Set only after the codec has started, so encodeLoop never runs without a codec.
        running = true;
        encodeThread = new Thread(new Runnable() {
            @Override
            public void run() {
                encodeLoop();
            }
        }, "adts-encoder");
        encodeThread.start();

        int channelMask = channels == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        try {
            // At least two frames of bytes (frameSize shorts × 2 bytes × 2), or the platform
            // minimum if that is larger.
            int bufferSize = Math.max(AudioRecord.getMinBufferSize(sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT), frameSize * 4);
            // A whole number of sample frames (2 bytes per channel).
            bufferSize = (bufferSize + channels * 2 - 1) / (channels * 2) * (channels * 2);
            // The rounding above turns, in stereo, 3530 bytes into 3532, a multiple of 4.
            audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
            // A failed AudioRecord reports itself through its state, so it is turned into an
            // exception to share the cleanup below.
            if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                throw new IllegalStateException("AudioRecord not initialized");
            }
            audioRecord.startRecording();
        } catch (Exception e) {
            // Frames handed to write() are still encoded.
            Logger.warn(TAG, "microphone unavailable: " + e);
            releaseAudioRecord();
            return;
        }
        // Reached only once recording has begun.
        recordThread = new Thread(new Runnable() {
            @Override
            public void run() {
                recordLoop();
            }
        }, "adts-record");
        recordThread.start();
    }

    /**
     * Clearing running and then notifying the queue lets both loops leave their waits; each thread
     * is joined before the AudioRecord or codec it uses is released.
     */
    public void stop() {
        synchronized (this) {
            running = false;
        }
        synchronized (queue) {
            queue.notifyAll();
        }
        join(recordThread);
        recordThread = null;
        releaseAudioRecord();
        join(encodeThread);
        encodeThread = null;
        releaseCodec();
        // Frames still queued go back to the pool before the pool is cleared.
        synchronized (queue) {
            while (!queue.isEmpty()) {
                recycle(queue.removeFirst());
            }
        }
        pool.clear();
    }

    /**
     * Queues a frame for encoding; the frame then belongs to this encoder's pool.
     */
    public void write(ScreenCallback.Frame frame) {
        // Called by recordLoop and from outside; when a 33rd frame arrives the oldest is recycled
        // unsent.
        synchronized (queue) {
            queue.addLast(frame);
            if (queue.size() > MAX_QUEUED) {
                recycle(queue.removeFirst());
            }
            // Wakes encodeLoop from its 10 ms wait.
            queue.notifyAll();
        }
    }

    /**
     * Takes back a frame that is still waiting to be encoded.
     */
    public void cancel(ScreenCallback.Frame frame) {
        // A frame encodeLoop has already taken is no longer in the queue, so remove() fails and
        // the frame is left alone.
        boolean removed;
        synchronized (queue) {
            removed = queue.remove(frame);
        }
        if (removed) {
            recycle(frame);
        }
    }

    private void recycle(ScreenCallback.Frame frame) {
        // Frames of another capacity are dropped instead of pooled, so the pool only receives
        // frames of frameSize shorts.
        if (frame.data != null && frame.data.length == frameSize) {
            pool.recycle(frame);
        }
    }

    private void recordLoop() {
        // Counts interleaved shorts captured so far; timestamps are derived from it.
        long samples = 0;
        while (running) {
            ScreenCallback.Frame frame = pool.acquire();
            // Blocks until samples arrive and returns the number of shorts read or a negative
            // error code.
            int read = audioRecord.read(frame.data, 0, frame.data.length);
            // An error ends capture for good; encodeLoop keeps running until stop().
            if (read < 0) {
                Logger.warn(TAG, "microphone read failed: " + read);
                recycle(frame);
                break;
            }
            if (read == 0) {
                recycle(frame);
                continue;
            }
            // The gate is handed the whole array, not only the shorts just read.
            gate.process(frame.data);
            frame.length = read;
            // Shorts divided by shorts per second: at 44100 Hz stereo 88200 shorts give 1,000,000
            // µs, so each 2048-short frame advances the time by about 23 ms.
            frame.presentationTimeUs = samples * 1000000L / (sampleRate * channels);
            samples += read;
            write(frame);
        }
    }

    /**
     * Holds at most one frame outside the queue; if no input buffer frees within TIMEOUT_US the
     * same frame is retried on the next pass, while output is drained on every pass.
     */
    private void encodeLoop() {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ScreenCallback.Frame frame = null;
        try {
            while (running) {
                if (frame == null) {
                    synchronized (queue) {
                        if (queue.isEmpty()) {
                            // Waits at most 10 ms so drain() still runs while no audio arrives;
                            // pollFirst() then returns null if the queue is still empty.
                            queue.wait(10);
                        }
                        frame = queue.pollFirst();
                    }
                }
                if (frame != null) {
                    int index = codec.dequeueInputBuffer(TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        buffer.clear();
                        // A frame larger than the input buffer is cut to fit.
                        int length = Math.min(frame.length, buffer.remaining() / 2);
                        buffer.order(ByteOrder.nativeOrder()).asShortBuffer().put(frame.data, 0, length);
                        // length counts shorts, so the size in bytes is twice that; a 4096-byte
                        // buffer takes at most 2048 shorts.
                        codec.queueInputBuffer(index, 0, length * 2, frame.presentationTimeUs, 0);
                        // The samples now sit in the codec buffer, so the frame can go back to the
                        // pool.
                        recycle(frame);
                        frame = null;
                    }
                }
                drain(info);
            }
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set after leaving the loop.
            Thread.currentThread().interrupt();
        } catch (IllegalStateException e) {
            // A codec error ends encoding; stop() still releases the codec.
            Logger.warn(TAG, "AAC encoder failed: " + e);
        }
        // A frame held when the loop ended is returned to the pool.
        if (frame != null) {
            recycle(frame);
        }
    }

    /**
     * Empties every ready output buffer without waiting (timeout 0); format or buffer change
     * notices, the other negative indexes, are skipped.
     */
    private void drain(MediaCodec.BufferInfo info) {
        int index;
        while ((index = codec.dequeueOutputBuffer(info, 0)) != MediaCodec.INFO_TRY_AGAIN_LATER) {
            if (index < 0) {
                continue;
            }
            // The codec's own config buffer is left out: each ADTS header carries that setup.
            if (info.size > 0 && (info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                // Read once so the null check and the send use the same listener.
                Connection target = listener;
                if (target != null) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    // Header plus payload; the header's length field counts both.
                    byte[] adts = new byte[info.size + 7];
                    writeHeader(adts, adts.length);
                    buffer.position(info.offset);
                    buffer.get(adts, 7, info.size);
                    target.send(null, new MsgLiveData(adts, false));
                }
            }
            // Released whether or not it was sent, so outputs keep flowing while no listener is
            // set.
            codec.releaseOutputBuffer(index, false);
        }
    }

    /**
     * 7-byte ADTS header without CRC: MPEG-4, AAC LC, the rate's index, channel configuration and
     * the frame length including the header.
     */
    private void writeHeader(byte[] out, int frameLength) {
        // AACObjectLC is 2 and ADTS stores the object type minus one, so the 2-bit profile field
        // is 1.
        int profile = MediaCodecInfo.CodecProfileLevel.AACObjectLC - 1;
        // Sync word 0xFFF, then MPEG-4, layer 0 and protection absent (no CRC) in the low bits of
        // the second byte.
        out[0] = (byte) 0xFF;
        out[1] = (byte) 0xF1;
        out[2] = (byte) ((profile << 6) | (rateIndex << 2) | (channels >> 2));
        // The 13-bit frame length spans bytes 3 to 5; 44100 Hz stereo with a 371-byte payload
        // gives length 378 and bytes 0x50, 0x80, 47, 0x5F.
        out[3] = (byte) (((channels & 3) << 6) | (frameLength >> 11));
        out[4] = (byte) ((frameLength >> 3) & 0xFF);
        out[5] = (byte) (((frameLength & 7) << 5) | 0x1F);
        // Together with the 0x1F bits before it, buffer fullness is all ones and the frame holds
        // one raw data block.
        out[6] = (byte) 0xFC;
    }

    /**
     * Waits with no timeout; if interrupted, it keeps the flag and returns before the thread ends.
     */
    private static void join(Thread thread) {
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Nulls the field, so a second call does nothing.
     */
    private void releaseAudioRecord() {
        if (audioRecord != null) {
            try {
                audioRecord.stop();
            } catch (IllegalStateException e) {
                // Never started.
            }
            audioRecord.release();
            audioRecord = null;
        }
    }

    private void releaseCodec() {
        if (codec != null) {
            try {
                codec.stop();
            } catch (IllegalStateException e) {
                // Never started.
            }
            codec.release();
            codec = null;
        }
    }
}
