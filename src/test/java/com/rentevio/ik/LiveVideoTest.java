/*
 * Tests live video in both directions between the app and PcProgram, using Robolectric shadows for
 * the host parts the app needs. ShadowMediaCodec provides an AVC encoder and decoder, and
 * HostCodec turns each post to an encoder's input surface into a key frame. HostDisplay records
 * virtual displays so drawFrame can act as the compositor, HostImage gives ImageReader frames an
 * RGBA plane, and HostCamera keeps the opened camera. Every test connects through connect, which
 * starts the PC with the app's work folder as FTP root and calls connectWithMode directly. The
 * PC-to-phone tests feed the decoder and check the start and stop messages or the error toast. The
 * phone-to-PC tests grant a projection or feed camera frames, count the video frames the PC
 * receives, and check the icon of the notification's projection toggle.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.app.NotificationManager;
import android.compat.Compatibility;
import android.content.Intent;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.hardware.display.DisplayManagerGlobal;
import android.hardware.display.IVirtualDisplayCallback;
import android.hardware.display.VirtualDisplay;
import android.media.*;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Looper;
import android.view.*;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.rentevio.ik.msg.*;
import com.webluo.ikv3.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import pcstandin.PcProgram;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;

/**
 * Registers the four shadows for every test in the class, in place of the stock MediaCodec,
 * VirtualDisplay, ImageReader image and Camera behaviour.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiveVideoTest.HostCodec.class, LiveVideoTest.HostDisplay.class, LiveVideoTest.HostImage.class,
        LiveVideoTest.HostCamera.class})
public class LiveVideoTest {
    // Twelve bytes of codec-config data, which onConfigured splits into two six-byte halves.
    private static final byte[] SPS_PPS = {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2};

    private PcProgram pc;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        setUpHost();
    }

    @After
    public void tearDown() {
        // The PC is stopped before the app's activities and services are destroyed.
        if (pc != null) {
            pc.stop();
        }
        AppHost.tearDown();
        tearDownHost();
    }

    /** The host's H.264 encoder, no virtual display yet, and Android 14 as it treats apps that target 22. */
    public static void setUpHost() {
        // The list is static, so displays left over from an earlier test are dropped here.
        HostDisplay.displays.clear();
        // Registers an AVC encoder of up to 4096x4096 that copies each input buffer unchanged to
        // its output, so whatever HostCodec queues comes out of the app's encoder as is.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                out.put(in);
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                // csd-0 gets bytes 0 to 5 and csd-1 gets bytes 6 to 11; castsThePhoneScreenToThePc
                // expects the PC to receive all 12.
                format.setByteBuffer("csd-0", ByteBuffer.wrap(SPS_PPS, 0, 6));
                format.setByteBuffer("csd-1", ByteBuffer.wrap(SPS_PPS, 6, 6));
                // Kept in a volatile static so the format can be read from any thread.
                HostCodec.configured = format;
            }
        }));
        // Enables the single change id 269849258 and disables nothing; clearOverrides in
        // tearDownHost undoes it.
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(), Collections.singleton(269849258L)));
    }

    public static void tearDownHost() {
        // Camera info is static shadow state and would otherwise carry into later tests.
        ShadowCamera.clearCameraInfo();
        Compatibility.clearOverrides();
    }

    @Test
    public void showsThePcScreenOnThePhone() throws Exception {
        final AtomicInteger queued = new AtomicInteger();
        // This decoder only counts the buffers it processes and writes no output.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(4096, 4096, new ShadowMediaCodec.CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
                queued.incrementAndGet();
            }
        }));
        File live = new File(App.getWorkDir(), "live.h264");
        // The stream file goes into the app's work folder, which connect also makes the PC's FTP
        // root, and its path reaches the PC through --live.
        Files.write(live.toPath(), new byte[] {0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2, 0, 0, 1, 0x65, 3, 0, 0, 1, 0x41, 4});
        ActivityController<MainActivity> main = showPreview("--live", live.getPath());
        MsgLive start = pc.waitFor(MsgLive.class, 5000);
        // The start message has action 1 and the stop message action 0, and both carry the same
        // session id.
        assertEquals(1, start.action);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits until the decoder has processed at least five buffers.
                return queued.get() > 4;
            }
        }));
        // Pausing the activity must, on its own, make the app tell the PC to stop.
        main.pause();
        MsgLive stop = pc.waitFor(MsgLive.class, 5000);
        assertEquals(0, stop.action);
        assertEquals(start.sessionId, stop.sessionId);
        main.stop().destroy();
    }

    @Test
    public void aBadStreamShowsTheDecoderError() throws Exception {
        // The PC is started with a width of 0, and the app must answer with the decoder_error
        // toast.
        showPreview("--width", "0");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return AppHost.app().getString(R.string.decoder_error).equals(ShadowToast.getTextOfLatestToast());
            }
        }));
    }

    @Test
    public void castsThePhoneScreenToThePc() throws Exception {
        // Uses mode 1 with no extra PC arguments. The app then starts the activity that asks for
        // screen capture, which launchNextStarted creates and grantProjection answers.
        connect(1);
        grantProjection(AppHost.launchNextStarted());
        // The open message must carry both csd halves, 12 bytes in all.
        assertEquals(SPS_PPS.length, pc.waitFor(MsgLiveOpen.class, 5000).data.length);
        // Each poll draws a frame into the virtual display, so frames keep reaching the PC while
        // the test waits.
        waitForVideoFrames(3);
        // The notification's toggle broadcast. The first one stops casting, giving a close message
        // and a gray icon; the second starts casting again and asks for a new projection.
        Intent toggle = new Intent(App.getAppPackageName() + ":action.toggle.media.route");
        AppHost.app().sendBroadcast(toggle);
        // Runs the tasks the broadcast posted without advancing the looper clock.
        AppHost.idle(0);
        assertNotNull(pc.waitFor(MsgLiveClose.class, 5000));
        assertEquals(R.mipmap.ic_media_route_gray, toggleIcon());

        AppHost.app().sendBroadcast(toggle);
        AppHost.idle(0);
        grantProjection(AppHost.launchNextStarted());
        assertNotNull(pc.waitFor(MsgLiveOpen.class, 5000));
        // Turning projection off closes the stream, and the toggle then shows the none drawable.
        App.getPlayer().setProjectionEnabled(false);
        assertNotNull(pc.waitFor(MsgLiveClose.class, 5000));
        assertEquals(R.drawable.none, toggleIcon());
    }

    @Test
    public void castsTheCameraToThePcWithTapToFocus() throws Exception {
        // Camera 0 is registered with 1280x720 as its only preview size. Camera.open here also
        // goes through HostCamera, but the app's own open later replaces HostCamera.opened.
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
        ShadowCamera.ShadowParameters sizes = Shadow.extract(Camera.open(0).getParameters());
        sizes.initSupportedPreviewSizes();
        sizes.addSupportedPreviewSize(1280, 720);
        connect(0);
        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class).setup();
        View surface = live.get().findViewById(R.id.surface);
        // While the camera is casting, the toggle shows the none drawable.
        assertEquals(R.drawable.none, toggleIcon());
        assertEquals(720, pc.waitFor(MsgLiveOpen.class, 5000).height);
        ShadowCamera camera = Shadow.extract(HostCamera.opened);
        // A 4:2:0 frame of 1280*720 luma bytes plus half as many chroma bytes, 1,382,400 in all;
        // two such frames must give two video frames at the PC.
        camera.invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        camera.invokePreviewCallback(new byte[1280 * 720 * 3 / 2]);
        waitForVideoFrames(2);

        // A tap at (50, 50): down at time 0 and up 50 ms later at the same point.
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        surface.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 50, 50, 0));
        ImageView indicator = (ImageView) live.get().findViewById(R.id.focusIndicator);
        assertEquals(R.drawable.ic_focus_focusing, shadowOf(indicator.getDrawable()).getCreatedFromResId());
        // Reports a successful focus on the camera the app opened.
        camera.invokeAutoFocusCallback(true, HostCamera.opened);
        // Task by task: the result shows until its animation ends.
        for (int i = 0; i < 5 && shadowOf(indicator.getDrawable()).getCreatedFromResId() == R.drawable.ic_focus_focusing; i++) {
            // Runs one main-looper task at a time, at most five, and stops once the indicator
            // changes.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(R.drawable.ic_focus_focused, shadowOf(indicator.getDrawable()).getCreatedFromResId());

        // Pausing the camera screen closes the stream and turns the toggle gray.
        live.pause();
        assertNotNull(pc.waitFor(MsgLiveClose.class, 5000));
        assertEquals(R.mipmap.ic_media_route_gray, toggleIcon());
        live.stop().destroy();
    }

    private void connect(int mode, String... pcArgs) throws Exception {
        // Copies the caller's arguments and appends two more entries for the FTP root.
        String[] args = Arrays.copyOf(pcArgs, pcArgs.length + 2);
        args[pcArgs.length] = "--ftp-root";
        args[pcArgs.length + 1] = App.getWorkDir().getPath();
        pc = new PcProgram(args);
        pc.start();
        App.init();
        AppHost.startServices();
        // connectWithMode skips the find-server screen that ConnectionTest goes through.
        App.getPlayer().connectWithMode("127.0.0.1", mode);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.getPlayer().isConnected();
            }
        }));
    }

    /** The main screen while connected, with the PC screen's surface created. */
    private ActivityController<MainActivity> showPreview(String... pcArgs) throws Exception {
        connect(0, pcArgs);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Gives the layout 100 ms of looper time before the surface is created.
        AppHost.idle(100);
        createSurface(main.get().findViewById(R.id.previewSurface));
        return main;
    }

    private static void createSurface(View view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(view)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks may add or remove callbacks while they are being
        // called.
        for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
    }

    private void waitForVideoFrames(final int count) throws Exception {
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                drawFrame();
                // pc.videoFrames counts the frames the PC has received so far.
                return pc.videoFrames() >= count;
            }
        }));
    }

    /** The image the notification's projection toggle shows. */
    private static int toggleIcon() {
        NotificationManager nm = AppHost.app().getSystemService(NotificationManager.class);
        // The notification id is the package name's hash code. Applying its RemoteViews into a
        // throwaway FrameLayout gives real views to inspect.
        View view = shadowOf(nm).getNotification(App.getAppPackageName().hashCode()).contentView
                .apply(AppHost.app(), new FrameLayout(AppHost.app()));
        return shadowOf(((ImageView) view.findViewById(R.id.action0)).getDrawable()).getCreatedFromResId();
    }

    /** The user allows the screen capture that MediaProjectionActivity asked for: it gets a projection. */
    public static void grantProjection(Activity activity) {
        // A Binder that holds a do-nothing IMediaProjection proxy under that interface's
        // descriptor, so a lookup by the descriptor on the binder returns the proxy.
        Binder projection = new Binder();
        projection.attachInterface(ReflectionHelpers.createNullProxy(IMediaProjection.class), IMediaProjection.Stub.DESCRIPTOR);
        ShadowActivity shadow = shadowOf(activity);
        // Answers the activity's pending startActivityForResult with RESULT_OK and the projection.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, projection));
    }

    /** The host's compositor: one frame into each virtual display still open. */
    public static void drawFrame() {
        for (VirtualDisplay display : HostDisplay.displays) {
            Surface surface = display.getSurface();
            // Displays already released have no token and are skipped, as are displays without a
            // surface.
            if (display.getToken() != null && surface != null) {
                // Locking and posting an untouched canvas counts as one frame; on an encoder's
                // input surface, HostCodec turns it into one queued buffer.
                surface.unlockCanvasAndPost(surface.lockCanvas(null));
            }
        }
    }

    /** The host's codec: each frame posted to an encoder's input surface becomes a key frame. */
    @Implements(MediaCodec.class)
    public static class HostCodec extends ShadowMediaCodec {
        public static volatile MediaFormat configured;
        @RealObject
        private MediaCodec codec;

        @Implementation
        protected Surface createInputSurface() {
            return new Surface() {
                @Override
                public void unlockCanvasAndPost(Canvas canvas) {
                    super.unlockCanvasAndPost(canvas);
                    // Waits up to 10 ms for a free input buffer; if none is free, the frame is
                    // dropped.
                    int index = codec.dequeueInputBuffer(10000);
                    if (index >= 0) {
                        // Six bytes of payload, flagged as a key frame and timestamped in
                        // microseconds from System.nanoTime.
                        codec.getInputBuffer(index).put(new byte[] {0, 0, 0, 1, 0x65, 3});
                        codec.queueInputBuffer(index, 0, 6, System.nanoTime() / 1000, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                    }
                }
            };
        }
    }

    /** Keeps the virtual displays the app creates, for the compositor. */
    @Implements(VirtualDisplay.class)
    public static class HostDisplay {
        /**
         * CopyOnWriteArrayList lets drawFrame iterate while the app adds displays from another
         * thread.
         */
        static final List<VirtualDisplay> displays = new CopyOnWriteArrayList<VirtualDisplay>();
        @RealObject
        private VirtualDisplay display;

        @Implementation
        protected void __constructor__(DisplayManagerGlobal global, Display d, IVirtualDisplayCallback token, Surface surface) {
            // The real constructor runs first, so the display works as usual before it is
            // recorded.
            Shadow.invokeConstructor(VirtualDisplay.class, display, from(DisplayManagerGlobal.class, global),
                    from(Display.class, d), from(IVirtualDisplayCallback.class, token), from(Surface.class, surface));
            displays.add(display);
        }
    }

    /** The screen's pixels in an ImageReader's frame: one RGBA plane. */
    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class HostImage extends ShadowImageReader.ShadowSurfaceImage {
        @Implementation
        protected Image.Plane[] getPlanes() {
            // One plane with four bytes per pixel and no row padding, so a 1280-wide image has a
            // row stride of 5120 bytes. The buffer is direct, filled with zeros, and new at each
            // getPlanes call.
            final int width = getWidth();
            final ByteBuffer pixels = ByteBuffer.allocateDirect(width * getHeight() * 4);
            return new Image.Plane[] {new Image.Plane() {
                @Override
                public int getRowStride() {
                    return width * 4;
                }

                @Override
                public int getPixelStride() {
                    return 4;
                }

                @Override
                public ByteBuffer getBuffer() {
                    return pixels;
                }
            }};
        }
    }

    /** Keeps the camera the app opened last, to hand it preview frames and focus results. */
    @Implements(Camera.class)
    public static class HostCamera extends ShadowCamera {
        static Camera opened;

        @Implementation
        protected static Camera open(int id) {
            // Each open replaces the camera recorded before it.
            opened = ShadowCamera.open(id);
            return opened;
        }
    }
}
