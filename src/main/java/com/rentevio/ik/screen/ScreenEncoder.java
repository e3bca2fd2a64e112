/*
 * Opens the back camera with NV21 preview at the given size, takes each preview frame through two
 * rotating callback buffers, converts it into a reusable NV12 array and passes it to a
 * VideoEncoder with a timestamp counted from start(). VideoEncoder calls back with the output
 * format, config data and encoded frames: a format change sends MsgLiveOpen carrying SPS+PPS, and
 * key frames are sent with SPS+PPS in front. start() opens everything, the SurfaceHolder callbacks
 * start and stop the preview along with the surface, and stop() releases it all and sends
 * MsgLiveClose. Tap-to-focus maps view coordinates to a camera focus area.
 */
package com.rentevio.ik.screen;

import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.remote.net.RemoteService;
import com.remote.net.message.Message;
import com.remote.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;

/**
 * Streams the back camera to the session: NV21 preview frames are turned into NV12, encoded to
 * H.264 by a VideoEncoder and sent as MsgLiveOpen / MsgLiveData / MsgLiveClose.
 */
public class ScreenEncoder implements VideoEncoder.Callback, Camera.PreviewCallback, SurfaceHolder.Callback {

    private static final String TAG = "ScreenEncoder";
    /** Half side of the focus area, in the camera's -1000..1000 space. */
    private static final int FOCUS_AREA_SIZE = 100;

    private final int width, height, frameRate;
    private final int maxBitrate;
    /**
     * Starts at maxBitrate; the configure methods change it, and start() and MsgLiveOpen read it.
     */
    private int bitrate;
    private final SurfaceView preview;
    /**
     * Delivers focus results on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * While null, send() drops every message.
     */
    private RemoteService.Session session;
    private FocusListener focusListener;
    private Camera camera;
    private VideoEncoder encoder;
    /**
     * True from a successful startPreview() until stopPreview(), so the preview is neither started
     * nor stopped twice.
     */
    private boolean previewing;
    /**
     * NV12 output array of width*height*3/2 bytes, allocated in start() and reused for every
     * frame.
     */
    private byte[] frame;
    /**
     * System.nanoTime() in µs at start(); frame timestamps count from it.
     */
    private long startTimeUs;
    /**
     * Written by release(), onOutputFormatChanged and onCodecConfig and read in onEncodedFrame;
     * volatile so each read sees the latest array.
     */
    private volatile byte[] codecConfig; // SPS + PPS

