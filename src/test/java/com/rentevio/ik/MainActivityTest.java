/*
 * Launches the main activity with no PC program running and checks the starting screen: the
 * app-wide player exists, the record fragment gets attached, no preview fragment is present and
 * the recorder view is shown. AppHost.setUp and tearDown bracket the test.
 */
package com.rentevio.ik;

import com.rentevio.ik.record.RecordFragment;

import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() throws Exception {
        AppHost.setUp();
    }

    @After
    public void tearDown() {
        AppHost.tearDown();
    }

    @Test
    public void showsTheRecordScreenWhileNoPcIsConnected() throws Exception {
        final MainActivity activity = AppHost.launch(MainActivity.class, null);
        assertNotNull(App.getPlayer());
        // Fragments are looked up by their class name used as tag. The record fragment is polled
        // rather than checked once, so the test passes whether it is added during launch or later.
        assertTrue(AppHost.waitFor(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return activity.getSupportFragmentManager().findFragmentByTag(RecordFragment.class.getName()) != null;
            }
        }));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(PreviewFragment.class.getName()));
        assertTrue(activity.findViewById(com.webluo.ikv3.R.id.recorder).isShown());
    }
}
