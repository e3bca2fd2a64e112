/*
 * The launcher activity is found through the package manager instead of being named, then cast to
 * MainActivity. If the manifest's launcher were another class, that cast would throw. The waits
 * for the record and preview screens are not asserted, so print runs even if they time out; only
 * the connection itself is asserted.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.rentevio.ik.record.RecordFragment;
import com.webluo.ikv3.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

/**
 * Starts the app through its launcher activity and prints what the main screen shows; with
 * -Dpc.host=ADDRESS it then connects to the PC program there as a user would and prints it again.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void start() throws Exception {
        Intent launcher = AppHost.app().getPackageManager().getLaunchIntentForPackage(AppHost.app().getPackageName());
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        MainActivity main = (MainActivity) AppHost.launch(type, launcher);
        AppHost.waitFor(ConnectionTest.shows(main, RecordFragment.class));
        print(main);
        String host = System.getProperty("pc.host");
        // Without the pc.host property, or with it empty, the test ends after the first print.
        if (!TextUtils.isEmpty(host)) {
            ConnectionTest.connectAsUser(main, host);
            assertTrue("no connection to " + host, AppHost.waitFor(ConnectionTest.connected()));
            AppHost.waitFor(ConnectionTest.shows(main, PreviewFragment.class));
            print(main);
        }
    }

    private static void print(MainActivity main) {
        // Prints the simple name of the fragment in the content container, or "empty" when none is
        // attached, followed by the texts visible inside it.
        Fragment content = main.getSupportFragmentManager().findFragmentById(R.id.content);
        System.out.println("Main screen: " + (content != null ? content.getClass().getSimpleName() : "empty")
                + " " + AppHost.visibleTexts(main.findViewById(R.id.content)));
    }
}
