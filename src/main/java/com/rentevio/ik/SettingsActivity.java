/*
 * Holds static settings queries and the update check. checkUpdate keeps the calling context in a
 * SoftReference, fetches the properties file on a new thread and posts the result to the main
 * thread. There onUpdateInfo shows a download dialog only when versionCode is above the installed
 * one and a url is given. release dismisses that dialog and drops the context, so a screen that
 * started a check can let go of it when it goes away.
 */
package com.rentevio.ik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.webluo.ikv3.R;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Properties;

/**
 * The app's settings as the other screens read them, and the update check. The update information is a
 * properties file (versionCode, versionName, url) at the address set under "update_url".
 */
public class SettingsActivity {
    /**
     * Shared by all checks: a later checkUpdate replaces it, so an earlier check still in flight
     * shows its result against the newer context.
     */
    private static SoftReference<Context> contextRef;
    private static AlertDialog dialog;

    public static boolean isAutoCheckUpdateEnabled() {
        return App.getPreferences().getBoolean("auto_check_update", true);
    }

    /**
     * Reads the update information off the main thread and offers a newer version. With showResult, it
     * also says when there is none.
     */
    public static void checkUpdate(Context context, final boolean showResult) {
        final String address = App.getPreferences().getString("update_url", null);
        contextRef = new SoftReference<Context>(context);
        // With no address set, the check completes at once on the calling thread with empty info,
        // which at most shows the none-found toast.
        if (TextUtils.isEmpty(address)) {
            onUpdateInfo(new Properties(), showResult);
            return;
        }
        new Thread() {
            @Override
            public void run() {
                final Properties info = new Properties();
                try {
                    InputStream in = new URL(address).openStream();
                    try {
                        info.load(in);
                    } finally {
                        in.close();
                    }
                } catch (Exception e) {
                    // Any failure, even partway through loading, empties the info so a half-read
                    // file cannot offer an update.
                    info.clear();
                }
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onUpdateInfo(info, showResult);
                    }
                });
            }
        }.start();
    }

    private static void onUpdateInfo(Properties info, boolean showResult) {
        final Context context = contextRef != null ? contextRef.get() : null;
        // Results that arrive after the context is gone or its activity is finishing are dropped,
        // with no dialog or toast.
        if (context == null || (context instanceof Activity && ((Activity) context).isFinishing())) {
            return;
        }
        int versionCode = 0;
        try {
            // A missing or non-numeric versionCode counts as 0 and so offers no update;
            // versionCode=42 against an installed 41 does offer one.
            versionCode = Integer.parseInt(info.getProperty("versionCode", "0").trim());
        } catch (NumberFormatException ignored) {
        }
        int current = 0;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception ignored) {
        }
        final String url = info.getProperty("url");
        if (versionCode > current && !TextUtils.isEmpty(url)) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(R.string.update_available)
                    .setMessage(info.getProperty("versionName", String.valueOf(versionCode)))
                    .setNegativeButton(android.R.string.cancel, null)
                    .setPositiveButton(R.string.update_download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // NEW_TASK is needed because the stored context may not be an
                            // activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(intent);
                        }
                    })
                    .show();
        } else if (showResult) {
            Toast.makeText(context, R.string.update_none, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Lets go of the screen the check was started from.
     */
    public static void release() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
        contextRef = null;
    }
}
