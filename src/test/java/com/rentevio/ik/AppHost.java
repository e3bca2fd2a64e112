package com.rentevio.ik;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.rentevio.ik.record.ScreenRecorderService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The Android host's part that Robolectric leaves to the tests: it gives the phone a Wi-Fi address on
 * loopback, creates the services the app starts, and runs the main looper while a test waits.
 */
public final class AppHost {
    private static final List<ServiceController<?>> services = new ArrayList<ServiceController<?>>();
    private static final List<ActivityController<?>> activities = new ArrayList<ActivityController<?>>();

    private AppHost() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void setUp() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("127.0.0.1"));
        shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
        // Binding creates the recorder service, as BIND_AUTO_CREATE does.
        ServiceController<ScreenRecorderService> recorder = Robolectric.buildService(ScreenRecorderService.class).create();
        services.add(recorder);
        shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), ScreenRecorderService.class),
                recorder.get().onBind(new Intent()));
    }

    public static ScreenRecorderService recorder() {
        return (ScreenRecorderService) services.get(0).get();
    }

    public static void tearDown() {
        for (ActivityController<?> controller : activities) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        activities.clear();
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        services.clear();
    }

    /**
     * Creates the RemoteControlService the app asked for, as the system would.
     */
    public static void startServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && RemoteControlService.class.getName().equals(intent.getComponent().getClassName())
                    && App.getSession() == null) {
                services.add(Robolectric.buildService(RemoteControlService.class, intent).create().startCommand(0, 1));
            }
        }
    }

    /**
     * Starts an activity through its whole start-up, as the system would.
     */
    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        activities.add(controller);
        startServices();
        idle(200);
        return controller.get();
    }

    /**
     * The controller of an activity that launch started, to pause and resume it as the system does.
     */
    public static ActivityController<?> controller(Activity activity) {
        for (ActivityController<?> controller : activities) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        return null;
    }

    /**
     * The activity the app last started, launched.
     */
    public static Activity launchNextStarted() throws Exception {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return launch(type, intent);
    }

    /**
     * Runs the main looper for that many milliseconds of its clock.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Runs the main looper until the condition holds, for at most ten seconds.
     */
    public static boolean waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            idle(20);
            if (condition.call()) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The texts a user sees in the view tree.
     */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<String>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }
}
