/*
 * Streams the live surface while the player is connected, and turns taps on that surface into
 * focus requests with an animated indicator. Player callbacks drive the flow: onConnected hides
 * the placeholder view and starts a ScreenEncoder, and onDisconnected shows the placeholder again
 * and stops the encoder. The player listener is attached in onPostResume. While an encoder exists
 * the player's projection is switched off, and it is switched back on when the encoder stops. Taps
 * reach the encoder only while it exists, and its focus callbacks move, swap and scale the
 * indicator image.
 */
package com.rentevio.ik;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.rentevio.ik.screen.ScreenEncoder;
import com.webluo.ikv3.R;

/**
 * Live view screen. While the player reports ready, a ScreenEncoder bound to the surface view
 * streams to App.getSession(), and taps on the surface trigger focus with an animated
 * indicator.
 */
public class LiveActivity extends BaseActivity implements SurfaceHolder.Callback, View.OnTouchListener, ScreenEncoder.FocusListener, PlayerListener {

    /**
     * Receives touches and is handed to each new encoder; its holder callbacks are registered but
     * do nothing.
     */
    private SurfaceView surfaceView;
    /**
     * Placeholder made visible by onDisconnected and invisible by onConnected.
     */
    private View defaultView;
    private ImageView focusIndicator;
    /**
     * Non-null exactly while streaming; startStreaming and stopStreaming use it as the on/off
     * flag, so repeated connect or disconnect callbacks add nothing.
     */
    private ScreenEncoder streamer;

    /**
     * Position of the last ACTION_DOWN and the scaled touch slop read at that moment, used on
     * ACTION_UP to tell a tap from a drag.
     */
    private float touchDownX, touchDownY, touchSlop;

    private void startStreaming() {
        // The null check keeps a second onConnected from creating another encoder; nothing starts
        // when ScreenEncoder.isSupported() is false.
        if (streamer == null && ScreenEncoder.isSupported()) {
            final Player player = App.getPlayer();
            if (player != null) {
                player.setProjectionEnabled(false);
            }
            if (ScreenEncoder.isHdSupported()) {
                // The HD path uses 1280x720 and passes width times height times two, 1,843,200, as
                // the fourth argument; the other path uses 640x480 and passes 614,400.
                streamer = new ScreenEncoder(1280, 720, 10, 1280 * 720 * 2, surfaceView);
                streamer.configureHighQuality();
            } else {
                streamer = new ScreenEncoder(640, 480, 10, 640 * 480 * 2, surfaceView);
                streamer.configureLowQuality();
            }
            // Output and focus listener are set before start, so the encoder has its session and
            // its callback before it runs.
            streamer.setOutput(App.getSession());
            streamer.setFocusListener(this);
            streamer.start();
        }
    }

    private void stopStreaming() {
        if (streamer != null) {
            streamer.stop();
            streamer = null;
            // Projection is re-enabled only when an encoder was actually running, matching the
            // disable in startStreaming.
            final Player player = App.getPlayer();
            if (player != null) {
                player.setProjectionEnabled(true);
            }
        }
    }

    @Override
    public void showFocusResult(boolean result) {
        // Shows the success or failure image, scales from the current scale back to 1.0 over 300
        // ms, then clears the image when the animation ends.
        focusIndicator.setImageResource(result ? R.drawable.ic_focus_focused : R.drawable.ic_focus_failed);
        final ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(focusIndicator, "xxx", focusIndicator.getScaleX(), 1.0F).setDuration(300);
        // Each animated value is copied into both scale axes, so the indicator resizes evenly.
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float scale = (Float) animation.getAnimatedValue();
                focusIndicator.setScaleX(scale);
                focusIndicator.setScaleY(scale);
            }
        });
        scaleAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clearing the image hides the indicator until the next showFocusAt.
                focusIndicator.setImageResource(R.drawable.none);
            }

            @Override
            public void onAnimationCancel(Animator animation) {
            }

            @Override
            public void onAnimationRepeat(Animator animation) {
            }
        });
        scaleAnimator.start();
    }

    @Override
    public void showFocusAt(float x, float y) {
        // Centres the indicator on the touch point using its unscaled size: an 80-pixel-wide view
        // at x = 200 is placed at 160. The integer halving drops odd pixels, so an 81-pixel view
        // also shifts by 40.
        focusIndicator.setX(x - focusIndicator.getWidth() / 2);
        focusIndicator.setY(y - focusIndicator.getHeight() / 2);
        focusIndicator.setImageResource(R.drawable.ic_focus_focusing);
        // Grows to 1.2 from whatever scale the indicator currently has, not from a fixed size.
        final ObjectAnimator scaleAnimator = ObjectAnimator.ofFloat(focusIndicator, "xxx", focusIndicator.getScaleX(), 1.2F).setDuration(300);
        scaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                final float scale = (Float) animation.getAnimatedValue();
                focusIndicator.setScaleX(scale);
                focusIndicator.setScaleY(scale);
            }
        });
        scaleAnimator.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Keep-screen-on and fullscreen window flags are added before super.onCreate and before
        // the layout is set.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        {
            final Window window = getWindow();
            // Adds the layout-fullscreen flag to the existing system UI flags instead of replacing
            // them.
            window.getDecorView().setSystemUiVisibility(window.getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        setContentView(R.layout.activity_live);
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        surfaceView.setOnTouchListener(this);
        surfaceView.getHolder().addCallback(this);
        focusIndicator = (ImageView) findViewById(R.id.focusIndicator);
        defaultView = findViewById(R.id.defaultView);
    }

    @Override
    protected void onPause() {
        // Leaving the foreground detaches the player listener and stops streaming. onPostResume
        // reattaches the listener, and streaming restarts only through a later onConnected.
        super.onPause();
        final Player player = App.getPlayer();
        if (player != null) {
            player.setPlayerListener(null);
        }
        stopStreaming();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        final Player player = App.getPlayer();
        if (player != null) {
            player.setPlayerListener(this);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                touchDownX = event.getX();
                touchDownY = event.getY();
                // Slop is read on every down press, so it follows the view's current context and
                // density.
                touchSlop = ViewConfiguration.get(v.getContext()).getScaledTouchSlop();
                break;
            }
            case MotionEvent.ACTION_UP:
                // 点击（移动距离小于阈值）时对焦
                float deltaX = event.getX() - touchDownX;
                float deltaY = event.getY() - touchDownY;
                // Example: down at (100, 100) and up at (103, 104) gives a distance of 5 pixels,
                // which is a tap when the slop is larger; the whole up event goes to focusAt.
                final double distance = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
                if (distance < touchSlop) {
                    if (streamer != null) {
                        streamer.focusAt(event);
                    }
                }
                break;
        }
        // Consuming every event, ACTION_DOWN included, keeps the move and up events of the gesture
        // coming to this listener.
        return true;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void onConnected(Player player) {
        // The placeholder is hidden even when ScreenEncoder is unsupported and no streaming
        // starts.
        defaultView.setVisibility(View.INVISIBLE);
        startStreaming();
    }

    @Override
    public void onDisconnected(Player player) {
        defaultView.setVisibility(View.VISIBLE);
        // stopStreaming does nothing if no encoder was running, so repeated disconnects are
        // harmless.
        stopStreaming();
    }

}
