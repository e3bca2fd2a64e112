/*
 * Robolectric tests of phone screen recording and screenshots, which both run through
 * MediaProjectionActivity. The codec, display and image classes are replaced by LiveVideoTest's
 * shadows, and LiveVideoTest.setUpHost and tearDownHost wrap each test. While the tests wait, each
 * poll calls drawFrame so that frames keep arriving. The recording test drives a popup that
 * openPopup reopens from the recorder icon each time, and it finds the output with recording().
 */
package com.rentevio.ik.record;

import android.app.Activity;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Rect;
import android.media.MediaFormat;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.rentevio.ik.*;
import com.webluo.ikv3.R;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LiveVideoTest.HostCodec.class, LiveVideoTest.HostDisplay.class, LiveVideoTest.HostImage.class})
public class PhoneRecordTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
        LiveVideoTest.setUpHost();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
        LiveVideoTest.tearDownHost();
    }

    @Test
    public void recordsTheContentAreaAndPlaysItBack() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        View recorder = main.findViewById(R.id.recorder);
        openPopup(recorder).findViewById(R.id.record).performClick();
        // The record button starts an activity with "action" 1. The screenshot test uses 2.
        assertEquals(1, shadowOf(AppHost.app()).peekNextStartedActivity().getIntExtra("action", 0));
        // The projection is granted on the activity just started, and idle(0) then runs the work
        // that was posted.
        LiveVideoTest.grantProjection(AppHost.launchNextStarted());
        AppHost.idle(0);
        assertTrue(recorder.isActivated());
        Rect content = new Rect();
        main.findViewById(R.id.contentLayer).getGlobalVisibleRect(content);
        // The codec width is the content layer's visible width rounded down to an even number,
        // because & ~1 clears the lowest bit: 1081 becomes 1080, and 1080 stays 1080.
        assertEquals(content.width() & ~1, LiveVideoTest.HostCodec.configured.getInteger(MediaFormat.KEY_WIDTH));
        // Returns once a non-empty .mp4 appears in the work folder.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LiveVideoTest.drawFrame();
                return recording() != null;
            }
        }));

        View popup = openPopup(recorder);
        TextView time = (TextView) popup.findViewById(R.id.time);
        String before = time.getText().toString();
        AppHost.idle(2000);
        // The labels are compared as strings, so the label after 2 seconds must sort after the
        // earlier one.
        assertTrue(time.getText().toString().compareTo(before) > 0);
        TextView pause = (TextView) popup.findViewById(R.id.pause);
        pause.performClick();
        AppHost.idle(400);
        assertEquals(main.getString(R.string.record_resume), pause.getText().toString());
        pause.performClick();
        // The second click restores the pause label, which is checked on a newly opened popup.
        assertEquals(main.getString(R.string.record_pause), ((TextView) openPopup(recorder).findViewById(R.id.pause)).getText().toString());

        // A second record click stops recording, and the pause button then offers playback.
        openPopup(recorder).findViewById(R.id.record).performClick();
        AppHost.idle(0);
        assertFalse(recorder.isActivated());
        pause = (TextView) openPopup(recorder).findViewById(R.id.pause);
        assertEquals(main.getString(R.string.playback), pause.getText().toString());
        pause.performClick();
        // Playback starts ACTION_VIEW on the recorded file, typed video/mp4.
        Intent play = shadowOf(AppHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(Uri.fromFile(recording()), play.getData());
        // With the recorder's binding lost, as when its process ends, the buttons do nothing.
        for (ServiceConnection connection : shadowOf(AppHost.app()).getBoundServiceConnections()) {
            connection.onServiceDisconnected(null);
        }
        View last = openPopup(recorder);
        // Earlier intents are cleared, so the final assertion sees only what the two clicks start.
        shadowOf(AppHost.app()).clearNextStartedActivities();
        last.findViewById(R.id.pause).performClick();
        last.findViewById(R.id.record).performClick();
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void savesAPhoneScreenshot() throws Exception {
        // Only the app and its services are set up here; MainActivity is never launched.
        App.init();
        AppHost.startServices();
        Intent intent = new Intent(AppHost.app(), MediaProjectionActivity.class).putExtra("action", 2);
        // Declined first: the screen ends and no capture thread fails.
        final List<Throwable> crashes = new CopyOnWriteArrayList<Throwable>();
        // Throwables left uncaught on any thread are collected instead of being lost, so a failing
        // capture thread shows up in the final assertion. The handler is reset to null before that
        // assertion.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                crashes.add(e);
            }
        });
        Activity declined = AppHost.launch(MediaProjectionActivity.class, intent);
        ShadowActivity shadow = shadowOf(declined);
        // The permission request that the activity started is answered with RESULT_CANCELED, and
        // the activity must then finish.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(declined.isFinishing());
        // A second launch is granted. The test polls until the saved file's path has been passed
        // to the media scanner.
        LiveVideoTest.grantProjection(AppHost.launch(MediaProjectionActivity.class, intent));
        final File file = new File(App.getWorkDir(), "screenshot.jpg");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                LiveVideoTest.drawFrame();
                return ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath());
            }
        }));
        assertTrue(file.length() > 0);
        List<Intent> sent = shadowOf(AppHost.app()).getBroadcastIntents();
        // The last broadcast announces the screenshot and carries the file's Uri.
        assertEquals("com.rentevio.ik.MediaProjectionActivity.Screenshot", sent.get(sent.size() - 1).getAction());
        assertEquals(Uri.fromFile(file), sent.get(sent.size() - 1).getData());
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(Collections.<Throwable>emptyList(), crashes);
    }

    /** Clicks the recorder icon; the popup once it shows the recorder's state. */
    private static View openPopup(View recorder) {
        recorder.performClick();
        // Waits 600 ms before reading the popup, then returns the content of the most recent popup
        // window.
        AppHost.idle(600);
        return shadowOf(AppHost.app()).getLatestPopupWindow().getContentView();
    }

    /** The MP4 file in the work folder that holds frames, or null. */
    private static File recording() {
        // The work folder must exist, since listFiles returns null otherwise. The first match in
        // listing order wins, and empty files are skipped until frames have been written.
        for (File file : App.getWorkDir().listFiles()) {
            if (file.getName().endsWith(".mp4") && file.length() > 0) {
                return file;
            }
        }
        return null;
    }
}
