/*
 * Decodes the PC's screen onto a SurfaceView and sizes that view to the PC's aspect ratio. One
 * flag is set by the player's screen callbacks and one by the surface callbacks, and both feed
 * updateDecoder. It starts a LiveDecoder only when both hold and stops it as soon as either drops.
 * The player is listened to only between onResume and onPause.
 */
package com.rentevio.ik;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.rentevio.ik.screen.LiveDecoder;
import com.webluo.ikv3.R;

/**
 * The PC's screen, live, with the media control panel at its bottom. The decoder runs while the screen
 * is connected and the surface exists.
 */
public class PreviewFragment extends BaseFragment implements ScreenListener, SurfaceHolder.Callback {
    private SurfaceView surfaceView;
    private LiveDecoder decoder;
    private boolean surfaceReady;
    private boolean screenConnected;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_preview, container, false);
        surfaceView = (SurfaceView) view.findViewById(R.id.previewSurface);
        surfaceView.getHolder().addCallback(this);
        getChildFragmentManager().beginTransaction().add(R.id.mediaController, new MediaControllerFragment(), MediaControllerFragment.class.getName()).commit();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        Player player = App.getPlayer();
        if (player != null) {
            player.setScreenListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Player player = App.getPlayer();
        if (player != null) {
            player.setScreenListener(null);
        }
        // Clearing the flag stops the decoder on pause even while the surface still exists; a
        // later onScreenConnected is needed to start it again.
        screenConnected = false;
        updateDecoder();
    }

    private void updateDecoder() {
        if (screenConnected && surfaceReady) {
            if (decoder == null) {
                // The decoder is bound to this surface when it is made, so it is rebuilt, not
                // reused, once the surface is destroyed.
                decoder = new LiveDecoder(surfaceView.getHolder().getSurface());
                decoder.start();
            }
        } else if (decoder != null) {
            decoder.stop();
            decoder = null;
        }
    }

    @Override
    public void onScreenConnected(Player player) {
        screenConnected = true;
        updateDecoder();
    }

    @Override
    public void onScreenDisconnected(Player player) {
        screenConnected = false;
        updateDecoder();
    }

    /**
     * Keeps the PC's aspect ratio inside the space the fragment has, once the fragment has been laid out.
     */
    @Override
    public void onScreenSizeChanged(final Player player, final int width, final int height) {
        View parent = (View) surfaceView.getParent();
        int maxWidth = parent.getWidth();
        int maxHeight = parent.getHeight();
        if (maxWidth > 0 && maxHeight > 0) {
            ViewGroup.LayoutParams lp = surfaceView.getLayoutParams();
            // Cross-multiplies in long to compare aspect ratios without int overflow: with a
            // 1000x500 parent and a 1920x1080 screen, 1000*1080 > 500*1920, so the parent is
            // relatively wider, the height fills 500 and the width becomes 500*1920/1080 = 888.
            if ((long) maxWidth * height > (long) maxHeight * width) {
                lp.height = maxHeight;
                lp.width = maxHeight * width / height;
            } else {
                lp.width = maxWidth;
                lp.height = maxWidth * height / width;
            }
            surfaceView.setLayoutParams(lp);
        } else {
            // Before the first layout the parent reports zero size, so the call is retried on the
            // next layout change, and the listener removes itself so it runs only once.
            parent.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    v.removeOnLayoutChangeListener(this);
                    onScreenSizeChanged(player, width, height);
                }
            });
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        updateDecoder();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        updateDecoder();
    }
}
