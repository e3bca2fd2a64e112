/*
 * Tests of the main screen as a user meets it: the two-press back exit, the side menu opened by an
 * edge drag while a PC program that takes several clients is connected, the update offer read from
 * a properties file, and the push service started when manifest meta-data holds an API key. Each
 * test runs between AppHost.setUp and tearDown, and tearDown also stops a PcProgram when a test
 * has started one. drag feeds a down, move and up sequence to the activity, then frames steps the
 * drawer by hand so its open or closed state can be checked.
 */
package com.rentevio.ik;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import com.rentevio.ik.plus.PlusEventBus;
import com.rentevio.ik.plus.PlusFragment;
import com.rentevio.ik.record.RecordFragment;
import com.webluo.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.Callable;

import pcstandin.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set only by the test that needs a PC program and null otherwise, which is why tearDown
     * checks it before stopping it.
     */
    private PcProgram pc;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
        if (pc != null) {
            pc.stop();
        }
    }

    /**
     * A finger moving from (x, y) to (x + dx, y) on the screen.
     */
    private static void drag(MainActivity main, float x, float y, float dx) {
        // All three events share the down time t. The move and up come 50 and 100 ms later, so the
        // drag has a speed, and a dx of 0 makes it a plain tap.
        long t = SystemClock.uptimeMillis();
        main.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        main.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Lets the drawer finish opening or closing before the caller checks whether the menu is
        // shown.
        frames(main);
    }

    /**
     * Half a second of frames: the drawer settles as the screen is drawn, which Robolectric doesn't do.
     */
    private static void frames(MainActivity main) {
        // 30 steps of 16 ms is about 480 ms. Each computeScroll advances the drawer one step, and
        // idle moves the clock on.
        for (int i = 0; i < 30; i++) {
            main.findViewById(R.id.drawerLayout).computeScroll();
            AppHost.idle(16);
        }
    }

    @Test
    public void backAsksBeforeExitingAndATouchCancelsTheExit() {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // The first back press only shows the exit prompt as a toast.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_prompt), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // A tap at (150, 300) cancels the pending exit. The next back press therefore prompts
        // again, giving a second toast, instead of finishing.
        drag(main, 150, 300, 0);
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        // Two back presses with no touch between them finish the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void aPcTakingSeveralPhonesOpensTheSideMenu() throws Exception {
        // --max-clients 3 is the limit the side menu is later expected to show.
        pc = new PcProgram("--ftp-root", tmp.getRoot().getPath(), "--max-clients", "3");
        pc.start();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        // The main screen is paused behind the find-server screen while the connection opens.
        assertTrue(AppHost.waitFor(ConnectionTest.shows(main, RecordFragment.class)));
        ActivityController<?> controller = AppHost.controller(main).pause();
        // connectAsUser drives the find-server flow with the loopback address. The test then waits
        // for an event on the PlusEventBus while the main screen is still paused.
        ConnectionTest.connectAsUser(main, "127.0.0.1");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return PlusEventBus.getInstance().getEvent() != null;
            }
        }));
        // Resuming only after the event was posted checks that an event posted while paused still
        // switches the screen to the plus fragment.
        controller.resume();
        assertTrue(AppHost.waitFor(ConnectionTest.shows(main, PlusFragment.class)));
        View menu = main.findViewById(R.id.menuFrame);
        assertFalse(menu.isShown());
        // A drag starting at x = 2, on the left edge, and moving 200 px right opens the drawer
        // holding the menu.
        drag(main, 2, 300, 200);
        assertTrue(menu.isShown());
        assertTrue(AppHost.visibleTexts(menu).contains(main.getString(R.string.plus_max_clients, 3)));
        // Back closes the menu and does not ask about exiting.
        main.onBackPressed();
        frames(main);
        assertFalse(menu.isShown());
        assertEquals(0, ShadowToast.shownToastCount());
        // Drops the client from the PC side. Once the player reports it is disconnected, the same
        // edge drag no longer opens the menu.
        pc.closeClient();
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !App.getPlayer().isConnected();
            }
        }));
        drag(main, 2, 300, 200);
        assertFalse(menu.isShown());
    }

    @Test
    public void offersANewerVersionOnStart() throws Exception {
        // The properties file gives versionCode 2, which the test expects to be offered as newer,
        // and versionName 2.0, which is the text the dialog must show.
        File info = tmp.newFile("update.properties");
        FileWriter out = new FileWriter(info);
        out.write("versionCode=2\nversionName=2.0\nurl=http://127.0.0.1/app.apk\n");
        out.close();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppHost.app());
        // The app takes the update location from the default preferences key update_url. Here it
        // is the file: URI of the temp file.
        prefs.edit().putString("update_url", info.toURI().toString()).commit();
        AppHost.launch(MainActivity.class, null);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        }));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("2.0", shadowOf(dialog).getMessage().toString());
        // Within ten hours of that check a new start does not check again.
        long checked = prefs.getLong("last_check_update_time", 0);
        AppHost.launch(MainActivity.class, null);
        // An unchanged timestamp shows that the second launch ran no check.
        assertEquals(checked, prefs.getLong("last_check_update_time", 0));
        // Closing the main screen lets go of the dialog.
        AppHost.tearDown();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void startsThePushServiceWhenAKeyIsSet() {
        // Robolectric's package info for the app is changed in place so the manifest meta-data
        // holds an api_key before launch. Log lines under the PushManager tag then show the push
        // service was started.
        shadowOf(AppHost.app().getPackageManager()).getInternalMutablePackageInfo(AppHost.app().getPackageName())
                .applicationInfo.metaData.putString("api_key", "key");
        AppHost.launch(MainActivity.class, null);
        assertFalse(ShadowLog.getLogsForTag("PushManager").isEmpty());
    }
}
