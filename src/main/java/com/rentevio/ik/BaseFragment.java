/*
 * Base for the app's fragments: tracks whether the fragment is between onResume and onPause, hands
 * subclasses the current player on each resume, and gives them a main-thread handler for posting
 * work.
 */
package com.rentevio.ik;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;

public class BaseFragment extends Fragment {
    /**
     * Bound to the main looper, so runnables given to post run on the UI thread whichever thread
     * calls it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean visible;

    /**
     * Called on every resume while the player exists, before onVisibleChanged(true).
     */
    protected void onPlayerChanged(Player player) {
    }

    protected void onVisibleChanged(boolean isVisibleToUser) {
    }

    @Override
    public void onResume() {
        super.onResume();
        Player player = App.getPlayer();
        if (player != null) {
            onPlayerChanged(player);
        }
        setVisible(true);
    }

    @Override
    public void onPause() {
        setVisible(false);
        super.onPause();
    }

    private void setVisible(boolean visible) {
        // The guard turns repeated calls with the same value into no call of onVisibleChanged.
        if (this.visible != visible) {
            this.visible = visible;
            onVisibleChanged(visible);
        }
    }

    /**
     * True while the fragment is added and has its views.
     */
    public boolean isReady() {
        return isAdded() && getView() != null;
    }

    public boolean isFragmentVisible() {
        return visible;
    }

    public Handler getHandler() {
        return handler;
    }

    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }
}
