/*
 * Integration tests of the Player against a PcProgram started on the loopback address for each
 * test, covering brush, spot, magnifier, drawing board, PC camera, volume, slides, opened files,
 * media playback, recording, text editing, screen size and the screenshot gesture. Each test calls
 * connect first: it launches MainActivity, takes the app's player and waits for the media
 * controller view. What the phone sends is checked at the PC program with pcGets, and what the PC
 * sends is injected with pc.send. Every listener call goes through one proxy that records it as a
 * string in events, and await and waitUntil poll for results through AppHost.waitFor.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.remote.net.message.Message;
import com.rentevio.ik.fm.FileViewer;
import com.rentevio.ik.msg.MsgBrush;
import com.rentevio.ik.msg.MsgConfigChanged;
import com.rentevio.ik.msg.MsgEditText;
import com.rentevio.ik.msg.MsgMediaPlay;
import com.rentevio.ik.msg.MsgMediaRecord;
import com.rentevio.ik.msg.MsgMediaRecordState;
import com.rentevio.ik.msg.MsgOpenURL;
import com.rentevio.ik.msg.MsgPCCamera;
import com.rentevio.ik.msg.MsgPPT;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.msg.MsgSpot;
import com.rentevio.ik.msg.MsgVolume;
import com.rentevio.ik.server.FileServer;
import com.webluo.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import pcstandin.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Each entry is a method name followed by its arguments other than the player, separated by
     * spaces, for example onScreenSizeChanged 1280 720. Tests that compare the whole list also
     * check the order and that no extra calls happened.
     */
    private final List<String> events = new ArrayList<String>();
    /** Logs each listener call: its name and arguments, the player left out. */
    private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {
        BrushListener.class, SpotListener.class, GlassListener.class, DrawingBoardListener.class, PptListener.class,
        PptUrlListener.class, RecordListener.class, ScreenListener.class}, new InvocationHandler() {
            @Override
            public Object invoke(Object proxy, Method method, Object[] args) {
                StringBuilder event = new StringBuilder(method.getName());
                for (int i = 0; args != null && i < args.length; i++) {
                    if (!(args[i] instanceof Player)) {
                        // Object arrays are printed with Arrays.toString, so a String[] of a.png
                        // and b.png becomes [a.png, b.png]. A null argument is not an array and is
                        // appended as the text null, as in onPptUrlsChanged null.
                        event.append(' ').append(args[i] instanceof Object[] ? Arrays.toString((Object[]) args[i]) : args[i]);
                    }
                }
                events.add(event.toString());
                return null;
            }
        });
    private PcProgram pc;
    private Player player;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        // Each test gets a fresh PC program whose --ftp-root is a new temp folder.
        pc = new PcProgram("--ftp-root", folder.newFolder().getPath());
        pc.start();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
        pc.stop();
    }

    @Test
    public void brushFollowsThePcAndItsColorIsSentOnEachConnect() throws Exception {
        Activity activity = connect();
        player.setBrushListener((BrushListener) listener);
        // Action 3 arrives on connect, before any toggle. It carries the saved brush colour, as
        // the reconnect at the end checks.
        assertEquals(3, pcGets(MsgBrush.class).action);
        player.toggleBrush();
        await("onBrushOpened");
        player.toggleBrush();
        await("onBrushClosed");
        player.resetBrush();
        // Opening, closing and resetting send actions 1, 0 and 2, in that order.
        assertEquals(Arrays.asList(1, 0, 2), Arrays.asList(pcGets(MsgBrush.class).action,
                pcGets(MsgBrush.class).action, pcGets(MsgBrush.class).action));
        // The colour is both sent to the PC and stored under brush_color, and the reconnect below
        // expects it to be sent again with action 3.
        player.setBrushColor(0xFF00FF00);
        assertEquals(0xFF00FF00, pcGets(MsgBrush.class).color);
        assertEquals(0xFF00FF00, App.getPreferences().getInt("brush_color", 0));
        // Disconnecting brings the recorder back, and reconnecting shows the media controller
        // again.
        player.disconnect();
        await(activity, R.id.recorder, null);
        player.connect("127.0.0.1");
        await(activity, R.id.mediaController, null);
        MsgBrush again = pcGets(MsgBrush.class);
        assertEquals(3, again.action);
        assertEquals(0xFF00FF00, again.color);
    }

    @Test
    public void spotMagnifierAndDrawingBoardOpenOnThePcsReply() throws Exception {
        connect();
        player.setSpotListener((SpotListener) listener);
        player.setGlassListener((GlassListener) listener);
        player.setDrawingBoardListener((DrawingBoardListener) listener);
        // All three requests go out before any reply. Each listener hears of an opening only
        // through its await, after the PC answers.
        player.toggleSpot();
        player.toggleGlass();
        player.toggleDrawingBoard();
        await("onSpotOpened");
        await("onGlassOpened");
        await("onDrawingBoardOpened");
        // The first spot message is the open action 1 from toggleSpot, and reset then sends 3.
        player.resetSpot();
        assertEquals(1, pcGets(MsgSpot.class).action);
        assertEquals(3, pcGets(MsgSpot.class).action);
    }

    @Test
    public void pcCameraAndVolumeRequestsReachThePc() throws Exception {
        connect();
        player.openPcCamera();
        // Only the arrival of this message is checked.
        pcGets(MsgPCCamera.class);
        player.setVolume(40);
        assertEquals(40, pcGets(MsgVolume.class).volume);
        // The player also keeps the volume it last set.
        assertEquals(40, player.getVolume());
    }

    @Test
    public void slidesFollowThePhoneAndThePc() throws Exception {
        connect();
        player.setPptListener((PptListener) listener);
        player.setPptUrlListener((PptUrlListener) listener);
        // The listener is called synchronously, since events is compared right away without
        // waiting. The PC gets action 1 with the slide index.
        player.gotoSlide(3);
        assertEquals(Arrays.asList("onSlideChanged 3"), events);
        MsgPPT slide = pcGets(MsgPPT.class);
        assertEquals(1, slide.action);
        assertEquals(3, slide.slideIndex);
        MsgPPT ppt = new MsgPPT();
        ppt.action = 2;
        ppt.urls = new String[] {"a.png", "b.png"};
        // PC action 2 carries the slide image URLs. The full list below shows the player first
        // reports onPptOpened.
        pc.send(ppt);
        await("onPptUrlsChanged [a.png, b.png]");
        ppt.action = 3;
        // The same message with action 3 closes the show. The listener hears onPptUrlsChanged null
        // before onPptClosed.
        pc.send(ppt);
        await("onPptClosed");
        assertEquals(Arrays.asList("onSlideChanged 3", "onPptOpened", "onPptUrlsChanged [a.png, b.png]",
                "onPptUrlsChanged null", "onPptClosed"), events);
    }

    @Test
    public void thePcFetchesOpenedFilesFromThePhone() throws Exception {
        connect();
        // The name contains a space, so FileServer.buildFileUrl is exercised with such a path.
        File image = write("class photo.png", "picture");
        player.openUri(Uri.fromFile(image));
        awaitOpened(image);
        File song = write("song.mp3", "music");
        // This file comes in through FileViewer.handleUri rather than the player, and must reach
        // the PC the same way.
        FileViewer.handleUri(Uri.fromFile(song));
        awaitOpened(song);
    }

    @Test
    public void mediaPanelFollowsAndDrivesThePlaybackOnThePc() throws Exception {
        Activity activity = connect();
        player.openMedia(Uri.fromFile(write("song.mp3", "music")));
        // The PC's ticks, in microseconds: 1 s of 60 s.
        View panel = (View) await(activity, R.id.time, "00:01/01:00").getParent();
        // Pressing play while playing sends action 2, after which the player reports itself
        // paused.
        activity.findViewById(R.id.play).performClick();
        assertEquals(2, pcGets(MsgMediaPlay.class).action);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return player.isMediaPaused();
            }
        });
        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBar);
        // A tap with one pointer at half the bar's width.
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, seekBar.getWidth() / 2, 0));
        seekBar.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, seekBar.getWidth() / 2, 0));
        MsgMediaPlay seek = pcGets(MsgMediaPlay.class);
        assertEquals(4, seek.action);
        assertTrue(seekBar.getProgress() > 0);
        // Progress is in milliseconds and the seek position in microseconds, so the position is
        // progress × 1000; for example, progress 30000 gives 30000000.
        assertEquals(seekBar.getProgress() * 1000L, seek.position);
        activity.findViewById(R.id.close).performClick();
        // Close sends action 0, and the test then waits for playback to stop.
        assertEquals(0, pcGets(MsgMediaPlay.class).action);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !player.isMediaPlaying();
            }
        });
        // After 500 ms of animation the panel is fully transparent and its y equals its own
        // height.
        AppHost.idle(500);
        assertEquals(0f, panel.getAlpha(), 0f);
        assertEquals(panel.getHeight(), panel.getY(), 0f);
    }

    @Test
    public void recordingOnThePcCarriesThePhonesVoiceUntilPaused() throws Exception {
        // A fake AAC encoder that writes one sixteenth of its input as zero bytes, so frames come
        // out without real compression.
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(8192, 8192,
                new ShadowMediaCodec.CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(new byte[in.remaining() / 16]);
                    }
                }));
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
                try {
                    // Sleeping 20 ms per read keeps the audio arriving at a steady real-time pace.
                    Thread.sleep(20); // in real time, as a microphone
                } catch (InterruptedException e) {
                    return 0;
                }
                for (int i = 0; i < size; i++) {
                    // A square wave with a period of 64 samples: samples 0 to 31 of each period
                    // are 3000 and 32 to 63 are -3000.
                    data[offset + i] = (short) (i % 64 < 32 ? 3000 : -3000);
                }
                return size;
            }
        });
        connect();
        player.setRecordListener((RecordListener) listener);
        player.requestRecord(true);
        // requestRecord(true) asks for the phone's voice, so the PC's record message has
        // enableClientVoice set.
        assertTrue(pcGets(MsgMediaRecord.class).enableClientVoice);
        await("onRecordStarted");
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // adtsFrames counts the AAC ADTS frames the PC program has received. More than 3
                // shows the voice is flowing.
                return pc.adtsFrames() > 3;
            }
        });
        player.requestPauseRecord();
        await("onRecordPaused");
        long recorded = player.getRecordedTime();
        assertTrue(recorded > 0);
        // The 200 ms lets frames still on the way arrive before the count is taken. The count must
        // not grow over the next 300 ms plus a second of main-thread time, and the recorded time
        // must stay frozen.
        Thread.sleep(200);
        int frames = pc.adtsFrames();
        Thread.sleep(300);
        AppHost.idle(1000);
        assertEquals(frames, pc.adtsFrames());
        assertEquals(recorded, player.getRecordedTime());
        player.requestStopRecord();
        await("onRecordStopped");
        player.requestSaveRecord();
        // These are the three messages after the start message: pause sends 2, stop sends 0 and
        // save sends 4.
        assertEquals(Arrays.asList(2, 0, 4), Arrays.asList(pcGets(MsgMediaRecord.class).action,
                pcGets(MsgMediaRecord.class).action, pcGets(MsgMediaRecord.class).action));
    }

    @Test
    public void textFromThePcIsEditedAndSentBack() throws Exception {
        connect();
        MsgEditText text = new MsgEditText();
        text.content = "Hello";
        pc.send(text);
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // A MsgEditText from the PC makes the app start an editor activity. Robolectric
                // only records that start, and AppHost.launchNextStarted creates the activity.
                return shadowOf(AppHost.app()).peekNextStartedActivity() != null;
            }
        });
        Activity editor = AppHost.launchNextStarted();
        EditText field = (EditText) editor.findViewById(R.id.editor);
        assertEquals("Hello", field.getText().toString());
        field.setText("Hello class");
        editor.findViewById(R.id.send).performClick();
        // Pressing send returns the edited text to the PC in a MsgEditText.
        assertEquals("Hello class", pcGets(MsgEditText.class).content);
    }

    @Test
    public void thePcsNewScreenSizeReachesTheScreenListener() throws Exception {
        connect();
        player.setScreenListener((ScreenListener) listener);
        MsgConfigChanged config = new MsgConfigChanged();
        config.screenWidth = 1280;
        config.screenHeight = 720;
        pc.send(config);
        await("onScreenSizeChanged 1280 720");
        // The list also holds what the screen listener heard before the PC's message: a connect
        // reporting 1920 1080, a disconnect and a reconnect.
        assertEquals(Arrays.asList("onScreenConnected", "onScreenSizeChanged 1920 1080", "onScreenDisconnected",
                "onScreenConnected", "onScreenSizeChanged 1280 720"), events);
    }

    @Test
    public void aFastThreeFingerSwipeDownTakesAPcScreenshot() throws Exception {
        Activity activity = connect();
        View content = activity.findViewById(R.id.content);
        // One finger goes down, then three fingers, 40 px apart, move 400 px down with only 50 ms
        // of clock between the two moves.
        content.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 1, 50, 100));
        content.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 50, 100));
        AppHost.idle(50);
        content.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 3, 50, 500));
        content.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 1, 50, 500));
        pcGets(MsgScreenshot.class);
        AppHost.idle(500);
        // The screenshot tip must be among the visible texts once the request has gone out.
        assertTrue(AppHost.visibleTexts(activity.getWindow().getDecorView()).contains(activity.getString(R.string.screenshot_tip)));
    }

    @Test
    public void aSecondToggleWhileOneIsPendingSendsNothing() throws Exception {
        connect();
        player.setBrushListener((BrushListener) listener);
        // The second toggle comes while the first still awaits the PC's reply, and it is dropped.
        // Only 3 from the connect, 1 to open and 0 to close reach the PC.
        player.toggleBrush();
        player.toggleBrush();
        await("onBrushOpened");
        player.toggleBrush();
        await("onBrushClosed");
        assertEquals(Arrays.asList(3, 1, 0), Arrays.asList(pcGets(MsgBrush.class).action,
                pcGets(MsgBrush.class).action, pcGets(MsgBrush.class).action));
    }

    @Test
    public void anUnknownRecordStateFailsTheRecording() throws Exception {
        connect();
        player.setRecordListener((RecordListener) listener);
        player.requestRecord(false);
        await("onRecordStarted");
        MsgMediaRecordState state = new MsgMediaRecordState();
        // A state of 7 is one the test expects the player not to know. The recording must fail and
        // isRecording must turn false.
        state.state = 7;
        pc.send(state);
        await("onRecordFailed");
        assertFalse(player.isRecording());
    }

    @Test
    public void aRecordRequestLostWithTheConnectionBlocksNoLaterOne() throws Exception {
        Activity activity = connect();
        player.setRecordListener((RecordListener) listener);
        pc.closeClient();
        // The request goes out after the drop and before the main thread closes the session.
        for (int i = 0; i < 500 && !player.getServerHost().isEmpty(); i++) {
            Thread.sleep(10);
        }
        player.requestRecord(false);
        await(activity, R.id.recorder, null);
        player.connect("127.0.0.1");
        await(activity, R.id.mediaController, null);
        // After reconnecting, a new record request must still start recording.
        player.requestRecord(false);
        await("onRecordStarted");
    }

    @Test
    public void formatTimeShowsHoursOnlyWhenThereAreAny() {
        // Milliseconds are cut to whole seconds: 999 shows 00:00 and 65000 shows 01:05. 3725000 is
        // 1 h 2 min 5 s, so it adds the hour field.
        assertEquals("00:00", MediaControllerFragment.formatTime(999));
        assertEquals("01:05", MediaControllerFragment.formatTime(65000));
        assertEquals("01:02:05", MediaControllerFragment.formatTime(3725000));
    }

    /** Connects from the main screen, which then shows the PC's preview. */
    private Activity connect() throws Exception {
        Activity activity = AppHost.launch(MainActivity.class, null);
        player = App.getPlayer();
        player.connect("127.0.0.1");
        await(activity, R.id.mediaController, null);
        return activity;
    }

    private <T extends Message> T pcGets(Class<T> type) {
        // If no message of the type arrives within 5000 ms, the assertion fails with the type's
        // simple name.
        T msg = pc.waitFor(type, 5000);
        assertNotNull(type.getSimpleName(), msg);
        return msg;
    }

    private void await(final String event) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Matches a whole event string, arguments included.
                return events.contains(event);
            }
        });
    }

    /** Waits until the view is shown (with that text, unless null). */
    private static View await(final Activity activity, final int id, final String text) throws Exception {
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                View view = activity.findViewById(id);
                // When text is given, the view must be a TextView.
                return view != null && view.isShown() && (text == null || text.equals(((TextView) view).getText().toString()));
            }
        });
        // The view is looked up again after the wait and returned.
        return activity.findViewById(id);
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception {
        assertTrue(AppHost.waitFor(condition));
    }

    /** The PC gets the file's URL on the phone's file server and fetches its bytes. */
    private void awaitOpened(File file) throws Exception {
        // The PC must receive an open message of type 2 with the file server's URL for the file's
        // path, then fetch exactly the file's bytes.
        MsgOpenURL open = pcGets(MsgOpenURL.class);
        assertEquals(2, open.type);
        assertEquals(FileServer.buildFileUrl(file.getPath()), open.url);
        final byte[] bytes = Files.readAllBytes(file.toPath());
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return Arrays.equals(bytes, pc.lastFetched());
            }
        });
    }

    private File write(String name, String text) throws Exception {
        // Writes the UTF-8 text into the temp folder's root, replacing any file of that name, and
        // returns the file.
        return Files.write(new File(folder.getRoot(), name).toPath(), text.getBytes("UTF-8")).toFile();
    }

    private static MotionEvent touch(int action, int pointers, float x, float y) {
        // Pointers get ids from 0 upward and sit side by side 40 px apart at the same y; for
        // example, 3 pointers at x 50 land at 50, 90 and 130.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[pointers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[pointers];
        for (int i = 0; i < pointers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = x + 40 * i;
            coords[i].y = y;
        }
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now. The remaining arguments set x and y precision to
        // 1 and meta state, buttons, device, edge flags, source and flags to 0.
        return MotionEvent.obtain(now, now, action, pointers, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }
}
