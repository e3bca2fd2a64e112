/*
 * Hosts the main content area and a side drawer, and swaps between a preview fragment and a record
 * fragment as the player connects and disconnects. A nested handler keeps a soft reference to the
 * activity. It polls until App.getPlayer() returns a player and then becomes its listener. It
 * delays the record fragment on every disconnect after the first, so a quick reconnect can cancel
 * the switch. Plus events unlock the drawer and install its menu fragment, and closing it locks
 * the drawer again. A fast three-finger downward swipe on the content area requests a screenshot,
 * and leaving with the back key takes two presses with no touch between them.
 */
package com.rentevio.ik;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.common.util.NetworkUtil;
import com.baidu.android.pushservice.PushManager;
import com.baidu.mobstat.StatService;
import com.rentevio.common.widget.InterceptTouchEventRelativeLayout;
import com.rentevio.ik.msg.MsgScreenshot;
import com.rentevio.ik.plus.PlusEvent;
import com.rentevio.ik.plus.PlusEventBus;
import com.rentevio.ik.plus.PlusFragment;
import com.rentevio.ik.record.RecordFragment;
import com.webluo.ikv3.R;

import java.lang.ref.SoftReference;
import java.util.Calendar;

public class MainActivity extends BaseActivity implements View.OnTouchListener, InterceptTouchEventRelativeLayout.TouchInterceptListener {

    /**
     * Reaches the activity only through a soft reference, so each callback that needs it first
     * checks that it is still there. Message 1 polls for the player, and message 2 shows the
     * record fragment after a delay.
     */
    private static class ActivityHandler extends Handler implements PlayerListener, PlusEventBus.PlusListener {

        private SoftReference<MainActivity> activityRef;
        /**
         * False until the first disconnect has shown the record fragment directly; from then on,
         * disconnects go through the 800 ms delay.
         */
        private boolean isScheduled;

        public ActivityHandler(MainActivity context) {
            activityRef = new SoftReference<MainActivity>(context);
        }

        private void showPreviewFragment() {
            // Dropping a pending message 2 cancels a scheduled switch to the record fragment, so
            // connecting within 800 ms of a disconnect keeps the preview.
            removeMessages(2);
            final MainActivity context = activityRef.get();
            if (context == null) {
                return;
            }
            // Fragments change only while the activity reports itself active, and the tag lookup
            // stops an existing fragment from being replaced by a new copy.
            if (context.isActive()) {
                final String tag = PreviewFragment.class.getName();
                final FragmentManager fm = context.getSupportFragmentManager();
                if (fm.findFragmentByTag(tag) == null) {
                    fm.beginTransaction().replace(R.id.content, new PreviewFragment(), tag).commit();
                }
            }
        }

        private void showRecordFragment() {
            // Removing message 2 first means a direct show also clears any delayed show still
            // queued.
            removeMessages(2);
            final MainActivity context = activityRef.get();
            if (context == null) {
                return;
            }
            if (context.isActive()) {
                final String tag = RecordFragment.class.getName();
                final FragmentManager fm = context.getSupportFragmentManager();
                if (fm.findFragmentByTag(tag) == null) {
                    fm.beginTransaction().replace(R.id.content, new RecordFragment(), tag).commit();
                }
            }
        }

        private void scheduleRecordFragment() {
            sendEmptyMessageDelayed(2, 800);
        }

        public void register() {
            PlusEventBus.getInstance().register(this);
            // Message 1 starts the poll in handleMessage that attaches this handler as the player
            // listener.
            sendEmptyMessage(1);
        }

        @Override
        public void onConnected(Player player) {
            showPreviewFragment();
        }

        @Override
        public void onPlusEvent(PlusEvent e) {
            final MainActivity context = activityRef.get();
            if (context == null) {
                return;
            }
            // The drawer can be opened only after a plus event; the PlusFragment goes into the
            // menu frame once and is found later by its class-name tag.
            context.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            final String tag = PlusFragment.class.getName();
            final FragmentManager fm = context.getSupportFragmentManager();
            if (fm.findFragmentByTag(tag) == null) {
                fm.beginTransaction().replace(R.id.menuFrame, new PlusFragment(), tag).commit();
            }
        }

        public void unregister() {
            PlusEventBus.getInstance().unregister(this);
            // Stops a poll still waiting for the player; a queued message 2 stays and can still
            // show the record fragment.
            removeMessages(1);
        }

        @Override
        public void onDisconnected(Player player) {
            if (isScheduled) {
                scheduleRecordFragment();
            } else {
                showRecordFragment();
                isScheduled = true;
            }
        }

        @Override
        public void onPlusClosed() {
            final MainActivity context = activityRef.get();
            if (context == null) {
                return;
            }
            context.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }

        @Override
        public void handleMessage(Message msg) {
            final int what = msg.what;
            if (1 == what) {
                // 等待播放器就绪后再注册监听
                final Player player = App.getPlayer();
                if (player != null) {
                    player.setPlayerListener(this);
                } else {
                    // Retried every 100 ms until a player exists; unregister removes the pending
                    // retry.
                    sendEmptyMessageDelayed(what, 100);
                }
            } else if (2 == what) {
                showRecordFragment();
            }
        }

    }

