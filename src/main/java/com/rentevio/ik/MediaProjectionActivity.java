/*
 * Asks the user for screen-capture permission and passes the resulting MediaProjection to one of
 * three consumers, chosen by the intent's action extra. Those are a one-shot screenshot, the
 * ScreenRecorderService, or, for any other value, the player's projection. onCreate finishes at
 * once when there is no player. Otherwise it binds the recorder service when recording and
 * launches the system capture prompt. onActivityResult passes the projection on and always
 * finishes the activity. The bind and the prompt complete independently, so the recorder gets the
 * projection from whichever of onActivityResult and onServiceConnected finds the other value
 * already set.
 */
package com.rentevio.ik;

import android.annotation.TargetApi;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.remote.util.Logger;
import com.rentevio.common.util.FileUtil;
import com.rentevio.ik.record.ScreenRecorderService;
import com.rentevio.ik.screen.ScreenCapture;

import java.io.File;

public class MediaProjectionActivity extends AppCompatActivity implements ServiceConnection {

    private static final int REQUEST_MEDIA_PROJECTION = 1;
    private static final int ACTION_SCREEN_RECORD = 1;
    private static final int ACTION_SCREEN_CAPTURE = 2;
    /**
     * Intent extra key; a missing value reads as 0 and falls through to the player-projection
     * branch.
     */
    private static final String KEY_ACTION_TYPE = "action";

    private int action;
    private Player player;
    private MediaProjectionManager projectionManager;
    private MediaProjection mediaProjection;
    private ScreenRecorderService.RecorderBinder recorderBinder;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (REQUEST_MEDIA_PROJECTION == requestCode) {
            // May be null, as when the user declines the prompt, and every branch checks it before
            // use.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            if (ACTION_SCREEN_CAPTURE == action && mediaProjection != null) {
                // Capture runs off the main thread. Only a non-empty file leads to the main-thread
                // step, which passes the file to FileUtil.scanFile and broadcasts its Uri.
                new Thread() {
                    @Override
                    public void run() {
                        final ScreenCapture screen = new ScreenCapture();
                        final File file = screen.capture(getApplicationContext(), mediaProjection);
                        if (file != null && file.length() > 0) {
                            final Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    final Context context = App.getContext();
                                    FileUtil.scanFile(context, file);
                                    final Intent intent = new Intent("com.rentevio.ik.MediaProjectionActivity.Screenshot");
                                    intent.setData(Uri.fromFile(file));
                                    context.sendBroadcast(intent);
                                }
                            });
                        }
                    }
                }.start();
            } else if (ACTION_SCREEN_RECORD == action) {
                // If the service has not connected yet, onServiceConnected delivers the projection
                // later.
                if (recorderBinder != null) {
                    if (mediaProjection != null) {
                        recorderBinder.setMediaProjection(mediaProjection);
                    }
                }
            } else {
                if (mediaProjection != null && player != null) {
                    player.startProjection(mediaProjection);
                }
            }
        }
        // Finishes for every request code and result, so the activity lasts for one prompt only.
        finish();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        player = App.getPlayer();
        if (player == null) {
            Logger.warn("MediaProjectionActivity", "服务没有连接!");
            finish();
        } else {
            action = getIntent().getIntExtra(KEY_ACTION_TYPE, 0);
            // Binding starts alongside the prompt, and either one may complete first.
            if (ACTION_SCREEN_RECORD == action) {
                final Intent intent = new Intent(this, ScreenRecorderService.class);
                bindService(intent, this, BIND_AUTO_CREATE);
            }
            projectionManager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
            startActivityForResult(projectionManager.createScreenCaptureIntent(), REQUEST_MEDIA_PROJECTION);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unbinds on the same condition that bound; when onCreate finished without a player,
        // action is still 0 and nothing is unbound.
        if (ACTION_SCREEN_RECORD == action) {
            unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        recorderBinder = (ScreenRecorderService.RecorderBinder) service;
        // Covers the case where the projection arrived before the binding.
        if (recorderBinder != null && mediaProjection != null) {
            recorderBinder.setMediaProjection(mediaProjection);
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        recorderBinder = null;
    }

}
