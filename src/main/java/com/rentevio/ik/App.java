package com.rentevio.ik;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.remote.net.RemoteService;

import java.io.File;

/**
 * The application: reaches the session that RemoteControlService holds and reads the settings.
 */
public class App extends Application {
    private static App instance;
    private static boolean exiting;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // A new application is not exiting, even where an earlier one in this process was.
        exiting = false;
    }

    @Override
    public void onTerminate() {
        exiting = true;
        super.onTerminate();
    }

    /**
     * Starts RemoteControlService, which opens the session with the PC program.
     */
    public static void init() {
        getContext().startService(new Intent(getContext(), RemoteControlService.class));
    }

    public static App getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance.getApplicationContext();
    }

    public static String getAppPackageName() {
        return instance.getPackageName();
    }

    public static SharedPreferences getPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(instance);
    }

    /**
     * The service's session, or null while the service is not running.
     */
    public static RemoteService.Session getSession() {
        return RemoteService.getCurrentSession();
    }

    public static Player getPlayer() {
        RemoteService.Session session = getSession();
        return session instanceof Player ? (Player) session : null;
    }

    public static String getMetaData(String name) {
        try {
            ApplicationInfo info = instance.getPackageManager().getApplicationInfo(instance.getPackageName(), PackageManager.GET_META_DATA);
            Object value = info.metaData != null ? info.metaData.get(name) : null;
            return value != null ? value.toString() : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * 0 when there is no resource of that name and type.
     */
    public static int getResourceId(String name, String type) {
        if (TextUtils.isEmpty(name)) {
            return 0;
        }
        return instance.getResources().getIdentifier(name, type, instance.getPackageName());
    }

    public static File getWorkDir() {
        File dir = instance.getExternalFilesDir(null);
        return dir != null ? dir : instance.getFilesDir();
    }

    /**
     * Restricted (student) mode. Not named isRestricted(): that is Context's own instance method.
     */
    public static boolean isRestrictedMode() {
        return getPreferences().getBoolean("restricted", false);
    }

    public static boolean isAutoConnectEnabled() {
        return getPreferences().getBoolean("auto_connect", true);
    }

    public static boolean isScreenCaptureSupported() {
        return getPreferences().getBoolean("screen_capture", false);
    }

    public static boolean isExiting() {
        return exiting;
    }
}
