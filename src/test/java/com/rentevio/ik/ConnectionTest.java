package com.rentevio.ik;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.rentevio.ik.msg.MsgClientInfo;
import com.rentevio.ik.record.RecordFragment;
import com.webluo.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

import pcstandin.PcProgram;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {
    /**
     * A fresh folder for each test, given to the PC as its FTP root.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Set by pc(...) so tearDown can stop whichever PC a test created.
     */
    private PcProgram pc;

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        // The app's activities and services are torn down first, then the PC is stopped.
        AppHost.tearDown();
        if (pc != null) {
            pc.stop();
        }
    }

    /**
     * Starts the PC before launching the app, and fails the test if the player is not connected
     * within the wait.
     */
    static MainActivity connect(PcProgram pc) throws Exception {
        pc.start();
        MainActivity main = AppHost.launch(MainActivity.class, null);
        connectAsUser(main, "127.0.0.1");
        assertTrue(AppHost.waitFor(connected()));
        return main;
    }

    /**
     * Connects as a user does: the record screen's find-server button, the address typed, connect.
     */
    static void connectAsUser(MainActivity main, String host) throws Exception {
        // The find-server button is on the record screen, so that fragment must be showing first.
        assertTrue(AppHost.waitFor(shows(main, RecordFragment.class)));
        main.findViewById(R.id.findServer).performClick();
        // The click only requests the activity; launchNextStarted is what creates it.
        Activity find = AppHost.launchNextStarted();
        assertTrue(find instanceof FindServerActivity);
        ((EditText) find.findViewById(R.id.host)).setText(host);
        find.findViewById(R.id.connect).performClick();
        // Connect finishes the find-server screen at once, while the connection itself completes
        // later.
        assertTrue(find.isFinishing());
    }

    static Callable<Boolean> connected() {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return App.getPlayer().isConnected();
            }
        };
    }

    static Callable<Boolean> shows(final MainActivity main, final Class<?> fragment) {
        return new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The check expects each fragment to be tagged with its class name.
                return main.getSupportFragmentManager().findFragmentByTag(fragment.getName()) != null;
            }
        };
    }

    /**
     * Creates the PC without starting it.
     */
    private PcProgram pc(String... args) {
        pc = new PcProgram(args);
        return pc;
    }

    @Test
    public void connectsThroughFindServerAndShowsThePreview() throws Exception {
        MainActivity main = connect(pc("--ftp-root", tmp.getRoot().getPath()));
        // The app must send its client info within five seconds, with the platform reported as
        // "android".
        MsgClientInfo info = pc.waitFor(MsgClientInfo.class, 5000);
        assertNotNull(info);
        assertEquals("android", info.platform);
        assertTrue(AppHost.waitFor(shows(main, PreviewFragment.class)));
        // The PC's first screen size (16:9) is applied once the preview has been laid out.
        final View surface = main.findViewById(R.id.previewSurface);
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An exact 16:9 check in integers: a 1600x900 surface gives 1600*9 = 14400 =
                // 900*16.
                return surface.getWidth() > 0 && surface.getWidth() * 9 == surface.getHeight() * 16;
            }
        }));
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The app's notification is looked up under an id equal to the package name's hash code.
        assertNotNull(shadowOf(nm).getNotification(AppHost.app().getPackageName().hashCode()));
        // A PC program that is new enough opens no tip.
        assertNull(shadowOf(AppHost.app()).getNextStartedActivity());
    }

    @Test
    public void thePcEndingTheConnectionBringsBackTheRecordScreenAndSearchesAgain() throws Exception {
        final MainActivity main = connect(pc("--ftp-root", tmp.getRoot().getPath()));
        assertTrue(AppHost.waitFor(shows(main, PreviewFragment.class)));
        // closeClient drops the PC's end of the connection.
        pc.closeClient();
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !App.getPlayer().isConnected() && shows(main, RecordFragment.class).call();
            }
        }));
        assertTrue(main.findViewById(R.id.recorder).isShown());
        NotificationManager nm = (NotificationManager) AppHost.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Once disconnected, no notification may remain.
        assertEquals(0, shadowOf(nm).size());
        // The search started again connects at once to the remembered address.
        Intent search = shadowOf(AppHost.app()).peekNextStartedActivity();
        // peek leaves the intent queued, so launchNextStarted below still launches it.
        assertTrue(search.getBooleanExtra("auto_connect", false));
        assertTrue(AppHost.launchNextStarted() instanceof FindServerActivity);
        // The second connection succeeds without any address being typed.
        assertTrue(AppHost.waitFor(connected()));
    }

    @Test
    public void anOldPcProgramOpensTheTip() throws Exception {
        // The PC is started with an old version code, and the next activity the app starts must be
        // the tip.
        connect(pc("--ftp-root", tmp.getRoot().getPath(), "--version-code", "20150101"));
        assertTrue(AppHost.launchNextStarted() instanceof TipInfoActivity);
    }

    @Test
    public void anAttemptWithNoPcThereFailsAndCanBeRepeated() throws Exception {
        MainActivity main = AppHost.launch(MainActivity.class, null);
        connectAsUser(main, "127.0.0.1");
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The server host becoming empty marks the end of the failed attempt.
                return App.getPlayer().getServerHost().isEmpty();
            }
        }));
        assertFalse(App.getPlayer().isConnected());
        assertTrue(shows(main, RecordFragment.class).call());
        // A PC is listening only from this point, so the second try must connect.
        pc("--ftp-root", tmp.getRoot().getPath()).start();
        connectAsUser(main, "127.0.0.1");
        assertTrue(AppHost.waitFor(connected()));
    }
}