    private MainActivity.ActivityHandler handler;
    private DrawerLayout drawerLayout;
    /**
     * Set by the first back press and cleared by any touch through onInterceptTouchEvent; no timer
     * clears it.
     */
    private boolean backPressPending;

    /**
     * Uptime in ms when a three-finger move began, or 0 while no gesture is tracked.
     */
    private long gestureStartTime;
    private float gestureStartX, gestureStartY;

    /**
     * 截屏
     */
    private void shareScreenshot() {
        final Player player = App.getPlayer();
        // A screenshot is requested only while the player is connected; the snackbar confirms the
        // request, not a finished capture.
        if (player != null && player.isConnected()) {
            sendMsg(new MsgScreenshot());
            Snackbar.make(findViewById(R.id.content), R.string.screenshot_tip, Snackbar.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Any touch cancels a pending exit, so the back key must be pressed twice with no touch in
        // between.
        backPressPending = false;
        // Returns true only when three or more pointers are down, the same count onTouch needs to
        // start a screenshot swipe.
        if (event.getPointerCount() > 2) {
            return true;
        }
        return false;
    }

    @Override
    public void onBackPressed() {
        // Open drawers close first, and that press does not count toward exiting.
        if (drawerLayout.isDrawerOpen(Gravity.LEFT) || drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
            drawerLayout.closeDrawers();
        } else {
            if (!backPressPending) {
                backPressPending = true;
                Toast.makeText(this, R.string.exit_prompt, Toast.LENGTH_SHORT).show();
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        App.init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        // Stays locked closed until a plus event unlocks it.
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        {
            final InterceptTouchEventRelativeLayout content = (InterceptTouchEventRelativeLayout) findViewById(R.id.content);
            content.setOnInterceptTouchEvent(this);
            content.setOnTouchListener(this);
        }
        handler = new MainActivity.ActivityHandler(this);
        final SharedPreferences prefs = App.getPreferences();
        if (SettingsActivity.isAutoCheckUpdateEnabled()) {
            final long ms = Calendar.getInstance().getTimeInMillis();
            // Whole hours since the last check, truncated. 11 hours is 39,600,000 ms and passes,
            // while 10 h 59 min gives 10 and does not, so at least 11 whole hours must pass. The
            // default of 0 makes the first run pass, and abs also covers a clock set backwards.
            final long hours = Math.abs(ms - prefs.getLong("last_check_update_time", 0)) / 1000 / 60 / 60;
            if (hours > 10 && NetworkUtil.isNetworkAvailable(this)) {
                // The time is saved before the check runs, so a failed check still waits out the
                // next interval.
                prefs.edit().putLong("last_check_update_time", ms).apply();
                SettingsActivity.checkUpdate(this, false);
            }
        }
        {
            StatService.setDebugOn(false);
        }
        final String baiduAPIKey = App.getMetaData("api_key");
        if (!TextUtils.isEmpty(baiduAPIKey)) {
            // Push work starts only when the api_key meta-data value is non-empty.
            PushManager.startWork(getApplicationContext(), 0, baiduAPIKey);
        }
        // When the app is exiting, the setup above has already run before finish is called.
        if (App.isExiting()) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        SettingsActivity.release();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with register in onPostResume, so the player poll and the plus listener run only
        // between resume and pause.
        handler.unregister();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        handler.register();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 三指快速下滑截屏
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP: {
                // ACTION_UP comes when the last finger lifts, and it counts only if a three-finger
                // move set a start time.
                if (gestureStartTime > 0) {
                    final float density = getResources().getDisplayMetrics().density;
                    final float dx = event.getX() - gestureStartX, dy = event.getY() - gestureStartY;
                    // Distance is in dp and speed in dp per ms. Example: 300 px straight down at
                    // density 2 is 150 dp, and in 80 ms that gives 1.875, which is above 1.5, so a
                    // screenshot is requested.
                    final float distance = (float) Math.sqrt(dx * dx + dy * dy) / density;
                    final long deltaTime = SystemClock.uptimeMillis() - gestureStartTime;
                    // If start and end fall in the same millisecond, the float division by zero
                    // gives infinity, which passes the speed test.
                    final float speed = distance / (int) deltaTime;
                    // Downward only: dy must be positive and larger than the horizontal movement.
                    if (dy > 0 && dy > Math.abs(dx * 1.0F)) {
                        if (speed > 1.5F) {
                            shareScreenshot();
                        }
                    }
                    gestureStartTime = 0;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                gestureStartTime = 0;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (gestureStartTime == 0) {
                    // The start point is pointer 0 of the first move with three or more pointers,
                    // and later moves do not update it.
                    if (event.getPointerCount() > 2) {
                        gestureStartTime = SystemClock.uptimeMillis();
                        gestureStartX = event.getX();
                        gestureStartY = event.getY();
                    }
                }
                break;
            }
        }
        // Returning true keeps the rest of the gesture's events coming to this listener.
        return true;
    }
}
