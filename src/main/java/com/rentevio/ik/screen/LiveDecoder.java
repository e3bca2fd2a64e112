package com.rentevio.ik.screen;

import android.media.MediaFormat;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.widget.Toast;

import com.rentevio.ik.App;
import com.rentevio.ik.msg.MsgLive;
import com.rentevio.ik.msg.MsgLiveClose;
import com.rentevio.ik.msg.MsgLiveData;
import com.rentevio.ik.msg.MsgLiveOpen;
import com.remote.net.RemoteService.Session;
import com.remote.net.MessageListener;
import com.remote.net.message.Message;
import com.webluo.ikv3.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Takes live H.264 stream messages from a session, decodes them on its own thread with a
 * VideoDecoder, and renders to the given surface.
 */
public class LiveDecoder implements MessageListener, Runnable {

    private VideoDecoder decoder;
    private Surface surface;
    /**
     * Set by stop() and by the first error: run() then leaves its loop, new data is dropped and
     * later opens are ignored.
     */
    private AtomicBoolean stopped = new AtomicBoolean(false);
    /**
     * The session callback adds samples and run() removes them, so the list is synchronized.
     */
    private List<Sample> pending = Collections.synchronizedList(new LinkedList<Sample>());
    private Thread thread;
    private volatile int frameRate;
    private volatile long startTime;
    private Session session;
    private List<String> targets;

    /**
     * 构造函数
     * @param surface 解码的目的地
     */
    public LiveDecoder(Surface surface) {
        this.surface = surface;
        session = App.getSession();
    }

    public LiveDecoder(Surface surface, Session session, String target) {
        this.surface = surface;
        this.session = session;
        targets =  new ArrayList<String>(1);
        targets.add(target);
    }

    private synchronized void releaseDecoder() {
        if (decoder != null) {
            try {
                decoder.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            decoder = null;
        }
    }

    private void showError() {
        if (!stopped.get()) {
            stopped.set(true);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(App.getContext(), R.string.decoder_error, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * 启动解码器并请求数据
     */
    public void start() {
        if (session != null) {
            // startTime is also the stream's session id, so the stop request in stop() carries the
            // same id as this start request.
            startTime = SystemClock.uptimeMillis();
            session.addListener(this);
            MsgLive msg = new MsgLive();
            msg.sessionId = startTime;
            msg.action = 1;
            session.send(targets, msg);
        }
    }

    @Override
    public boolean onMessage(Session session, String address, Message msg) {
        boolean result = false;
        if (msg instanceof MsgLiveOpen) {
            MsgLiveOpen msgOpen = (MsgLiveOpen) msg;
            if (!stopped.get()) {
                // Only the first valid MsgLiveOpen creates a decoder. Later opens are acknowledged
                // but change nothing.
                if (decoder == null && !isValidFormat(msgOpen)) {
                    showError();
                } else if (decoder == null) {
                    frameRate = msgOpen.frameRate;
                    MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, msgOpen.width, msgOpen.height);
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, msgOpen.frameRate);
                    format.setInteger(MediaFormat.KEY_BIT_RATE, msgOpen.bitrate);
                    // The input buffer is at least 1 MiB. Above 10 fps it grows to width*height
                    // bytes when that is larger, e.g. 1920x1080 gives 2,073,600.
                    format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, frameRate > 10 ? Math.max(1024 * 1024, msgOpen.width * msgOpen.height) : (1024 * 1024));
                    try {
                        decoder = new VideoDecoder(format, surface);
                        decoder.start();
                    } catch (Exception e) {
                        e.printStackTrace();
                        releaseDecoder();
                        showError();
                    }
                    // The decode thread starts only if the decoder was both created and started.
                    if (decoder != null) {
                        thread = new Thread(this);
                        thread.start();
                    }
                }
            }
            result = true;
        } else if (msg instanceof MsgLiveData) {
            MsgLiveData msgData = (MsgLiveData) msg;
            // Payloads without data, or whose dataLength falls outside the array, are dropped.
            if (!stopped.get() && msgData.data != null
                    && msgData.dataLength >= 0 && msgData.dataLength <= msgData.data.length) {
                Sample sample = new Sample();
                sample.data = msgData.data;
                sample.offset = 0;
                sample.length = msgData.dataLength;
                // The real timestamp is assigned in run() from the order the samples arrive.
                sample.presentationTime = -1L;
                pending.add(sample);
            }
            result = true;
        } else if (msg instanceof MsgLiveClose) {
            result = true;
        }
        return result;
    }

    private static boolean isValidFormat(MsgLiveOpen msgOpen) {
        return msgOpen.width > 0 && msgOpen.height > 0 && msgOpen.frameRate > 0;
    }

    /**
     * 关闭解码器并停止请求数据
     */
    public void stop() {
        // Setting the flag first makes run() exit, so the join below returns and the decoder is
        // released only after the thread is done.
        stopped.set(true);
        if (session != null) {
            session.removeListener(this);
            if (!App.isExiting()) {
                MsgLive msg = new MsgLive();
                msg.sessionId = startTime;
                msg.action = 0;
                session.send(targets, msg);
            }
        }
        if (thread != null) {
            try {
                thread.join();
            } catch (InterruptedException e) {
            }
            thread = null;
        }
        releaseDecoder();
    }

    @Override
    public void run() {
        long sampleCounter = 0L;
        // Read once. isValidFormat ensured it was above zero before the thread started, so the
        // division below never divides by zero.
        long frameRate = this.frameRate;
        while (!stopped.get()) {
            if (pending.size() > 0) {
                Sample sample = pending.remove(0);
                // Microseconds, evenly spaced by frame rate: at 25 fps, sample 3 gets 3 * 1000000
                // / 25 = 120000.
                sample.presentationTime = (sampleCounter++ * 1000000L) / frameRate;
                try {
                    // 0: 输入暂不可用，重试；其它结果视为该帧已处理
                    while (!sample.queued) {
                        int ret = decoder.queueInput(sample.data, sample.offset, sample.length, sample.presentationTime);
                        switch (ret) {
                            case -1:
                                sample.queued = true;
                                break;
                            case 0:
                                break;
                            default:
                                sample.queued = true;
                                break;
                        }
                        // One output buffer is drained on every attempt, so the codec can free
                        // input buffers while this loop retries.
                        ret = decoder.dequeueOutput();
                        if (ret >= 0) {
                            decoder.releaseOutput(ret);
                        }
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    showError();
                }
            } else {
                // When no input is waiting, output is still drained so decoded frames keep
                // reaching the surface.
                try {
                    int ret = decoder.dequeueOutput();
                    if (ret >= 0) {
                        decoder.releaseOutput(ret);
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    showError();
                }
            }
        }
    }

    /**
     * queued marks that the sample has been handed to the decoder, which ends the retry loop.
     */
    private static class Sample {
        byte[] data;
        int offset;
        int length;
        long presentationTime;
        boolean queued;
    }
}