    public ScreenEncoder(int width, int height, int frameRate, int bitrate, SurfaceView preview) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.maxBitrate = bitrate;
        this.bitrate = bitrate;
        this.preview = preview;
    }

    /**
     * True when any camera exists, whichever way it faces.
     */
    public static boolean isSupported() {
        return Camera.getNumberOfCameras() > 0;
    }

    /**
     * Briefly opens the back camera and reports whether it lists a 1280×720 preview size; a
     * RuntimeException while opening or querying counts as no.
     */
    public static boolean isHdSupported() {
        if (!isSupported()) {
            return false;
        }
        Camera camera = null;
        try {
            camera = Camera.open(getBackCameraId());
            List<Camera.Size> sizes = camera.getParameters().getSupportedPreviewSizes();
            if (sizes != null) {
                for (Camera.Size size : sizes) {
                    if (size.width == 1280 && size.height == 720) {
                        return true;
                    }
                }
            }
        } catch (RuntimeException e) {
            Logger.warn(TAG, "camera unavailable: " + e);
        } finally {
            // Released in every case, including the early return from inside the loop.
            if (camera != null) {
                camera.release();
            }
        }
        return false;
    }

    /**
     * Index of the first back-facing camera, or 0 when none faces back.
     */
    private static int getBackCameraId() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                return i;
            }
        }
        return 0;
    }

    /** The full bitrate given to the constructor. Call before start(). */
    public void configureHighQuality() {
        bitrate = maxBitrate;
    }

    /** Half the bitrate given to the constructor, for slower networks. Call before start(). */
    public void configureLowQuality() {
        // E.g. 2,000,000 becomes 1,000,000; integer division drops the odd bit.
        bitrate = maxBitrate / 2;
    }

    public void setOutput(RemoteService.Session session) {
        this.session = session;
    }

    public void setFocusListener(FocusListener listener) {
        this.focusListener = listener;
    }

    /**
     * Opens the camera and the encoder; the preview starts once the surface view's surface exists.
     * On failure everything is released and nothing is sent.
     */
    public void start() {
        // Already started, so a second call does nothing.
        if (camera != null) {
            return;
        }
        try {
            camera = Camera.open(getBackCameraId());
            Camera.Parameters params = camera.getParameters();
            // A size or format the camera rejects makes setParameters throw, which is caught below
            // and undoes the start.
            params.setPreviewSize(width, height);
            params.setPreviewFormat(ImageFormat.NV21);
            camera.setParameters(params);
            // The encoder gets the same size so the NV12 frames match its input, and reports back
            // to this object.
            encoder = new VideoEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, width, height, frameRate, bitrate, this, false);
            encoder.prepare();
            encoder.start();
        } catch (Exception e) {
            Logger.warn(TAG, "start failed: " + e);
            release();
            return;
        }
        // 12 bits per pixel: a 1280×720 frame is 921,600 luma plus 460,800 chroma bytes, 1,382,400
        // in all.
        int frameSize = width * height * 3 / 2;
        frame = new byte[frameSize];
        // Two buffers let the camera fill one while onPreviewFrame handles the other; each is
        // handed back after use.
        camera.addCallbackBuffer(new byte[frameSize]);
        camera.addCallbackBuffer(new byte[frameSize]);
        camera.setPreviewCallbackWithBuffer(this);
        // Taken before the preview starts, so each timestamp is the time from start() to that
        // frame.
        startTimeUs = System.nanoTime() / 1000;
        SurfaceHolder holder = preview.getHolder();
        // Registered before the surface is checked, so a surface created later still starts the
        // preview through surfaceCreated().
        holder.addCallback(this);
        Surface surface = holder.getSurface();
        if (surface != null && surface.isValid()) {
            startPreview(holder);
        }
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
            // Stays false on failure, so surfaceCreated() can try again.
            previewing = true;
        } catch (IOException e) {
            Logger.warn(TAG, "preview failed: " + e);
        }
    }

    /**
     * Used by stop() and by a failed start(); each part is released only if it exists.
     */
    private void release() {
        preview.getHolder().removeCallback(this);
        if (camera != null) {
            // Detaches the callback first so frames stop arriving before the encoder is released.
            camera.setPreviewCallbackWithBuffer(null);
            if (previewing) {
                camera.stopPreview();
                previewing = false;
            }
            camera.release();
            camera = null;
        }
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        // Cleared so a later start() does not prefix key frames with the previous encoder's
        // SPS+PPS.
        codecConfig = null;
    }

    public void stop() {
        // MsgLiveClose is sent only when start() had opened the camera; stop() without a running
        // stream sends nothing.
        boolean started = camera != null;
        release();
        if (started) {
            send(new MsgLiveClose());
        }
    }

    /**
     * Shows the indicator at the touch point, focuses on an area around it and reports the result
     * on the main thread.
     */
    public void focusAt(MotionEvent event) {
        // Copied to a final local for the callback; the indicator is shown even when the camera is
        // closed.
        final FocusListener listener = focusListener;
        if (listener != null) {
            listener.showFocusAt(event.getX(), event.getY());
        }
        if (camera == null) {
            return;
        }
        // The camera's result is posted to the main thread before it reaches the listener.
        Camera.AutoFocusCallback callback = new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(final boolean success, Camera camera) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.showFocusResult(success);
                        }
                    }
                });
            }
        };
        try {
            // View coordinates map to -1000..1000 across the preview.
            int x = (int) (event.getX() * 2000 / Math.max(preview.getWidth(), 1)) - 1000;
            // E.g. a 1080-pixel-wide preview touched at x 270 gives 270×2000/1080 − 1000 = −500;
            // Math.max keeps a zero-sized view from dividing by zero.
            int y = (int) (event.getY() * 2000 / Math.max(preview.getHeight(), 1)) - 1000;
            // Clamped to −900..900 so the 200-wide rectangle stays inside −1000..1000.
            x = Math.max(-1000 + FOCUS_AREA_SIZE, Math.min(1000 - FOCUS_AREA_SIZE, x));
            y = Math.max(-1000 + FOCUS_AREA_SIZE, Math.min(1000 - FOCUS_AREA_SIZE, y));
            Rect rect = new Rect(x - FOCUS_AREA_SIZE, y - FOCUS_AREA_SIZE, x + FOCUS_AREA_SIZE, y + FOCUS_AREA_SIZE);
            // One area with the highest weight, 1000, used for both focus and metering.
            List<Camera.Area> areas = Collections.singletonList(new Camera.Area(rect, 1000));
            Camera.Parameters params = camera.getParameters();
            List<String> modes = params.getSupportedFocusModes();
            // FOCUS_MODE_AUTO is set only if listed; otherwise the current mode stays.
            if (modes != null && modes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
            // Areas are applied only where the camera supports at least one.
            if (params.getMaxNumFocusAreas() > 0) {
                params.setFocusAreas(areas);
            }
            if (params.getMaxNumMeteringAreas() > 0) {
                params.setMeteringAreas(areas);
            }
            camera.setParameters(params);
            // Cancels any focus run still pending so the new area is used.
            camera.cancelAutoFocus();
            camera.autoFocus(callback);
        } catch (RuntimeException e) {
            Logger.warn(TAG, "focus failed: " + e);
            // A camera error is reported as a failed focus through the same main-thread path.
            callback.onAutoFocus(false, camera);
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Frames shorter than one full NV12 image are skipped but still handed back to the camera.
        if (encoder != null && data != null && data.length >= frame.length) {
            nv21ToNv12(data, frame, width * height);
            // Timestamp is µs since start().
            encoder.encode(frame, System.nanoTime() / 1000 - startTimeUs);
        }
        // Without this the camera runs out of its two buffers and stops delivering frames.
        camera.addCallbackBuffer(data);
    }

    /**
     * NV21 keeps the chroma as V,U pairs and NV12 as U,V pairs; the luma plane is the same.
     */
    private static void nv21ToNv12(byte[] src, byte[] dst, int lumaSize) {
        // Luma is copied unchanged; for 1280×720 lumaSize is 921,600.
        System.arraycopy(src, 0, dst, 0, lumaSize);
        // Swaps each chroma byte pair; i + 1 < dst.length stops before a lone trailing byte.
        for (int i = lumaSize; i + 1 < dst.length; i += 2) {
            dst[i] = src[i + 1];
            dst[i + 1] = src[i];
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Covers a surface that did not exist when start() ran, or one recreated after
        // surfaceDestroyed().
        if (camera != null && !previewing) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // The preview cannot outlive its surface; previewing goes false so surfaceCreated()
        // restarts it.
        if (camera != null && previewing) {
            camera.stopPreview();
            previewing = false;
        }
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        // Stored first so the following key frames can carry it; it is null when the format has no
        // csd buffers.
        codecConfig = joinCodecConfig(format);
        MsgLiveOpen open = new MsgLiveOpen();
        open.width = width;
        open.height = height;
        open.bitrate = bitrate;
        open.frameRate = frameRate;
        open.pixelFormat = 1;
        open.setData(codecConfig);
        // Each format change sends a new MsgLiveOpen.
        send(open);
    }

    /**
     * SPS (csd-0) followed by PPS (csd-1), or null when the format has neither.
     */
    private static byte[] joinCodecConfig(MediaFormat format) {
        ByteBuffer sps = format.containsKey("csd-0") ? format.getByteBuffer("csd-0") : null;
        ByteBuffer pps = format.containsKey("csd-1") ? format.getByteBuffer("csd-1") : null;
        // E.g. a 20-byte SPS and an 8-byte PPS give 28 bytes, with the PPS starting at offset 20.
        int length = (sps != null ? sps.remaining() : 0) + (pps != null ? pps.remaining() : 0);
        // Neither key is present, or both buffers are empty.
        if (length == 0) {
            return null;
        }
        byte[] data = new byte[length];
        int offset = 0;
        if (sps != null) {
            int n = sps.remaining();
            // Read through duplicate() so the positions of the format's own buffers do not move.
            sps.duplicate().get(data, 0, n);
            offset = n;
        }
        if (pps != null) {
            pps.duplicate().get(data, offset, pps.remaining());
        }
        return data;
    }

    @Override
    public void onEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0;
        // Read once so the length and the copy use the same array.
        byte[] config = codecConfig;
        byte[] data;
        // Key frames carry SPS+PPS in front, so the PC can start decoding at any of them.
        if (keyFrame && config != null) {
            data = new byte[config.length + buffer.remaining()];
            System.arraycopy(config, 0, data, 0, config.length);
            // Reads from the buffer's position to its limit, which leaves its position at the
            // limit.
            buffer.get(data, config.length, buffer.remaining());
        } else {
            data = new byte[buffer.remaining()];
            buffer.get(data);
        }
        // keyFrame tells the receiver whether this unit is a point where decoding can start.
        send(new MsgLiveData(data, keyFrame));
    }

    @Override
    public void onCodecConfig(byte[] csd) {
        // Encoders that put SPS+PPS only in a config buffer still get their key frames prefixed.
        if (codecConfig == null) {
            // Only fills an empty slot; config already taken from the output format is kept.
            codecConfig = csd;
        }
    }

    /**
     * Drops the message when no session is set; a send error is logged and not rethrown, so
     * callers such as stop() carry on.
     */
    private void send(Message msg) {
        RemoteService.Session target = session;
        if (target != null) {
            try {
                target.send(null, msg);
            } catch (Exception e) {
                Logger.warn(TAG, "send failed: " + e);
            }
        }
    }

    /**
     * showFocusAt runs on the thread that calls focusAt(), showFocusResult on the main thread.
     */
    public interface FocusListener {
        void showFocusAt(float x, float y);

        void showFocusResult(boolean result);
    }
}
