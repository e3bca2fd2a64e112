package com.rentevio.ik.screen;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.projection.MediaProjection;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.rentevio.common.util.ScreenUtils;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.remote.net.RemoteService.Session;
import com.remote.net.message.Message;
import com.remote.util.Logger;

import java.nio.ByteBuffer;

/**
 * 屏幕直播
 */
public class ScreenStream implements VideoEncoder.Callback {

    private String mimeType = MediaFormat.MIMETYPE_VIDEO_AVC;
    private int width, height;
    private int frameRate;
    private int bitrate;
    private VideoEncoder encoder;
    private VirtualDisplay virtualDisplay;
    private Context context;
    private MediaProjection projection;
    private byte[] codecConfig;//H264编码解码器的配置数据(sps + pps)
    /**
     * Messages go to this session with a null target list. Without a listener they are dropped.
     */
    private Session listener;

    public ScreenStream(Context context, MediaProjection projection, int frameRate, int bitrate) {
        this.context = context;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.projection = projection;
        // By default the output is limited to 1920x1080 and fitted to the screen.
        setSize(1920, 1080);
    }

    private void sendMessage(Message message) {
        if (listener != null) {
            try {
                listener.send(null, message);
            } catch (Exception e) {
                //忽略异常
            }
        }
    }

    /**
     * Invalid settings return early. Any setup exception is only printed, so the caller cannot
     * tell whether streaming started.
     */
    public void start() {
        if (width <= 0 || height <= 0 || frameRate <= 0 || bitrate <= 0) {
            Logger.warn("ScreenStream2", "无效的参数！");
            return;
        }

        try {
            encoder = new VideoEncoder(mimeType, width, height, frameRate, bitrate, this, true);
            encoder.prepare();

            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
            int density = metrics.densityDpi;

            String name = "yk-display-" + density;
            // Without a projection, the virtual display is created directly through
            // DisplayManager.
            if (projection != null) {
                virtualDisplay = projection.createVirtualDisplay(name, width, height, density, DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC, encoder.getInputSurface(), null, null);
            } else {
                DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
                virtualDisplay = dm.createVirtualDisplay(name, width, height, density, encoder.getInputSurface(), DisplayManager.VIRTUAL_DISPLAY_FLAG_PUBLIC);
            }
            Logger.info("Create virtual display", name);

            // The encoder starts only after the virtual display is attached to its input surface.
            encoder.start();

            Logger.info(getClass().getSimpleName(), "start() success!");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 设置输出的屏幕尺寸
     *
     * @param maxWidth  最大宽度。设为0，输出屏幕实际宽度
     * @param maxHeight 最大高度。设为0，输出屏幕实际高度
     */
    public void setSize(int maxWidth, int maxHeight) {
        Point screenSize = ScreenUtils.getScreenSize(context);
        // E.g. a 1080x2340 screen with limits 1920x1080: width 1080 gives height 2340, which is
        // too tall. So height becomes 1080 and width 1080*1080/2340 = 498, aligned to 496.
        int targetWidth = maxWidth > 0 ? Math.min(maxWidth, screenSize.x) : screenSize.x;
        int targetHeight = (screenSize.y * targetWidth) / screenSize.x;
        if (targetWidth > maxWidth || (maxHeight > 0 && targetHeight > maxHeight)) {
            targetHeight = maxHeight > 0 ? Math.min(maxHeight, screenSize.y) : screenSize.y;
            targetWidth = (screenSize.x * targetHeight) / screenSize.y;
        }

        // 宽度和高度向下对齐到8的倍数
        targetWidth &= ~7;
        targetHeight &= ~7;

        this.width = targetWidth;
        this.height = targetHeight;
        Logger.info("ScreenStream2", String.format("output screen size : (%d, %d)", width, height));
    }

    @Override
    public void onOutputFormatChanged(MediaFormat format) {
        int length = 0;
        ByteBuffer sps = null;
        ByteBuffer pps = null;
        // SPS (csd-0) and PPS (csd-1) are joined in that order. If neither is present, codecConfig
        // keeps its earlier value.
        if (format.containsKey("csd-0")) {
            sps = format.getByteBuffer("csd-0");
            length += sps.remaining();
        }
        if (format.containsKey("csd-1")) {
            pps = format.getByteBuffer("csd-1");
            length += pps.remaining();
        }
        if (length > 0) {
            codecConfig = new byte[length];
            int offset = 0;
            if (sps != null) {
                length = sps.remaining();
                // Reads through array(), so the format's buffers must be array-backed.
                System.arraycopy(sps.array(), sps.position(), codecConfig, offset, length);
                offset += length;
            }
            if (pps != null) {
                length = pps.remaining();
                System.arraycopy(pps.array(), pps.position(), codecConfig, offset, length);
            }
        }
        MsgLiveOpen open = new MsgLiveOpen();
        open.width = width;
        open.height = height;
        open.bitrate = bitrate;
        open.frameRate = frameRate;
        open.pixelFormat = 1;
        // Receivers configure their decoder from this size, frame rate and config data.
        open.setData(codecConfig);
        sendMessage(open);
    }

    public void setListener(Session listener) {
        this.listener = listener;
    }

    @Override
    public void onEncodedFrame(ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] data;
        boolean keyFrame = (info.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) == MediaCodec.BUFFER_FLAG_KEY_FRAME;
        // Every key frame is prefixed with SPS+PPS, so a receiver that joins mid-stream can start
        // decoding at any key frame.
        if (keyFrame && codecConfig != null) {
            int dataLength = codecConfig.length + buffer.remaining();
            data = new byte[dataLength];
            System.arraycopy(codecConfig, 0, data, 0, codecConfig.length);
            buffer.get(data, codecConfig.length, buffer.remaining());
        } else {
            data = new byte[buffer.remaining()];
            buffer.get(data, 0, buffer.remaining());
        }
        sendMessage(new MsgLiveData(data, keyFrame));
    }

    @Override
    public void onCodecConfig(byte[] csd) {

    }

    /**
     * Releases the encoder, display and projection in that order, then tells receivers the stream
     * closed. Fields are nulled, so a repeat call only sends another close.
     */
    public void stop() {
        if (encoder != null) {
            encoder.release();
            encoder = null;
        }
        if (virtualDisplay != null) {
            virtualDisplay.release();
            virtualDisplay = null;
        }
        if (projection != null) {
            projection.stop();
            projection = null;
        }
        codecConfig = null;
        sendMessage(new MsgLiveClose());
        Logger.info(getClass().getSimpleName(), "stop() success!");
    }
}
